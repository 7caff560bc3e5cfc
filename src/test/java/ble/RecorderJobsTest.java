/*
 * Drives the recorder jobs end to end through the BLE method channel under Robolectric. Each test
 * builds a simulated recorder in a temporary folder with RecorderFolder, connects a DartSide,
 * sends channel calls, and then waits on the events the app calls back into Dart. The static
 * helpers here are also imported by RecorderRulesTest, so changing their waits or timeouts changes
 * both classes. Most tests first fetch the file list with the phone's Wi-Fi off. With Wi-Fi on,
 * the list request turns into a Wi-Fi fetch of the newest file instead.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.ble.RecorderFolder;

import com.brivovio.sparknote.DartSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The recorder jobs that start from one channel call and end in files and events. */
@RunWith(RobolectricTestRunner.class)
public class RecorderJobsTest {
    /**
     * The channel that carries every recorder call and every event; events are read back by method
     * name on this channel.
     */
    static final String BLE = "dting/ble";
    /**
     * The MAC of the simulated recorder; the same string serves as deviceId, uuid and deviceUUID
     * in the connect and pending-delete calls.
     */
    static final String DESK = "AA:BB:CC:00:00:01";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the calls the app has made back to Dart for that method, in the order they were
     * made. Tests call it again after each wait to see later events.
     */
    static List<Object> events(DartSide dart, String method) {
        return dart.callsTo(BLE, method);
    }

    /**
     * Events arrive as maps, so this throws ClassCastException for an event whose argument is
     * anything else.
     */
    static Object arg(Object event, String key) {
        return ((Map<?, ?>) event).get(key);
    }

    /** Connects with the phone's Wi-Fi off and fetches the file list. */
    static DartSide listed(String mac) {
        DartSide dart = new DartSide();
        RecorderFolder.connect(dart, mac, false);
        // The reply to requestFileList carries no list; the list arrives later as a sendFileList
        // event, so the next step polls for it for up to 5000 ms and fails the test if it never
        // comes.
        dart.await(BLE, "requestFileList", null);
        DartSide.runUntil(() -> !events(dart, "sendFileList").isEmpty(), 5000);
        return dart;
    }

