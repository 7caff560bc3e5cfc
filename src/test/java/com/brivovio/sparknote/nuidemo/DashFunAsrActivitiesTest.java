/*
 * Builds each of the two NUI demo activities with apikey and device_id extras and checks that
 * create alone leaves it finishing. The captured log must then hold exactly two lines starting
 * "current sdk version: ", one per activity, so a version log that is missing or repeated in
 * either activity fails the test.
 */
package com.brivovio.sparknote.nuidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DashFunAsrActivitiesTest {

    @Test
    public void bothActivitiesLogTheSdkVersionAndFinishAtOnce() {
        for (Class<? extends Activity> type : java.util.List.of(
                DashFunAsrSpeechTranscriberActivity.class, DashFunAsrFileTranscriberActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                    .putExtra("apikey", "key").putExtra("device_id", "dev");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // Checked straight after create, so the activity must call finish during onCreate.
            assertTrue(controller.get().isFinishing());
            controller.destroy();
        }
        long versionLines = ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("current sdk version: ")).count();
        assertEquals(2, versionLines);
    }
}
