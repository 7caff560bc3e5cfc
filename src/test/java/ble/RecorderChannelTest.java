/*
 * Robolectric tests of the BLE method channel as Dart sees it. Each test builds a recorder folder,
 * opens a DartSide, connects either through RecorderFolder.connect or through listed, then calls
 * channel methods with dart.await and reads the resulting events back with events and arg. The
 * checks cover scan and connect, file listing with pending deletes, BLE download to raw and Ogg
 * Opus files, OTA status, record switching, jobs with no device, download ordering, and retries
 * after a stalled transfer.
 */
package ble;

import static ble.RecorderJobsTest.BLE;
import static ble.RecorderJobsTest.DESK;
import static ble.RecorderJobsTest.arg;
import static ble.RecorderJobsTest.events;
import static ble.RecorderJobsTest.listed;
import static ble.RecorderJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ble.RecorderFolder;

import com.brivovio.sparknote.DartSide;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecorderChannelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test gets a fresh recorders folder; the constructor also points the recorder setting at
     * it and resets singletons.
     */
    private RecorderFolder folder() throws Exception {
        return new RecorderFolder(tmp.newFolder("recorders"));
    }

    @Test
    public void scanConnectAndDisconnectReachFlutter() throws Exception {
        RecorderFolder recorders = folder();
        recorders.add("desk", DESK, "name=Desk");
        // The headset's idMark keeps it out of onDeviceFound, and connecting to it returns false.
        recorders.add("headset", "AA:BB:CC:00:00:09", "idMark=other");
        DartSide dart = new DartSide();
        RecorderFolder.connect(dart, DESK, false);

        assertEquals(List.of(Map.of("mac", DESK, "name", "Desk", "connected", false)), events(dart, "onDeviceFound"));
        assertEquals(Map.of("mac", DESK, "name", "Desk"), events(dart, "onConnected").get(0));
        assertEquals(true, dart.await(BLE, "isConnected", null).value);
        // An onTransferError with this message arrives after connecting; the test waits for it
        // rather than expecting it at once.
        DartSide.runUntil(() -> !events(dart, "onTransferError").isEmpty(), 5000);
        assertEquals("App Key验证失败", arg(events(dart, "onTransferError").get(0), "message"));

        assertEquals(false, dart.await(BLE, "connectDevice", Map.of("uuid", "AA:BB:CC:00:00:09")).value);
        assertEquals(true, dart.await(BLE, "disconnectDevice", Map.of("uuid", DESK)).value);
        DartSide.runUntil(() -> !events(dart, "onDisconnected").isEmpty(), 5000);
        assertEquals(false, dart.await(BLE, "isConnected", null).value);
    }

    @Test
    public void fileListHidesFilesQueuedForDeletionBySnAndName() throws Exception {
        RecorderFolder recorders = folder();
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 1, 0, 100, 160, "A", new byte[80]);
        recorders.addRecording(desk, 2, 1, 200, 230, "B", new byte[80]);
        recorders.addRecording(desk, 3, 0, 300, 400, "C", new byte[80]);
        DartSide dart = new DartSide();
        RecorderFolder.connect(dart, DESK, false);
        // Marks sn 2 with its real name B, and sn 3 with a name that does not match its file C.
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 2, "fileName", "B"));
        dart.await(BLE, "markPendingDelete", Map.of("deviceId", DESK, "sn", 3, "fileName", "other"));

        dart.await(BLE, "requestFileList", null);
        DartSide.runUntil(() -> !events(dart, "sendFileList").isEmpty(), 5000);
        List<?> files = (List<?>) arg(events(dart, "sendFileList").get(0), "files");
        // Only sn 2 is hidden, since hiding needs both the sn and the file name to match; sn 3
        // stays listed.
        assertEquals(2, files.size());
        // The size comes back as a Long, and sn 1 is listed first.
        assertEquals(Map.of("sn", 1, "name", "A", "size", 80L, "scene", 0, "startTimestamp", 100L,
                "endTimestamp", 160L, "recordMarks", List.of()), files.get(0));
        assertEquals(3, arg(files.get(1), "sn"));
    }

    @Test
    public void bleDownloadWritesRawAndOggFilesWithProgressAndDoneEvents() throws Exception {
        RecorderFolder recorders = folder();
        // packetBytes=100 splits transfers into 100-byte packets. Sn 1 holds 25 frames of 80
        // bytes, which is 2000 bytes or 20 packets; sn 2 holds 5 frames, which is 400 bytes or 4
        // packets.
        File desk = recorders.add("desk", DESK, "packetBytes=100");
        byte[] first = RecorderFolder.opusFrames(25);
        recorders.addRecording(desk, 1, 0, 100, 160, "A", first);
        recorders.addRecording(desk, 2, 0, 200, 230, "B", RecorderFolder.opusFrames(5));
        DartSide dart = listed(DESK);

        assertEquals(true, dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1, 2), "isWifi", false)).value);
        waitFor(dart, "notifyStop", 1);

        List<Object> saved = events(dart, "notifyConvertDone");
        assertEquals(2, saved.size());
        File ogg = new File((String) arg(saved.get(0), "path"));
        // The Ogg file name ends in _sn1_A, and a raw .opus file with the same stem holds exactly
        // the received bytes.
        assertTrue(ogg.getName(), ogg.getName().endsWith("_sn1_A.ogg.opus"));
        // 60 is end minus start for sn 1: 160 minus 100.
        assertEquals(60, arg(saved.get(0), "duration"));
        assertArrayEquals(first, Files.readAllBytes(new File(ogg.getPath().replace(".ogg.opus", ".opus")).toPath()));
        byte[] oggBytes = Files.readAllBytes(ogg.toPath());
        assertEquals("OggS", new String(oggBytes, 0, 4));
        // ISO_8859_1 maps each byte to one char, so lastIndexOf gives the byte offset of the last
        // Ogg page. Byte 5 of a page holds its header-type flags, and 4 marks the end of the
        // stream.
        assertEquals(4, oggBytes[new String(oggBytes, StandardCharsets.ISO_8859_1).lastIndexOf("OggS") + 5]);

        List<String> progress = new ArrayList<>();
        for (Object state : events(dart, "notifyRecordState")) {
            progress.add(arg(state, "packet") + "/" + arg(state, "totalPackets") + " state " + arg(state, "state"));
        }
        // Sn 1 reports at 10 and 20 of 20 packets and sn 2 at 4 of 4; the last entry is the only
        // one with state 1.
        assertEquals(List.of("10/20 state 0", "20/20 state 0", "4/4 state 0", "1/1 state 1"), progress);
        // deviceName equals the folder name desk, since this recorder has no name setting.
        assertEquals(Map.of("state", 0, "success", true, "fileCount", 2, "deviceName", "desk"), events(dart, "notifyStop").get(0));
    }

    @Test
    public void otaReportsProgressAndSuccessOrTheMissingFileAndDevice() throws Exception {
        folder().add("desk", DESK);
        DartSide dart = new DartSide();
        File image = tmp.newFile("firmware.bin");
        Files.write(image.toPath(), new byte[4096]);
        Map<String, Object> update = Map.of("filePath", image.getPath(), "version", "2.0", "isAb", false);
        // This first call comes before any device is connected and gives the missing-device status
        // at index 0.
        dart.await(BLE, "startOta", update);
        RecorderFolder.connect(dart, DESK, false);
        // The missing path gives the second status, the missing-file message.
        dart.await(BLE, "startOta", Map.of("filePath", tmp.getRoot() + "/missing.bin"));
        dart.await(BLE, "startOta", update);
        // Waits for a status with state 2, which the last entry shows with progress 100.
        DartSide.runUntil(() -> events(dart, "onOtaStatus").stream().anyMatch(e -> arg(e, "state").equals(2)), 5000);

        List<Object> status = events(dart, "onOtaStatus");
        assertEquals(Map.of("state", 3, "progress", 0, "fileType", 0, "message", "设备未连接"), status.get(0));
        assertEquals("OTA文件不存在", arg(status.get(1), "message"));
        assertEquals(0, arg(status.get(2), "state"));
        // After the missing-file report come state 0 and then state 1, and the progress reaches
        // 100 just before the final entry.
        assertEquals(List.of(1, 100), List.of(arg(status.get(3), "state"), arg(status.get(status.size() - 2), "progress")));
        assertEquals(Map.of("state", 2, "progress", 100, "fileType", 0, "message", ""), status.get(status.size() - 1));
    }

    @Test
    public void recorderStatusAndTheRecordSwitchReachFlutter() throws Exception {
        // These settings feed onBleStatus and onDeviceIdentity, and authSN is passed through
        // unchanged.
        folder().add("desk", DESK, "abilities=26", "authSN=SN42", "switch=1");
        DartSide dart = new DartSide();
        RecorderFolder.connect(dart, DESK, false);
        DartSide.runUntil(() -> !events(dart, "onBleStatus").isEmpty() && !events(dart, "onDeviceIdentity").isEmpty(), 5000);
        assertEquals(Map.of("status", 1), events(dart, "onBleStatus").get(0));
        assertEquals("SN42", arg(events(dart, "onDeviceIdentity").get(0), "authSN"));

        dart.await(BLE, "switchRecording", Map.of("enable", true));
        dart.await(BLE, "switchRecording", Map.of("enable", false));
        // Enabling and then disabling each yields one onFileSaved, with active 1 then active 0;
        // the first names sn 1 and file REC0001.
        DartSide.runUntil(() -> events(dart, "onFileSaved").size() == 2, 5000);
        assertEquals(Map.of("active", 1, "scene", 0, "channels", 1, "duration", 0, "sn", 1, "fileName", "REC0001"),
                events(dart, "onFileSaved").get(0));
        assertEquals(0, arg(events(dart, "onFileSaved").get(1), "active"));
    }

    @Test
    public void withoutADeviceJobsReportItInsteadOfRunning() throws Exception {
        folder();
        DartSide dart = new DartSide();
        // Both job calls return false, and together with the file-list request they post three
        // onTransferError events.
        assertEquals(false, dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1), "isWifi", false)).value);
        assertEquals(false, dart.await(BLE, "sendRecordMark", null).value);
        dart.await(BLE, "requestFileList", null);
        assertEquals(3, events(dart, "onTransferError").size());
        for (Object error : events(dart, "onTransferError")) {
            assertEquals(Map.of("message", "设备未连接", "type", "UNKNOWN_ERROR"), error);
        }
        // format has no handler, so the channel answers notImplemented.
        assertEquals("notImplemented", dart.await(BLE, "format", null).kind);
    }

    @Test
    public void downloadFollowsTheListOrderOnceEachAndSkipsUnknownSns() throws Exception {
        RecorderFolder recorders = folder();
        File desk = recorders.add("desk", DESK);
        recorders.addRecording(desk, 3, 0, 300, 310, "C", new byte[160]);
        recorders.addRecording(desk, 5, 0, 500, 510, "E", new byte[160]);
        DartSide dart = listed(DESK);

        // The duplicate 5 is downloaded once and sn 9, which the recorder lacks, is skipped. The
        // saved order is sn 3 then sn 5, not the request order.
        assertEquals(true, dart.await(BLE, "downloadFiles", Map.of("sns", List.of(5, 3, 5, 9), "isWifi", false)).value);
        waitFor(dart, "notifyStop", 1);
        List<Object> saved = events(dart, "notifyConvertDone");
        assertEquals(2, saved.size());
        assertTrue(((String) arg(saved.get(0), "path")).contains("_sn3_"));
        assertTrue(((String) arg(saved.get(1), "path")).contains("_sn5_"));
        assertEquals(2, arg(events(dart, "notifyStop").get(0), "fileCount"));
        // A request made only of unknown sns starts nothing and returns false.
        assertEquals(false, dart.await(BLE, "downloadFiles", Map.of("sns", List.of(9), "isWifi", false)).value);
    }

    @Test
    public void timeoutsRetryThreeTimesThenStopWithAnError() throws Exception {
        RecorderFolder recorders = folder();
        // 400 bytes at 80 per packet is 5 packets, and the recorder stops sending after the first.
        File desk = recorders.add("desk", DESK, "packetBytes=80", "stallAfterPackets=1");
        recorders.addRecording(desk, 1, 0, 100, 110, "A", new byte[400]);
        DartSide dart = listed(DESK);
        dart.await(BLE, "downloadFiles", Map.of("sns", List.of(1), "isWifi", false));
        // Three retries take longer, so the wait allows 10000 ms.
        DartSide.runUntil(() -> !events(dart, "onTransferStopped").isEmpty(), 10000);

        List<String> errors = new ArrayList<>();
        for (Object error : events(dart, "onTransferError")) {
            errors.add((String) arg(error, "type"));
        }
        // After the first UNKNOWN_ERROR, each timeout adds a TRANSFER_ERROR_RETRY, three in all,
        // and TRANSFER_FAILED ends the job.
        assertEquals(List.of("UNKNOWN_ERROR", "TRANSFER_ERROR_RETRY", "TRANSFER_ERROR_RETRY", "TRANSFER_ERROR_RETRY",
                "TRANSFER_FAILED"), errors);
        // Index 3 is the third retry, and its message carries the count 3.
        assertTrue(((String) arg(events(dart, "onTransferError").get(3), "message")).contains("第 3 次重试"));
        // A failed transfer sends no notifyStop.
        assertFalse(events(dart, "notifyStop").size() > 0);
    }
}
