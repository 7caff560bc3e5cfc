/*
 * Drives the speech recognition channel through DartSide against NativeNui, whose dialog thread
 * reads audio and reports start and completion. The first test runs init, start and stop and
 * checks the two status events. It then shows that a second stop reports false and that release
 * allows a fresh init. The second test checks the refusals before init, without microphone
 * permission and while a start is already under way.
 */
package com.brivovio.sparknote.nuidemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brivovio.sparknote.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionChannelTest {
    private static final String CHANNEL = "dting/speech_recognition";

    @Test
    public void initStartStopReportsStartAndCompletionToFlutter() {
        DartSide dart = new DartSide();
        // Granted before startRecognition; without it the app answers PERMISSION_DENIED, as the
        // second test shows.
        grantMicrophone();
        assertEquals("success true", dart.await(CHANNEL, "initialize", Map.of("apiKey", "k", "deviceId", "d")).toString());
        assertEquals("success true", dart.await(CHANNEL, "startRecognition", null).toString());
        dart.runUntil(() -> !dart.callsTo(CHANNEL, "onRecognitionStatus").isEmpty(), 5000);
        assertEquals("success true", dart.await(CHANNEL, "stopRecognition", null).toString());
        // NativeNui sends completion from stopDialog after the dialog thread has joined, so it is
        // always the second status.
        dart.runUntil(() -> dart.callsTo(CHANNEL, "onRecognitionStatus").size() == 2, 5000);

        List<Object> status = dart.callsTo(CHANNEL, "onRecognitionStatus");
        Map<?, ?> started = (Map<?, ?>) status.get(0);
        assertEquals("transcriber_started", started.get("event"));
        assertNotEquals("", ((Map<?, ?>) started.get("data")).get("taskId"));
        assertEquals("transcriber_complete", ((Map<?, ?>) status.get(1)).get("event"));
        // With no dialog running, NativeNui's stopDialog returns an error code, which the app
        // reports as success false rather than as an error.
        assertEquals("success false", dart.await(CHANNEL, "stopRecognition", null).toString());

        dart.await(CHANNEL, "release", null);
        // deviceId may be left out of initialize.
        assertEquals("success true", dart.await(CHANNEL, "initialize", Map.of("apiKey", "k")).toString());
        assertEquals("success true", dart.await(CHANNEL, "startRecognition", null).toString());
    }

    @Test
    public void startIsRefusedBeforeInitWithoutPermissionAndWhileRecording() {
        DartSide dart = new DartSide();
        assertEquals("error NOT_INITIALIZED: SDK未初始化", dart.await(CHANNEL, "startRecognition", null).toString());
        dart.await(CHANNEL, "initialize", Map.of("apiKey", "k"));
        assertEquals("PERMISSION_DENIED", dart.await(CHANNEL, "startRecognition", null).code);

        grantMicrophone();
        DartSide.Reply first = dart.call(CHANNEL, "startRecognition", null);
        // The second start is checked without running the looper, so the app must refuse it at
        // once while the first start is still pending.
        DartSide.Reply second = dart.call(CHANNEL, "startRecognition", null);
        assertEquals("ALREADY_RECORDING", second.code);
        dart.runUntil(() -> first.kind != null, 5000);
        assertEquals("success", first.kind);
        assertFalse(dart.callsTo(CHANNEL, "onRecognitionError").size() > 0);
        // Methods the channel does not know answer notImplemented.
        assertEquals("notImplemented", dart.await(CHANNEL, "pause", null).kind);
    }

    private static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
}
