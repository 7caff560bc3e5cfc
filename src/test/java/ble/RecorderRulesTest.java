/*
 * Pins the edge rules that the recorder jobs rest on, reusing RecorderJobsTest's channel helpers.
 * The tests cover whether the file list turns into an automatic Wi-Fi fetch, how a refused Wi-Fi
 * transfer falls back to BLE, and which file a resume applies to. They also cover how
 * finishDownload leaves BleManager's stream and offset, and how conversion progress is paced. The
 * pending-delete tests write the JSON store directly before the app reads it, so they fix its file
 * name and both of its shapes.
 */
package ble;

import static ble.RecorderJobsTest.BLE;
import static ble.RecorderJobsTest.DESK;
import static ble.RecorderJobsTest.arg;
import static ble.RecorderJobsTest.events;
import static ble.RecorderJobsTest.listed;
import static ble.RecorderJobsTest.phoneWifi;
import static ble.RecorderJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.RecorderFolder;

import com.brivovio.sparknote.DartSide;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The rules the Wi-Fi, resume, conversion and pending-delete jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Finds the raw download path from a notifyConvertDone event by swapping the .ogg.opus suffix
     * for .opus.
     */
    private static String rawOf(Object convertDone) {
        return ((String) arg(convertDone, "path")).replace(".ogg.opus", ".opus");
    }

    private static File pendingDeletes() {
        // The records folder is created first so a test can write the store before any app code
        // has made that folder.
        File records = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "records");
        records.mkdirs();
        return new File(records, "pending_delete_files_v2.json");
    }

    @Test
    public void withThePhonesWifiOnTheFileListFetchesTheNewestFileOverWifi() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        for (int sn = 1; sn <= 3; sn++) {
            // Three recordings with sns 1 to 3; sn 3 has the latest start, at 300.
            recorders.addRecording(desk, sn, 0, 100 * sn, 100 * sn + 1, "R" + sn, new byte[160]);
        }
        DartSide dart = new DartSide();
        // With Wi-Fi on, the file-list request fetches the newest file over Wi-Fi instead of
        // sending the list to Dart.
        RecorderFolder.connect(dart, DESK, true);
        dart.await(BLE, "requestFileList", null);
        Object saved = waitFor(dart, "notifyConvertDone", 1).get(0);
        assertEquals(3, arg(saved, "fileIndex"));
        // The fourth Wi-Fi state reported has value 3, in the same 0-to-5 sequence the full
        // download reports.
        assertEquals(3, arg(events(dart, "onWifiState").get(3), "state"));
        assertTrue(events(dart, "sendFileList").isEmpty());
    }

    @Test
    public void cancelledWifiFallsBackToBleForTheFirstFileAndNotAtAllWithoutOne() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        // wifi=false makes the simulated recorder refuse the Wi-Fi transfer, so the download is
        // cancelled.
        File desk = recorders.add("desk", DESK, "wifi=false");
        recorders.addRecording(desk, 1, 0, 100, 101, "A", new byte[160]);
        recorders.addRecording(desk, 2, 0, 200, 201, "B", new byte[160]);
        DartSide dart = listed(DESK);
        phoneWifi(true);
        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1, 2), "isWifi", true));
        waitFor(dart, "notifyStop", 1);
        waitFor(dart, "onTransferCancelled", 1);
        // Only the first requested file, sn 1, falls back to BLE; sn 2 is not fetched at all.
        assertEquals(1, events(dart, "notifyConvertDone").size());
        assertEquals(1, arg(events(dart, "notifyConvertDone").get(0), "fileIndex"));

        // Both calls go in before the recorder's answer can come through the main looper.
        dart.call(BLE, "downloadFiles", Map.of("sns", List.of(2), "isWifi", true));
        dart.call(BLE, "finishDownload", null);
        // With finishDownload queued before the refusal, the cancel still arrives but no BLE
        // fallback runs, so the conversion count stays at one.
        waitFor(dart, "onTransferCancelled", 2);
        DartSide.idleFor(200);
        assertEquals(1, events(dart, "notifyConvertDone").size());
    }

    @Test
    public void onlyTheFileThatWasCutOffResumesTheOthersStartOver() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK, "wifiPacketBytes=800", "packetDelayMs=30");
        byte[] first = RecorderFolder.opusFrames(100);
        byte[] second = RecorderFolder.opusFrames(400);
        recorders.addRecording(desk, 1, 0, 100, 102, "A", first);
        recorders.addRecording(desk, 2, 0, 200, 204, "B", second);
        DartSide dart = listed(DESK);
        // sn 2 is cut off partway, which leaves a partial B file holding an offset.
        RecorderJobsTest.cutOffWifiDownload(dart, 2);

        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1, 2), "isWifi", true));
        List<Object> saved = waitFor(dart, "notifyConvertDone", 2);
        // The interrupted sn 2 finishes first even though it was listed second; sn 1 is fetched in
        // full after it.
        assertEquals(List.of(2, 1), List.of(arg(saved.get(0), "fileIndex"), arg(saved.get(1), "fileIndex")));
        assertArrayEquals(second, Files.readAllBytes(new File(rawOf(saved.get(0))).toPath()));
        assertArrayEquals(first, Files.readAllBytes(new File(rawOf(saved.get(1))).toPath()));
        // A single _B.opus file shows the resume appended to the partial file.
        assertEquals(1, new File(rawOf(saved.get(0))).getParentFile().list((dir, name) -> name.endsWith("_B.opus")).length);
    }

    @Test
    public void stoppingADownloadAfterTheRecorderDroppedStillClosesTheFileAndKeepsItsOffset() throws Exception {
        DartSide dart = new DartSide();
        // BleManager is built directly with its notifier and paths and no recorder connection, so
        // finishDownload runs on bare state.
        BleManager manager = new BleManager(RuntimeEnvironment.getApplication(),
                new RecordNotifier(new MethodChannel(dart.dart, BLE)), new RecordPaths(dart.controller.get()));
        File part = tmp.newFile("part.opus");
        // The stream is opened in append mode, as a download writes it; the 160 bytes written are
        // the offset the manager must keep.
        manager.setDownloadStream(new FileOutputStream(part, true));
        manager.getDownloadStream().write(new byte[160]);
        manager.setCurrentSn(3);
        manager.setCurrentFilePath(part.getPath());
        manager.finishDownload();
        // finishDownload closes and clears the stream even with no recorder connected, and keeps
        // the 160 written bytes as the resume offset.
        assertNull(manager.getDownloadStream());
        assertEquals(160, manager.getFileOffset());
    }

    @Test
    public void conversionProgressComesInTenPercentSteps() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 104, "A", RecorderFolder.opusFrames(200));
        DartSide dart = listed(DESK);
        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1), "isWifi", false));
        waitFor(dart, "notifyStop", 1);
        dart.await(BLE, "processPendingFiles", null);
        // Waits for the second notifyStop, so progress texts from both runs are collected before
        // checking.
        waitFor(dart, "notifyStop", 2);

        int lastStep = 0;
        for (Object progress : events(dart, "notifyProgressText")) {
            String text = (String) arg(progress, "text");
            // Strips every non-digit and divides by 10: the 100% text gives 100 and step 10, while
            // a 45% text would give step 4.
            int step = Integer.parseInt(text.replaceAll("[^0-9]", "")) / 10;
            // Each text must fall in a later ten-percent step than the one before, so no step
            // repeats or goes back.
            assertTrue(text, step > lastStep);
            lastStep = step;
        }
        assertEquals(10, lastStep);
    }

    @Test
    public void theOldPendingDeleteFormatStillLoads() throws Exception {
        new RecorderFolder(tmp.newFolder());
        // The old format maps an sn straight to one file name; the non-numeric key x is expected
        // to be dropped on load.
        Files.write(pendingDeletes().toPath(), ("{\"" + DESK + "\": {\"2\": \"B\", \"x\": \"Y\"}}").getBytes());
        DartSide dart = new DartSide();
        Map<?, ?> pending = (Map<?, ?>) ((Map<?, ?>) dart.await(BLE, "copyPendingDeletes", null).value).get(DESK);
        // Keys load as Integer sns, and each name becomes a key of a nested map.
        assertEquals(List.of(2), List.copyOf(pending.keySet()));
        assertEquals(List.of("B"), List.copyOf(((Map<?, ?>) pending.get(2)).keySet()));
    }

    @Test
    public void entriesOlderThanSevenDaysAreDroppedAfterTheirLastSend() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 110, "A", new byte[80]);
        recorders.addRecording(desk, 3, 0, 300, 310, "C", new byte[80]);
        long now = System.currentTimeMillis();
        // The current format maps sn to file name to a millisecond timestamp. sn 1 is 8 days old
        // (8*24*3600*1000 = 691200000 ms), and sn 3 is stamped now.
        Files.write(pendingDeletes().toPath(), ("{\"" + DESK + "\": {\"1\": {\"A\": " + (now - 8L * 24 * 3600 * 1000)
                + "}, \"3\": {\"C\": " + now + "}}}").getBytes());
        DartSide dart = new DartSide();
        RecorderFolder.connect(dart, DESK, false);
        // Both files are deleted on connect, so even the expired entry is sent once before it is
        // aged out.
        DartSide.runUntil(() -> new File(desk, "files").list().length == 0, 5000);
        DartSide.idleFor(100);
        Map<?, ?> pending = (Map<?, ?>) ((Map<?, ?>) dart.await(BLE, "copyPendingDeletes", null).value).get(DESK);
        // Only sn 3 is left, because the entry older than seven days was dropped after its send.
        assertEquals(List.of(3), List.copyOf(pending.keySet()));
    }

    @Test
    public void aNewerDeleteQueueReplacesTheOlderOne() throws Exception {
        RecorderFolder recorders = new RecorderFolder(tmp.newFolder());
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 110, "A", new byte[80]);
        recorders.addRecording(desk, 3, 0, 300, 310, "C", new byte[80]);
        DartSide dart = listed(DESK);
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 1, "fileName", "A"));
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 3, "fileName", "C"));
        // Clearing the logs means only the sends from the connects below are counted.
        ShadowLog.clear();

        // Two connects go in back to back, before either is handled.
        dart.call(BLE, "connectDevice", Map.of("uuid", DESK));
        dart.call(BLE, "connectDevice", Map.of("uuid", DESK));
        // Three onConnected events: one from listed plus the two connects here.
        DartSide.runUntil(() -> events(dart, "onConnected").size() == 3, 5000);
        DartSide.idleFor(300);
        // Counts the log lines the app writes when it sends deletes to the device.
        long sends = ShadowLog.getLogs().stream().filter(log -> log.msg.contains("已通知设备删除")).count();
        // This count pins how many sends two quick connects produce: the newer queue replaces the
        // older one instead of both running.
        assertEquals(2, sends);
    }
}