    /**
     * The app reads this Wi-Fi state when it chooses between Wi-Fi and BLE, so tests set it before
     * the call that should see it.
     */
    static void phoneWifi(boolean on) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    /** Starts a Wi-Fi download of that file and finishes it once its first progress comes. */
    static void cutOffWifiDownload(DartSide dart, int sn) {
        phoneWifi(true);
        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(sn), "isWifi", true));
        // Waiting for exactly one progress event means finishDownload lands while the transfer is
        // still partway, which leaves a partial file with an offset that a later download resumes
        // from.
        DartSide.runUntil(() -> events(dart, "notifyRecordState").size() == 1, 10000);
        dart.await(BLE, "finishDownload", null);
        DartSide.idleFor(100);
    }

    /**
     * Returns every event so far once there are at least count, so the list can hold more than
     * count; the wait gives up after 10 s.
     */
    static List<Object> waitFor(DartSide dart, String method, int count) {
        DartSide.runUntil(() -> events(dart, method).size() >= count, 10000);
        return events(dart, method);
    }

    @Test
    public void wifiDownloadOpensTheHotspotReportsItAndClosesIt() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        // The key=value strings configure the simulated recorder; the SSID and port set here come
        // back in onWifiInfo below.
        File desk = recorders.add("desk", DESK, "wifiSsid=DESK_AP", "wifiPort=9000");
        byte[] audio = RecorderFolder.opusFrames(60);
        recorders.addRecording(desk, 1, 0, 100, 110, "A", audio);
        DartSide dart = listed(DESK);
        phoneWifi(true);

        // downloadFiles answers true at once; the file itself arrives later as notifyConvertDone.
        assertEquals(true, dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1), "isWifi", true)).value);
        Object saved = waitFor(dart, "notifyConvertDone", 1).get(0);
        // The event's path names the converted .ogg.opus file; swapping that suffix gives the raw
        // .opus download beside it, which must equal the recorded frames byte for byte.
        assertArrayEquals(audio, Files.readAllBytes(new File(((String) arg(saved, "path")).replace(".ogg.opus", ".opus")).toPath()));
        // The hotspot details reported to Dart take their SSID and server port from the recorder
        // settings, with loopback addresses on both ends.
        assertEquals(Map.of("ssid", "DESK_AP", "password", "12345678", "serverIp", "127.0.0.1", "serverPort", 9000,
                "clientIp", "127.0.0.1", "clientPort", 0), events(dart, "onWifiInfo").get(0));
        // connectWifi succeeds with a null value, which is why its reply prints as "success null".
        assertEquals("success null", dart.await(BLE, "connectWifi", null).toString());
        assertEquals(true, dart.await(BLE, "reconnectWifi", null).value);
        dart.await(BLE, "closeWifi", null);
        // waitFor only promises at least six state events; the exact list comparison below also
        // rules out extra or out-of-order states across open, reconnect and close.
        waitFor(dart, "onWifiState", 6);
        List<Object> states = new ArrayList<>();
        events(dart, "onWifiState").forEach(state -> states.add(arg(state, "state")));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), states);
    }

    @Test
    public void downloadCutOffResumesFromItsOffsetIntoTheSameFile() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        // Small 800-byte Wi-Fi packets sent 30 ms apart slow the transfer enough that the cut-off
        // lands partway through the file.
        File desk = recorders.add("desk", DESK, "wifiPacketBytes=800", "packetDelayMs=30");
        byte[] audio = RecorderFolder.opusFrames(400);
        recorders.addRecording(desk, 1, 0, 100, 104, "A", audio);
        DartSide dart = listed(DESK);
        cutOffWifiDownload(dart, 1);
        // The cut-off produces no conversion, so a partial file is never reported as done.
        assertTrue(events(dart, "notifyConvertDone").isEmpty());

        dart.await(BLE, "downloadViaWifi", Map.of("sn", 1));
        Object saved = waitFor(dart, "notifyConvertDone", 1).get(0);
        List<Object> progress = events(dart, "notifyRecordState");
        // A low packet count in the last progress event shows that the resumed transfer carried
        // only the remainder rather than starting again from zero.
        assertTrue((int) arg(progress.get(progress.size() - 1), "totalPackets") < 40);
        File raw = new File(((String) arg(saved, "path")).replace(".ogg.opus", ".opus"));
        assertArrayEquals(audio, Files.readAllBytes(raw.toPath()));
        // The converted file must be larger than the raw frames, because it adds container data
        // around them.
        assertTrue(new File((String) arg(saved, "path")).length() > audio.length);
        // "A.ogg.opus" does not end in "A.opus", so only raw files are counted here; exactly one
        // means the resume appended to the first file instead of starting a second one.
        assertEquals(1, raw.getParentFile().listFiles((dir, name) -> name.endsWith("A.opus")).length);
    }

    @Test
    public void realtimeRecordingWritesTheStreamAndStoppingReturnsItsPaths() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        // realtime.opus in the recorder folder is the stream the simulated recorder sends once
        // recording starts.
        Files.write(new File(desk, "realtime.opus").toPath(), RecorderFolder.opusFrames(50));
        DartSide dart = listed(DESK);

        dart.await(BLE, "handleStartRecord", null);
        // After the first onFileSaved, an extra 300 ms lets more of the stream arrive before the
        // mark is sent.
        waitFor(dart, "onFileSaved", 1);
        DartSide.idleFor(300);
        assertEquals(true, dart.await(BLE, "sendRecordMark", null).value);
        Object mark = waitFor(dart, "onRecordMark", 1).get(0);
        // This is the first mark of the recording, so it reports status 0, sn 1, file name REC0001
        // and index 1.
        assertEquals(List.of(0, 1, "REC0001", 1), List.of(arg(mark, "status"), arg(mark, "sn"), arg(mark, "fileName"), arg(mark, "index")));

        // This reply carries the recording's paths, and its mp3Path entry names the Ogg file
        // written from the stream.
        Map<?, ?> paths = (Map<?, ?>) dart.await(BLE, "getWifiInfo", null).value;
        File ogg = new File((String) paths.get("mp3Path"));
        assertTrue(ogg.getName().startsWith("realtime_"));
        assertTrue(ogg.length() > 27 * 3 + 80);
        assertEquals(ogg.getPath(), arg(events(dart, "notifyConvertDone").get(0), "path"));
        DartSide.idleFor(300);
        // After stopping, the recorder's own files folder is still empty, so the realtime stream
        // is not kept as a recording on the device side.
        assertEquals(0, new File(desk, "files").list().length);
    }

    @Test
    public void downloadedFilesConvertToPcmAndMp3EvenAfterARestart() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 102, "A", RecorderFolder.opusFrames(100));
        recorders.addRecording(desk, 2, 1, 200, 201, "B", RecorderFolder.opusFrames(50));
        DartSide dart = listed(DESK);
        // A BLE download of two files, which leaves their conversion pending and records it in a
        // snapshot file.
        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1, 2), "isWifi", false));
        waitFor(dart, "notifyStop", 1);

        // A snapshot still on disk after notifyStop is what lets the next app start finish the
        // conversion.
        File snapshot = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "records/pending_convert_files.json");
        assertTrue(snapshot.isFile());

        // A second DartSide starts the app afresh; processPendingFiles reads the snapshot and
        // converts both files.
        DartSide restarted = new DartSide();
        restarted.await(BLE, "processPendingFiles", null);
        List<Object> done = waitFor(restarted, "notifyConvertDone", 2);
        waitFor(restarted, "notifyStop", 1);
        for (int i = 0; i < 2; i++) {
            File mp3 = new File((String) arg(done.get(i), "path"));
            File pcm = new File(mp3.getPath().replace(".mp3", ".pcm"));
            // The PCM output is 640 bytes per frame, so 100 frames give 64000 bytes and 50 frames
            // give 32000.
            assertEquals(i == 0 ? 100 * 640 : 50 * 640, pcm.length());
            byte[] head = Files.readAllBytes(mp3.toPath());
            // The first two bytes must carry the 11-bit MPEG frame sync: 0xFF, then the top three
            // bits of the next byte all set.
            assertEquals(0xFF, head[0] & 0xFF);
            assertEquals(0xE0, head[1] & 0xE0);
            // fileIndex counts from 1, in the order the sns were given.
            assertEquals(i + 1, arg(done.get(i), "fileIndex"));
        }
        List<Object> progress = events(restarted, "notifyProgressText");
        assertEquals("保存中... 100%", arg(progress.get(progress.size() - 1), "text"));
        // The snapshot is deleted once every pending file has been converted.
        assertFalse(snapshot.exists());
    }

    @Test
    public void pendingDeletesAreSentWhenTheRecorderConnectsAndItsRepliesClearThem() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 110, "A", new byte[80]);
        recorders.addRecording(desk, 2, 0, 200, 210, "B", new byte[80]);
        recorders.addRecording(desk, 3, 0, 300, 310, "C", new byte[80]);
        DartSide dart = listed(DESK);
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 1, "fileName", "A"));
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 3, "fileName", "C"));
        // This mark belongs to a different device, so it must never be sent to this recorder.
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", "AA:BB:CC:00:00:02", "sn", 1, "fileName", "X"));
        // Disconnecting first means the marks are sent on the next connect.
        dart.await(BLE, "disconnectDevice", Map.of("uuid", DESK));
        waitFor(dart, "onDisconnected", 1);

        assertEquals(true, dart.await(BLE, "connectDevice", Map.of("uuid", DESK)).value);
        // Polls until only the other device's entry is left, which happens once the recorder's
        // replies have cleared sns 1 and 3 for this device.
        DartSide.runUntil(() -> ((Map<?, ?>) dart.await(BLE, "copyPendingDeletes", null).value).size() == 1, 5000);
        // The folder name joins addRecording's numbers and name with underscores, so only B's
        // recording is left on the recorder.
        assertEquals(List.of("2_0_200_210_B"), List.of(new File(desk, "files").list()));

        // The other device's leftover entry is cleared by its UUID, which leaves the whole map
        // empty.
        dart.await(BLE, "clearDevicePendingDeletes", Map.of("deviceUUID", "AA:BB:CC:00:00:02"));
        assertEquals(Map.of(), dart.await(BLE, "copyPendingDeletes", null).value);
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 2, "fileName", "B"));
        // This drops the entries of every device, including the one just added.
        dart.await(BLE, "clearAllPendingDeletes", null);
        assertEquals(Map.of(), dart.await(BLE, "copyPendingDeletes", null).value);
    }
}
