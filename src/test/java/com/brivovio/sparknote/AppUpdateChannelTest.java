/*
 * Exercises the app-update method channel under Robolectric. The tests cover enqueuing, finding
 * and removing system DownloadManager downloads, and the active download id kept in
 * SharedPreferences. They also cover the cleanup done when the channel attaches, copying a
 * finished download to a versioned APK path, and opening the install and permission screens.
 * Assertions read the ShadowDownloadManager and the activity's started intents, so they see
 * exactly what the channel asked the platform for. The manager and prefs helpers open the same
 * download service and preferences file that the channel writes.
 */
package com.brivovio.sparknote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateChannelTest {
    private static final String CHANNEL = "dting/app_update";
    /**
     * The shadow download manager only records requests, so nothing is fetched from this URL.
     */
    private static final String URL = "https://example.com/app.apk";

    @Test
    public void enqueuesTracksFindsAndRemovesADownloadThenInstallsAnApk() throws Exception {
        DartSide dart = new DartSide();
        // The title is trimmed before it goes on the request, and the download id comes back as a
        // string.
        String id = (String) dart.await(CHANNEL, "dmEnqueue", Map.of("url", URL, "title", " Update ")).value;
        assertEquals("Update", shadowOf(manager().getRequest(Long.parseLong(id))).getTitle().toString());
        // The enqueued id is also stored as the active download.
        assertEquals(Long.parseLong(id), prefs().getLong("active_download_id", -1));
        assertEquals(id, dart.await(CHANNEL, "dmFindLatestByUri", Map.of("url", URL)).value);
        // Removing a download also clears the stored active id and leaves no request behind.
        assertEquals("success true", dart.await(CHANNEL, "dmRemove", Map.of("downloadId", id)).toString());
        assertFalse(prefs().contains("active_download_id"));
        assertEquals(0, manager().getRequestCount());

        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
        Files.write(apk.toPath(), new byte[]{1});
        // installApk starts a VIEW intent for a content URI from the app's file provider, using
        // the APK MIME type.
        assertEquals("success true", dart.await(CHANNEL, "installApk", Map.of("filePath", apk.getPath())).toString());
        Intent install = shadowOf(dart.controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.brivovio.sparknote.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void attachingRemovesTheStaleActiveDownloadAndUnfinishedOnes() {
        DartSide.skipDownloadIdZero();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long stale = dm.enqueue(new DownloadManager.Request(Uri.parse(URL)));
        long done = dm.enqueue(new DownloadManager.Request(Uri.parse(URL)));
        // Only the second download is finished; the first stays unfinished and is also stored as
        // the active one.
        shadowOf(manager().getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        prefs().edit().putLong("active_download_id", stale).commit();

        // Creating a DartSide attaches the channel, which removes the stored active download and
        // every unfinished one, leaving only the finished request.
        new DartSide();
        assertFalse(prefs().contains("active_download_id"));
        assertNull(manager().getRequest(stale));
        assertEquals(1, manager().getRequestCount());
    }

    @Test
    public void permissionAndArgumentErrorsAndPreparedApkPaths() throws Exception {
        DartSide dart = new DartSide();
        // With no install permission granted, both calls answer false, and the request also opens
        // the unknown-sources settings screen for this package.
        assertEquals("success false", dart.await(CHANNEL, "checkInstallPermission", null).toString());
        assertEquals("success false", dart.await(CHANNEL, "requestInstallPermission", null).toString());
        Intent settings = shadowOf(dart.controller.get()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.brivovio.sparknote", settings.getDataString());

        assertEquals("INVALID_ARGUMENT", dart.await(CHANNEL, "installApk", null).code);
        assertEquals("FILE_NOT_FOUND", dart.await(CHANNEL, "installApk", Map.of("filePath", "/nope.apk")).code);
        assertEquals("INVALID_ARGUMENT", dart.await(CHANNEL, "dmEnqueue", Map.of("url", "")).code);
        // A non-numeric id is answered with false rather than an error.
        assertEquals("success false", dart.await(CHANNEL, "dmTrackActiveDownloadId", Map.of("downloadId", "x")).toString());
        assertEquals("notImplemented", dart.await(CHANNEL, "getApkArchiveInfo_UNUSED", Map.of("filePath", "/a")).kind);

        long pending = Long.parseLong((String) dart.await(CHANNEL, "dmEnqueue", Map.of("url", URL)).value);
        Map<String, Object> args = new HashMap<>(Map.of("downloadId", String.valueOf(pending), "versionCode", 7));
        // While the download is still pending, neither call finds an APK.
        assertNull(dart.await(CHANNEL, "dmCopyCompletedToCache", args).value);
        assertNull(dart.await(CHANNEL, "dmGetPreparedApkPathIfExists", args).value);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update");
        // The prepared name is app_update_vc_<versionCode>_<downloadId>.apk inside the app_update
        // downloads folder; with versionCode 7 and id N it is app_update_vc_7_N.apk.
        File prepared = new File(dir, "app_update_vc_7_" + pending + ".apk");
        Files.write(prepared.toPath(), new byte[]{1});
        assertEquals(prepared.getAbsolutePath(), dart.await(CHANNEL, "dmGetPreparedApkPathIfExists", args).value);
        // Once that file exists, the copy call returns it even though the download is still
        // pending.
        assertEquals(prepared.getAbsolutePath(), dart.await(CHANNEL, "dmCopyCompletedToCache", args).value);

        Uri local = Uri.parse("content://downloads/app.apk");
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        long broken = dm.enqueue(new DownloadManager.Request(Uri.parse(URL)).setDestinationUri(local));
        shadowOf(manager().getRequest(broken)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This stream gives 100 bytes and then throws, so the copy fails partway through.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(local, new InputStream() {
            private int left = 100;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) {
                    throw new IOException("storage full");
                }
                return 1;
            }
        });
        Map<String, Object> brokenArgs = Map.of("downloadId", String.valueOf(broken), "versionCode", 7);
        // A failed copy answers DM_COPY, and afterwards no prepared path is reported for that
        // download.
        assertEquals("DM_COPY", dart.await(CHANNEL, "dmCopyCompletedToCache", brokenArgs).code);
        assertNull(dart.await(CHANNEL, "dmGetPreparedApkPathIfExists", brokenArgs).value);

        long failedA = Long.parseLong((String) dart.await(CHANNEL, "dmEnqueue", Map.of("url", URL)).value);
        long failedB = Long.parseLong((String) dart.await(CHANNEL, "dmEnqueue", Map.of("url", URL)).value);
        shadowOf(manager().getRequest(failedA)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(manager().getRequest(failedB)).setStatus(DownloadManager.STATUS_FAILED);
        // Removes only the failed downloads for this URL except the excluded one, and answers how
        // many it removed: 1 here. The pending and finished downloads for the same URL stay.
        assertEquals(1, dart.await(CHANNEL, "dmRemoveFailedForUri", Map.of("url", URL, "excludeDownloadId", String.valueOf(failedB))).value);
        assertTrue(manager().getRequest(failedB) != null && manager().getRequest(failedA) == null);
    }

    private static ShadowDownloadManager manager() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_update_plugin_prefs", Context.MODE_PRIVATE);
    }
}
