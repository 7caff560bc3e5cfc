/*
 * Helpers taking a BleManager that run a recorder device's file workflow: filtering and publishing
 * its file list, writing streamed download packets to a raw .opus file plus an Ogg copy,
 * batch-decoding finished downloads to PCM and output files, live recording, and a persisted queue
 * of device files to delete. The delete queue is the manager's pendingDeletes map (device id → SN
 * → file name → enqueue millis). It is read and changed under the manager's transfer lock, is
 * loaded lazily from a JSON file and is written back after every change. handleFileStream adds
 * each finished download to the convert queue and saves that queue. processPendingConvertFiles
 * drains the queue on a worker thread. Results go out through the manager's event handler, often
 * posted to the main looper.
 */
package ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.nveasy.audio.Constants;
import com.nveasy.audio.Opus;
import com.nveasy.ble.NoiseCancellation;
import com.nveasy.ble.data.BleDevice;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyDownloadFile;
import com.nveasy.ble.data.NvEasyFile;

import media.DiagnosticLog;
import media.opus.OggOpusWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordChannelKt {

    /**
     * Name of the JSON array snapshot of the convert queue, resolved through
     * audioUtils.resolvePath. savePendingConvertList writes it, loadPendingConvertFiles reads it,
     * and it is deleted when the queue is empty or a batch conversion ends.
     */
    @NotNull
    public static final String PENDING_CONVERT_FILE = "pending_convert_files.json";

    /**
     * Name of the JSON file that mirrors pendingDeletes. Its nesting is device id → SN as a string
     * key → file name → enqueue millis.
     */
    @NotNull
    public static final String PENDING_DELETE_FILE = "pending_delete_files_v2.json";

    /**
     * Gap in milliseconds between two DeleteQueueTask runs on the main handler.
     */
    public static final long POST_DELAY_MS = 20L;

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000. A queued delete at least this
     * old is dropped from the queue after its delete is sent.
     */
    public static final long WEEK_MILLIS = 604800000L;

    /**
     * Latest transfer speed in KB/s for each file SN. handleFileStream overwrites it on every
     * packet that has a non-zero elapsed time. Being static, it is shared by every manager.
     */
    @NotNull
    public static final Map<Integer, Double> speedByFileIndex = new LinkedHashMap<>();

    /**
     * Wall-clock start of the current file's transfer. It is reset on packet 1 and shared by every
     * manager because it is static.
     */
    public static long speedStartTime;

    /**
     * Bytes received for the current file since its packet 1, used for the speed figure.
     */
    public static long totalReceivedBytes;


    /**
     * Final step of a download run. It posts a done state with the current file number, then a
     * stop event carrying the file count and the device name ("" when there is no device or no
     * name), then clears the connection. handleFileStream posts this to the main looper once the
     * download list is empty.
     */
    public static final void notifyTransferComplete(final BleManager bleManager) {
        bleManager.getEventHandler().notifyRecordState(1, 1, bleManager.getFileNumber(), 1, bleManager.getFileCount());
        RecordNotifier eventHandler = bleManager.getEventHandler();
        int fileCount = bleManager.getFileCount();
        NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
        String name = currentDevice != null ? currentDevice.getName() : null;
        if (name == null) {
            name = "";
        }
        eventHandler.notifyStop(0, true, fileCount, name);
        bleManager.clearConnection();
    }

    /**
     * Reports one downloaded file as ready, using the Ogg path set on its packet 1. The refs carry
     * the duration, scene, start millis and name that handleFileStream took from the file list. No
     * event is sent when there is no Ogg path.
     */
    public static final void onFileSaved(final BleManager bleManager, final Ref.IntRef duration, Ref.IntRef scene, Ref.LongRef startTime, Ref.ObjectRef<String> fileName, int fileIndex) {
        if (bleManager.getOggFilePath() != null) {
            Log.d("DTingChannel", "oggFilePath:" + bleManager.getOggFilePath() + " currentNumber:" + bleManager.getFileNumber());
            bleManager.getEventHandler().notifyConvertDone(bleManager.getOggFilePath(), duration.element, scene.element, bleManager.getAudioUtils().formatTime(startTime.element), true, fileName.element, fileIndex, bleManager.getDeviceId());
        }
    }

    /**
     * Takes the device's file list and drops every file already queued for deletion under the
     * manager's device id. It then replaces the manager's files, clears the convert queue and
     * resets download state. With Wi-Fi on, it requests a Wi-Fi transfer of the highest-SN file;
     * otherwise it publishes the filtered list. A null or empty list clears the files and
     * publishes an empty list.
     */
    public static final void handleFileList(@NotNull BleManager bleManager, @Nullable List<? extends NvEasyFile> list) {
        boolean z;
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        if (list != null && !list.isEmpty()) {
            // This is a copy made under the transfer lock, so it can be read here without holding
            // the lock.
            final Map<Integer, Map<String, Long>> pendingDeletesForDevices = RecordChannelKt.getPendingDeletesForDevice(bleManager, bleManager.getDeviceId());

            ArrayList<NvEasyFile> arrayList = new ArrayList<>();

            for (NvEasyFile nvEasyFile : list) {
                Map<String, Long> names = pendingDeletesForDevices.get(nvEasyFile.sn);

                // A file is dropped only when its SN and its exact name are both queued. With {7:
                // {"a.opus"}} queued, SN 7 named "b.opus" is kept.
                if ((names != null && names.containsKey(nvEasyFile.name))) {
                    Log.d("DTingChannel", "📁 [文件列表] 文件 SN:" + nvEasyFile.sn + " 名称:" + nvEasyFile.name + " 在待删除文件列表中，从列表中移除");
                    z = true;
                } else {
                    z = false;
                }
                if (!z) {
                    arrayList.add(nvEasyFile);
                }
            }
            // Counts queued names across all SNs for the log line. For example, {3: {a, b}, 5:
            // {c}} gives 3.
            int i = 0;
            for (Map<String, Long> map : pendingDeletesForDevices.values()) {
                i += (map.values()).size();
            }

            Log.d("DTingChannel", "📁 [文件列表] 原始文件数: " + list.size() + ", 过滤后文件数: " + arrayList.size() + ", 待删除文件数: " + i);
            bleManager.getFiles().clear();
            bleManager.getFiles().addAll(arrayList);
            bleManager.getConvertQueue().clear();
            DownloadManager2.resetDownloadState(bleManager);
            if (bleManager.isWifiOn()) {
                // The converting flag is set before the request is sent.
                bleManager.getAudioUtils().setConverting(true);
                // Pick the file with the highest SN, i.e. the latest recording
                NvEasyFile Max = null;
                Iterator<NvEasyFile> it = bleManager.getFiles().iterator();
                if (it.hasNext()) {
                    Max = it.next();
                    if (it.hasNext()) {
                        int sn = Max.sn;
                        do {
                            NvEasyFile next = it.next();
                            int sn2 = next.sn;
                            // The strict comparison keeps the first of equal SNs. For SNs 4, 9, 9
                            // the first 9 wins.
                            if (sn < sn2) {
                                Max = next;
                                sn = sn2;
                            }
                        } while (it.hasNext());
                    }
                }
                NvEasyFile lastFile = Max;
                if (lastFile != null) {
                    Log.d("DTingChannel", "handleOnFilesList 下载最后的录音文件 sn = " + lastFile.sn);
                    bleManager.requestWifi(lastFile.sn);
                } else {
                    Log.d("DTingChannel", "handleOnFilesList handleNormalGetFileList");
                    sendFileList(bleManager, arrayList);
                }
            } else {
                Log.d("DTingChannel", "handleOnFilesList 文件列表获取结果 handleNormalGetFileList");
                sendFileList(bleManager, arrayList);
            }
        } else {
            Log.d("DTingChannel", "📁 [文件列表] 文件列表为空");
            bleManager.getFiles().clear();
            bleManager.getEventHandler().sendFileList(CollectionsKt.emptyList());
        }
    }

    // Only whole packets are written: packetSize = 80 and length = 250 give 3 packets, and the
    // last 10 bytes are not written.
    public static final void handleAudioStream(@NotNull BleManager bleManager, @NotNull byte[] data, int packetSize, int length) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(data, "data");

        try {
            if (data.length == 0 || packetSize <= 0 || length <= 0) {
                Log.e("DTingChannel", "无效的数据流参数");
                return;
            }
            int count = length / packetSize;
            for (int i = 0; i < count; i++) {
                // If length exceeds data.length, copyOfRange pads the last packet with zeros, or
                // throws once a packet's start passes the array end. The catch below then logs the
                // error. The writer is fetched again for each packet, so packets are dropped once
                // the writer has been cleared.
                byte[] packet = Arrays.copyOfRange(data, i * packetSize, (i + 1) * packetSize);
                OggOpusWriter realtimeWriter = bleManager.getRealtimeWriter();
                if (realtimeWriter != null) {
                    realtimeWriter.writePacket(packet);
                }
            }
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.e("DTingChannel", "处理录音数据流异常: " + (localizedMessage == null ? "未知错误" : localizedMessage));
            e.printStackTrace();
        }
    }

    /**
     * Starts live recording. It names the file realtime_<millis>.ogg.opus under the device id's
     * directory and opens an OggOpusWriter on it before the SDK call, so handleAudioStream has a
     * writer as soon as data arrives. Noise cancellation starts only for device types the filter
     * accepts. Any exception is logged and swallowed.
     */
    public static final void handleStartRecord(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");

        try {
            NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();

            DiagnosticLog.Companion.getInstance().log("DTingChannel", "开始录音");

            bleManager.setRealtimeFileName("realtime_" + System.currentTimeMillis() + ".ogg.opus");
            bleManager.setRealtimeFilePath(bleManager.getAudioUtils().createFilePath(bleManager.getRealtimeFileName(), bleManager.getDeviceId()));
            bleManager.setRealtimeWriter(new OggOpusWriter(bleManager.getRealtimeFilePath()));
            Log.d("DTingChannel", "实时语音的OggOpusWriter文件创建成功: " + bleManager.getRealtimeFilePath());

            RecordPaths.NoiseCancelFilter noiseCancelFilter = RecordPaths.noiseFilter;

            // A null device passes null to the filter, and the filter decides what null means.
            if (noiseCancelFilter.accepts(currentDevice != null ? Integer.valueOf(currentDevice.getDeviceType()) : null)) {
                Log.d("DTingChannel", "启用降噪处理");
                NoiseCancellation.processBegin();
            }

            if (currentDevice != null) {
                // The start flag is true only when the retry count is 0. stopRecord later passes
                // the same count as the scene of the finished recording.
                boolean z = bleManager.getRetryCount() == 0;
                // The start time is stored before the SDK call. stopRecord computes the duration
                // from it.
                bleManager.setRecordStartTime(System.currentTimeMillis());
                bleManager.getSdk().startRecord(currentDevice, z);
                return;
            }

            // When no device is connected, the writer and file name above have already been set
            // and are left in place.
            Log.e("DTingChannel", "[RecordDiag] ✖ 设备未连接(currentDevice=null)，未调用 SDK，不会有录音状态回调");
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.e("DTingChannel", "[RecordDiag] ✖ handleStartRecord 异常: " + (localizedMessage == null ? "未知错误" : localizedMessage), e);
            e.printStackTrace();
        }
    }

    /**
     * Stops live recording. It sends stop to the device, ends noise cancellation for accepted
     * types and finishes the writer. When a writer existed, it reports the realtime file as
     * converted and posts a delete of the device's copy (current fileIndex and fileName). With no
     * writer it asks the device for its last record instead. It then clears fileIndex and fileName
     * and returns a map whose pcmPath and mp3Path both hold the realtime file path. On any
     * exception it returns null.
     */
    @Nullable
    public static final Map<String, String> stopRecord(@NotNull BleManager bleManager) {
        Map<String, String> map;
        Intrinsics.checkNotNullParameter(bleManager, "<this>");

        try {
            Log.d("DTingChannel", "停止录音");
            NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
            if (currentDevice != null) {
                Log.d("DTingChannel", "发送停止录音命令到设备 mRecordType = " + bleManager.getRetryCount() + " 0 是会议");
                bleManager.getSdk().stopRecord(currentDevice);
                // Duration = (getRecordStopTime() − getRecordStartTime()) / 1000.
                bleManager.setRecordStopTime(System.currentTimeMillis());
            } else {
                Log.e("DTingChannel", "设备未连接，无法停止录音");
            }
            RecordPaths.NoiseCancelFilter noiseCancelFilter = RecordPaths.noiseFilter;
            NvEasyBleDevice currentDevice2 = bleManager.getCurrentDevice();
            if (noiseCancelFilter.accepts(currentDevice2 != null ? Integer.valueOf(currentDevice2.getDeviceType()) : null)) {
                Log.d("DTingChannel", "结束降噪处理");
                NoiseCancellation.processEnd();
            }
            OggOpusWriter realtimeWriter = bleManager.getRealtimeWriter();
            if (realtimeWriter != null) {
                realtimeWriter.finish();
                bleManager.setRealtimeWriter(null);
                Log.d("DTingChannel", "录音文件已保存 - ogg路径: " + bleManager.getRealtimeFilePath() + " realtimeRecordingFileSN: " + bleManager.getFileIndex() + " realtimeRecordingFileName: " + bleManager.getFileName());
                if (bleManager.getRealtimeFilePath() != null) {
                    // Example: start 10000 ms and stop 75500 ms give 65 s, because integer
                    // division drops the half second.
                    long duration = (bleManager.getRecordStopTime() - bleManager.getRecordStartTime()) / 1000;
                    Log.d("DTingChannel", "停止录音 时长: " + duration + " s");
                    int retryCount = bleManager.getRetryCount();
                    bleManager.getEventHandler().notifyConvertDone(bleManager.getRealtimeFilePath(), (int) duration, retryCount, bleManager.getAudioUtils().formatTime(bleManager.getRecordStartTime()), true, bleManager.getFileName(), bleManager.getFileIndex(), bleManager.getDeviceId());
                    // Captured before the reset further down, so the posted delete still targets
                    // this recording's SN and name.
                    final int fileIndex = bleManager.getFileIndex();
                    final String fileName = bleManager.getFileName();
                    // An empty name means no device file is known, and then no delete is posted.
                    if (fileName.length() > 0) {
                        Log.d("DTingChannel", "停止录音 删除实时语音文件 realtimeFileSN: " + fileIndex + " realtimeFileName: " + fileName);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                // The device is read again when the post runs, not when it is
                                // queued.
                                bleManager.getSdk().deleteRecordFile(bleManager.getCurrentDevice(), fileIndex, fileName);
                            }
                        });
                    }
                }
            } else {
                Log.e("DTingChannel", "这个时候就应该拉取最后的一条录音记录");
                NvEasyBleDevice currentDevice3 = bleManager.getCurrentDevice();
                if (currentDevice3 != null) {
                    bleManager.getSdk().queryLastRecord(currentDevice3);
                }
            }
            // Reset so that the next recording starts with no device file attached.
            bleManager.setFileIndex(0);
            bleManager.setFileName("");
            @SuppressWarnings("unchecked")
            Pair<String, String>[] pairArr = new Pair[3];
            // Both keys name the realtime Ogg file. fileName is the bare realtime name.
            pairArr[0] = TuplesKt.to("pcmPath", bleManager.getRealtimeFilePath());
            pairArr[1] = TuplesKt.to("mp3Path", bleManager.getRealtimeFilePath());
            pairArr[2] = TuplesKt.to("fileName", bleManager.getRealtimeFileName());
            map = MapsKt.mapOf(pairArr);
            return map;
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.e("DTingChannel", "停止录音失败: " + (localizedMessage == null ? "未知错误" : localizedMessage));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the manager's channel setting has the same value as Constants.Channels.stereo.
     */
    public static final boolean isStereo(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        return bleManager.getChannel().value == Constants.Channels.stereo.value;
    }

    @NotNull
    public static final List<BleManager.PendingConvertFile> loadPendingConvertFiles(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        final List<BleManager.PendingConvertFile> arrayList = new ArrayList<>();
        try {
            File file = new File(bleManager.getAudioUtils().resolvePath(RecordChannelKt.PENDING_CONVERT_FILE));
            if (!file.exists()) {
                Log.d("DTingChannel", "本地待转换文件列表不存在，无需加载");
                return arrayList;
            }
            String text = FilesKt.readText(file, Charsets.UTF_8);
            if (StringsKt.isBlank(text)) {
                Log.d("DTingChannel", "本地待转换文件列表为空");
                return arrayList;
            }
            JSONArray jSONArray = new JSONArray(text);
            int length = jSONArray.length();
            int i = 0;
            while (i < length) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                // getString and getInt throw when a key is missing, which ends the loop through
                // the catch.
                String string = jSONObject.getString("opusFilePath");
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                int i2 = jSONObject.getInt("currentPacket");
                int i3 = jSONObject.getInt("totalPackets");
                int i4 = jSONObject.getInt("fileDuration");
                int i5 = jSONObject.getInt("scene");
                String string2 = jSONObject.getString("recordStartTime");
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                int i6 = jSONObject.getInt("fileIndex");
                String string3 = jSONObject.getString("fileName");
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                // deviceId is optional, so snapshots written without it still load with "".
                String optString = jSONObject.optString("deviceId", "");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                BleManager.PendingConvertFile pendingConvertFile = new BleManager.PendingConvertFile(string, i2, i3, i4, i5, string2, i6, string3, optString);
                arrayList.add(pendingConvertFile);
                Log.d("DTingChannel", "从本地加载待转换文件 " + pendingConvertFile.getOpusFilePathText() + " ");
                i++;
            }
            Log.d("DTingChannel", "从本地加载待转换文件列表成功，共 " + arrayList.size() + " 个文件");
        } catch (Exception e) {
            Log.e("DTingChannel", "加载待转换文件列表失败: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return arrayList;
    }

    // force reloads from disk. Otherwise this runs only while the pending deletes are not yet
    // loaded.
    public static final void loadPendingDeletes(@NotNull final BleManager bleManager, boolean force) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");

        // Double-checked: the flag is read before taking the lock and again inside it, so
        // concurrent non-forced callers parse the file only once. A forced call always reloads and
        // replaces the map.
        if (force || !bleManager.getPendingDeletesLoaded().get()) {
            Lock transferLock = bleManager.getTransferLock();
            transferLock.lock();
            try {
                if (!force && bleManager.getPendingDeletesLoaded().get()) {
                    return;
                }
                // getPendingDeleteFile also creates the parent directories.
                File pendingDeleteFile = RecordChannelKt.getPendingDeleteFile(bleManager);
                // No file means nothing is queued, and the flag is still set so later readers do
                // not try again.
                if (!pendingDeleteFile.exists()) {
                    bleManager.getPendingDeletes().clear();
                    bleManager.getPendingDeletesLoaded().set(true);
                    return;
                }

                try {
                    String text = FilesKt.readText(pendingDeleteFile, Charsets.UTF_8);
                    if (StringsKt.isBlank(text)) {
                        bleManager.getPendingDeletes().clear();
                        bleManager.getPendingDeletesLoaded().set(true);
                        return;
                    }

                    // Nested form: {"dev": {"12": {"a.opus": 5000}}} loads as dev → 12 → a.opus →
                    // 5000.
                    JSONObject jSONObject = new JSONObject(text);
                    Map<String, Map<Integer, Map<String, Long>>> loaded = new LinkedHashMap<>();
                    Iterator<String> keys = jSONObject.keys();
                    while (keys.hasNext()) {
                        String deviceUUID = keys.next();
                        JSONObject optJSONObject = jSONObject.optJSONObject(deviceUUID);
                        if (optJSONObject != null) {
                            Iterator<String> keys2 = optJSONObject.keys();
                            Map<Integer, Map<String, Long>> linkedHashMap = new LinkedHashMap<>();
                            while (keys2.hasNext()) {
                                String key = keys2.next();
                                Intrinsics.checkNotNull(key);
                                // SN keys that are not integers are skipped along with everything
                                // under them.
                                Integer intOrNull = StringsKt.toIntOrNull(key);
                                if (intOrNull != null) {
                                    JSONObject optJSONObject2 = optJSONObject.optJSONObject(key);
                                    if (optJSONObject2 != null) {
                                        Map<String, Long> linkedHashMap2 = new LinkedHashMap<>();
                                        Iterator<String> keys3 = optJSONObject2.keys();
                                        while (keys3.hasNext()) {
                                            String nameKey = keys3.next();
                                            // optLong gives 0 for a value that is not a number.
                                            // Such an entry has age now − 0, which is at least
                                            // WEEK_MILLIS, so it is dropped after its next send.
                                            linkedHashMap2.put(nameKey, Long.valueOf(optJSONObject2.optLong(nameKey)));
                                        }
                                        // Empty levels are not kept, so each SN that is present
                                        // has at least one name.
                                        if (!linkedHashMap2.isEmpty()) {
                                            linkedHashMap.put(intOrNull, linkedHashMap2);
                                        }
                                    } else {
                                        // Older format: a plain file name per SN, stamped with the load time
                                        String optString = optJSONObject.optString(key);
                                        Intrinsics.checkNotNull(optString);
                                        // Each forced reload stamps the current time, so an
                                        // old-style entry's age counts from the latest load until
                                        // a save rewrites it in the nested form.
                                        if (optString.length() > 0) {
                                            Map<String, Long> linkedHashMap3 = linkedHashMap.get(intOrNull);
                                            if (linkedHashMap3 == null) {
                                                linkedHashMap3 = new LinkedHashMap<>();
                                                linkedHashMap.put(intOrNull, linkedHashMap3);
                                            }
                                            linkedHashMap3.put(optString, Long.valueOf(System.currentTimeMillis()));
                                        }
                                    }
                                }
                            }
                            if (!linkedHashMap.isEmpty()) {
                                loaded.put(deviceUUID, linkedHashMap);
                            }
                        }
                    }

                    // The live map is replaced only after the whole file has parsed, so readers
                    // never see a half-loaded queue.
                    bleManager.getPendingDeletes().clear();
                    bleManager.getPendingDeletes().putAll(loaded);
                    bleManager.getPendingDeletesLoaded().set(true);
                } catch (Exception e) {
                    // On unreadable JSON the queue becomes empty but is marked loaded. The file
                    // stays on disk until the next save replaces or deletes it.
                    bleManager.getPendingDeletes().clear();
                    bleManager.getPendingDeletesLoaded().set(true);
                    Log.e("DTingChannel", "加载待删除文件失败: " + e.getLocalizedMessage());
                }
            } finally {
                transferLock.unlock();
            }
        }
    }

    /**
     * Sends every queued delete for one device in a single loop on the caller's thread. It first
     * reloads from disk, and it acts only when the manager's current device has that MAC and the
     * SDK reports it connected. schedulePendingDeletes is the posted, one-item-per-run form of the
     * same work.
     */
    public static final void processPendingDeletes(@NotNull BleManager bleManager, @NotNull final String deviceUUID) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceUUID, "deviceUUID");
        RecordChannelKt.loadPendingDeletes(bleManager, true);
        // This is a copy, so removePendingDelete can change the live map while this loop walks the
        // copy.
        Map<Integer, Map<String, Long>> pendingDeletesForDevice = RecordChannelKt.getPendingDeletesForDevice(bleManager, deviceUUID);

        if (!pendingDeletesForDevice.isEmpty()) {
            NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
            if (currentDevice == null || !Intrinsics.areEqual(currentDevice.getMac(), deviceUUID) || !bleManager.getSdk().isConnected(currentDevice)) {
                return;
            }
            // One time is used for every entry. An entry queued at least seven days before it is
            // sent is dropped after the send; younger entries stay for later passes.
            long currentTimeMillis = System.currentTimeMillis();
            for (Map.Entry<Integer, Map<String, Long>> obj : pendingDeletesForDevice.entrySet()) {
                int intValue = ((Number) obj.getKey()).intValue();
                for (Map.Entry<String, Long> obj2 : obj.getValue().entrySet()) {
                    final String fileName = obj2.getKey();
                    long longValue = ((Number) obj2.getValue()).longValue();
                    // A failing send for one file is logged, and the loop goes on with the next
                    // file.
                    try {
                        bleManager.getSdk().deleteRecordFile(currentDevice, intValue, fileName);
                        long j = currentTimeMillis - longValue;
                        if (j >= WEEK_MILLIS) {
                            RecordChannelKt.removePendingDelete(bleManager, deviceUUID, intValue, fileName);
                            Log.d("DTingChannel", "📁 [待删除文件] 入队已超 7 天，已通知删除并从本地队列移除 SN:" + intValue + " 名称:" + fileName + " mac=" + currentDevice.getMac());
                        } else {
                            Log.d("DTingChannel", "📁 [待删除文件] 已通知设备删除 SN:" + intValue + " 名称:" + fileName + " mac=" + currentDevice.getMac());
                        }
                    } catch (Exception e) {
                        Log.e("DTingChannel", "📁 [待删除文件] 通知删除失败 SN:" + intValue + ", 错误:" + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Posts to the main handler the work of rebuilding the delete queue for one device. Each run
     * reloads from disk and checks that the device is current and connected. It then cancels any
     * earlier queue and flattens the device's entries into (SN, name, enqueue time) triples.
     * Finally it bumps the generation and posts a DeleteQueueTask. Example: {3: {a: t1, b: t2}, 7:
     * {c: t3}} becomes [(3, a, t1), (3, b, t2), (7, c, t3)].
     */
    public static final void schedulePendingDeletes(@NotNull BleManager bleManager, @NotNull final String deviceUUID) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceUUID, "deviceUUID");
        bleManager.getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                RecordChannelKt.loadPendingDeletes(bleManager, true);
                Map<Integer, Map<String, Long>> pendingDeletesForDevice = RecordChannelKt.getPendingDeletesForDevice(bleManager, deviceUUID);
                if (!pendingDeletesForDevice.isEmpty()) {
                    NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
                    if (currentDevice == null || !Intrinsics.areEqual(currentDevice.getMac(), deviceUUID) || !bleManager.getSdk().isConnected(currentDevice)) {
                        return;
                    }
                    // removeCallbacks drops a task that is posted and waiting. A task already
                    // running is stopped by the generation bump below.
                    Runnable pendingTask = bleManager.getPendingTask();
                    if (pendingTask != null) {
                        bleManager.getMainHandler().removeCallbacks(pendingTask);
                    }
                    bleManager.setPendingTask(null);
                    ArrayList<Triple<Integer, String, Long>> arrayList = new ArrayList<>();
                    for (Map.Entry<Integer, Map<String, Long>> obj : pendingDeletesForDevice.entrySet()) {
                        int intValue = ((Number) obj.getKey()).intValue();
                        for (Map.Entry<String, Long> obj2 : obj.getValue().entrySet()) {
                            arrayList.add(new Triple<>(Integer.valueOf(intValue), obj2.getKey(), Long.valueOf(((Number) obj2.getValue()).longValue())));
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        // The new generation is taken before the task is built, so any older task
                        // sees a different value on its next check.
                        final long incrementAndGet = bleManager.getDeleteQueueGeneration().incrementAndGet();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The index starts at 0, the first triple.
                        final Ref.IntRef intRef = new Ref.IntRef();
                        DeleteQueueTask runnable = new DeleteQueueTask(incrementAndGet, bleManager, intRef, arrayList, deviceUUID, currentTimeMillis);

                        bleManager.setPendingTask(runnable);
                        bleManager.getMainHandler().post(runnable);
                    }
                }
            }
        });
    }

    /**
     * Decodes one downloaded Opus file to PCM. It reads fixed frames (40 bytes when the session is
     * wideband, 80 otherwise), decodes each at the session's sample rate and hands the PCM to
     * audioUtils. Progress is posted from the batch-wide sentBytes/pendingBytes counters. At end
     * of file it builds the output paths and posts notifyConvertDone with the mp3 path. Noise
     * cancellation starts before the read loop and always ends in the finally block. A missing or
     * empty file returns before the session is touched.
     */
    public static final void convertOpusFile(@NotNull BleManager bleManager, @NotNull String opusFilePath, int currentPacket, int totalPackets, int fileDuration, int scene, @NotNull String recordStartTime, int fileIndex, @NotNull String fileName, @NotNull String deviceId) {
        boolean z;
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(opusFilePath, "opusFilePath");
        Intrinsics.checkNotNullParameter(recordStartTime, "recordStartTime");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");

        try {
            z = StringsKt.startsWith(opusFilePath, "meeting_", false);
            File file = new File(opusFilePath);
            if (!file.exists() || file.length() <= 0) {
                Log.e("DTingChannel", "文件不存在或为空 " + opusFilePath);
                return;
            }

            long length = file.length();
            // The converting flag is set here and is not cleared anywhere in this method.
            bleManager.getAudioUtils().setConverting(true);
            bleManager.getAudioUtils().updateSession(recordStartTime, true, deviceId);
            int frameSize = bleManager.getAudioUtils().isWideband() ? 40 : 80;
            byte[] buffer = new byte[frameSize];
            Log.d("DTingChannel", "开始转换 recordStartTime:" + recordStartTime + " fileDuration:" + fileDuration + "秒 opus:" + frameSize + " meeting:" + z + " 文件长度:" + length + " opusFilePath:" + opusFilePath + " ");
            NoiseCancellation.processBegin();

            Path path = file.toPath();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(path));
            try {
                // lastProgress starts at −1, and −1 / 10 is 0 in Java, so 0–9% posts nothing. The
                // first post comes at 10%, then one post per new ten.
                int lastProgress = -1;

                while (true) {
                    // read returns −1 only at end of file, which is the one normal exit from the
                    // loop.
                    int read = bufferedInputStream.read(buffer);
                    if (read < 0) {
                        Log.d("DTingChannel", "转换 opusFilePath:" + opusFilePath + " 完成");
                        RecordPaths audioUtils = bleManager.getAudioUtils();
                        NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
                        Map<String, String> outputPaths = audioUtils.buildOutputPaths(RecordPaths.noiseFilter.accepts(currentDevice != null ? Integer.valueOf(currentDevice.getDeviceType()) : null), bleManager.getAudioUtils().isWideband());
                        if (outputPaths != null) {
                            final String str2 = outputPaths.get("mp3Path");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    String str3 = str2;
                                    if (str3 != null) {
                                        Log.d("DTingChannel", "mp3Path:" + str3 + " currentNumber:" + bleManager.getFileNumber());
                                        bleManager.getEventHandler().notifyConvertDone(str3, fileDuration, scene, recordStartTime, true, fileName, fileIndex, deviceId);
                                    }
                                }
                            });
                        }
                        Log.d("DTingChannel", "保存pcm和mp3文件成功 opusPath:" + opusFilePath);
                        break;
                    }

                    // Progress counts the bytes read, whether or not the frame decoded.
                    long readBytes = read;
                    try {
                        byte[] decode = Opus.decode(buffer, bleManager.getAudioUtils().getSampleRate());
                        if (decode != null && decode.length != 0) {
                            bleManager.getAudioUtils().writePcm(decode);
                        } else {
                            Log.e("DTingChannel", "Opus解码失败 opusPath:" + opusFilePath);
                        }
                        bleManager.getSentBytes().addAndGet(readBytes);

                        // Example: 30000 bytes sent of 120000 pending gives 25. With pendingBytes
                        // at 0, progress stays 0.
                        final int i = bleManager.getPendingBytes().get() > 0L ? (int) ((bleManager.getSentBytes().get() * 100.0d) / bleManager.getPendingBytes().get()) : 0;

                        // Report progress only when it crosses a 10% step
                        if (i / 10 != lastProgress / 10) {
                            try {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String str2 = "保存中... " + i + "%";
                                        try {
                                            bleManager.getEventHandler().notifyProgressText(0, str2);
                                        } catch (Exception e) {
                                            Log.e("DTingChannel", "通知转换MP3进度异常: " + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                lastProgress = i;
                            } catch (Exception e2) {
                                lastProgress = i;
                                Log.e("DTingChannel", "解码异常: " + e2.getMessage() + " opusPath:" + opusFilePath);
                            }
                        }
                    } catch (Exception e3) {
                        Log.e("DTingChannel", "解码异常: " + e3.getMessage() + " opusPath:" + opusFilePath);
                    }
                }
            } catch (Exception e4) {
                Log.e("DTingChannel", "转换文件异常: " + e4.getMessage() + " opusPath:" + opusFilePath);
                e4.printStackTrace();
            } finally {
                try {
                    NoiseCancellation.processEnd();
                } catch (Exception e5) {
                    Log.e("DTingChannel", "结束降噪处理异常: " + e5.getMessage());
                }
                try {
                    bufferedInputStream.close();
                } catch (Exception e6) {
                    Log.e("DTingChannel", "关闭输入流异常: " + e6.getMessage() + " opusPath:" + opusFilePath);
                }
            }
        } catch (Exception e10) {
            Log.e("DTingChannel", "处理opusToPcm异常: " + e10.getLocalizedMessage() + " opusPath:" + opusFilePath);
            e10.printStackTrace();
        }
    }

    // Adds the saved convert snapshot's entries that are not queued yet, then converts the queue.
    public static final int processPending(@NotNull BleManager bleManager) {
        for (BleManager.PendingConvertFile pendingConvertFile : loadPendingConvertFiles(bleManager)) {
            if (!bleManager.getConvertQueue().contains(pendingConvertFile)) {
                bleManager.getConvertQueue().add(pendingConvertFile);
            }
        }
        return processPendingConvertFiles(bleManager);
    }

    /**
     * Returns the queue size at once and converts on a new thread. The worker copies and clears
     * the queue and sums the sizes of the existing files into pendingBytes for progress. It
     * converts each entry in order, deletes the snapshot and posts notifyAllConvertDone. Entries
     * added after the copy wait for the next call.
     */
    public static final int processPendingConvertFiles(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        int size = bleManager.getConvertQueue().size();
        Log.d("DTingChannel", "processPendingConvertFiles 加载本地快照，共 " + bleManager.getConvertQueue().size() + " 个文件");
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (bleManager.getConvertQueue().isEmpty()) {
                        Log.d("DTingChannel", "待转换文件列表为空，无需处理");
                        return;
                    }
                    List<BleManager.PendingConvertFile> arrayList = new ArrayList<>();
                    arrayList.addAll(bleManager.getConvertQueue());
                    // The in-memory queue is cleared here, but the snapshot file stays until the
                    // whole batch ends. A batch cut short is therefore picked up again by
                    // processPending.
                    bleManager.getConvertQueue().clear();
                    bleManager.getSentBytes().set(0L);
                    bleManager.getPendingBytes().set(0L);
                    for (BleManager.PendingConvertFile obj : arrayList) {
                        File file = new File(obj.getOpusFilePathText());
                        if (!file.exists() || file.length() <= 0) {
                            Log.e("DTingChannel", "文件不存在或为空");
                        } else {
                            // Missing or empty files add nothing to the total, and convertOpusFile
                            // returns early for them.
                            bleManager.getPendingBytes().addAndGet(file.length());
                        }
                    }
                    Log.d("DTingChannel", "开始批量转换文件，共 " + arrayList.size() + " 个文件，总大小：" + bleManager.getPendingBytes().get());
                    int index = 0;
                    for (BleManager.PendingConvertFile pendingConvertFile : arrayList) {
                        int position = index + 1;
                        Log.d("DTingChannel", "开始转换文件 " + position + "/" + arrayList.size() + ": " + pendingConvertFile.getOpusFilePathText() + ", fileIndex: " + pendingConvertFile.getFileIndexNumber() + " fileName: " + pendingConvertFile.getFileNameText());
                        RecordChannelKt.convertOpusFile(bleManager, pendingConvertFile.getOpusFilePathText(), pendingConvertFile.getCurrentPacketIndex(), pendingConvertFile.getTotalPacketCount(), pendingConvertFile.getDurationSeconds(), pendingConvertFile.getSceneType(), pendingConvertFile.getRecordStartTimeText(), pendingConvertFile.getFileIndexNumber(), pendingConvertFile.getFileNameText(), pendingConvertFile.getDeviceIdentifier());
                        index = position;
                    }
                    Log.d("DTingChannel", "所有待转换文件已处理完成");
                    // convertOpusFile catches its own errors, so the snapshot is deleted even when
                    // some files failed.
                    RecordChannelKt.deletePendingConvertSnapshot(bleManager);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            RecordChannelKt.notifyAllConvertDone(bleManager);
                        }
                    });
                } catch (Exception e) {
                    Log.e("DTingChannel", "批量转换文件异常: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }).start();
        return size;
    }

    // Like notifyTransferComplete, but clears the file list first and reports getFileNumber() −
    // 1.
    public static final void notifyAllConvertDone(BleManager bleManager) {
        // The file list is cleared here, on the main looper, before the final state is reported.
        Log.d("DTingChannel", "通知flutter 所有任务完成处理完成 原始nvFile数量:" + bleManager.getFiles().size() + " currentNumber:" + bleManager.getFileNumber());
        bleManager.getFiles().clear();
        bleManager.getEventHandler().notifyRecordState(1, 1, bleManager.getFileNumber() - 1, 1, bleManager.getFileCount());
        RecordNotifier eventHandler = bleManager.getEventHandler();
        int fileCount = bleManager.getFileCount();
        NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
        String name = currentDevice != null ? currentDevice.getName() : null;
        if (name == null) {
            name = "";
        }
        eventHandler.notifyStop(0, true, fileCount, name);
        bleManager.clearConnection();
    }

    /**
     * Removes one queued name, then removes its SN when no names remain and its device when no SNs
     * remain. A deep snapshot is taken under the lock, and the JSON file is written after the lock
     * is released. When the device or SN is not queued, it returns without saving or logging.
     */
    public static final void removePendingDelete(@NotNull BleManager bleManager, @NotNull String deviceUUID, int sn, @NotNull String fileName) {
        Map<String, Map<Integer, Map<String, Long>>> map;

        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceUUID, "deviceUUID");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        ensurePendingDeletesLoaded(bleManager);

        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        try {
            Map<Integer, Map<String, Long>> map3 = bleManager.getPendingDeletes().get(deviceUUID);
            if (map3 == null) {
                // Returning inside try still runs the finally block, so the lock is released.
                return;
            }
            Map<String, Long> map4 = map3.get(sn);
            if (map4 == null) {
                return;
            }
            map4.remove(fileName);
            if (map4.isEmpty()) {
                map3.remove(Integer.valueOf(sn));
            }
            if (map3.isEmpty()) {
                bleManager.getPendingDeletes().remove(deviceUUID);
            }
            // The copy is taken under the lock so the file write outside it sees one consistent
            // state.
            map = RecordChannelKt.snapshotPendingDeletes(bleManager);
        } finally {
            transferLock.unlock();
        }

        if (map != null) {
            RecordChannelKt.savePendingDeleteCache(bleManager, map);
        }
        Log.d("DTingChannel", "📁 [待删除文件] 移除 - 设备:" + deviceUUID + " SN:" + sn + " 名称:" + fileName);
    }

    /**
     * Writes the convert queue as a JSON array with the keys loadPendingConvertFiles reads. An
     * empty list deletes the snapshot instead. Errors are logged and the previous file is kept.
     * handleFileStream calls it with the whole queue after every finished file.
     */
    public static final void savePendingConvertList(BleManager bleManager, List<BleManager.PendingConvertFile> list) {
        try {
            if (list.isEmpty()) {
                deletePendingConvertSnapshot(bleManager);
                return;
            }

            File file = new File(bleManager.getAudioUtils().resolvePath(PENDING_CONVERT_FILE));
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }

            JSONArray jSONArray = new JSONArray();
            for (BleManager.PendingConvertFile pendingConvertFile : list) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("opusFilePath", pendingConvertFile.getOpusFilePathText());
                jSONObject.put("currentPacket", pendingConvertFile.getCurrentPacketIndex());
                jSONObject.put("totalPackets", pendingConvertFile.getTotalPacketCount());
                jSONObject.put("fileDuration", pendingConvertFile.getDurationSeconds());
                jSONObject.put("scene", pendingConvertFile.getSceneType());
                jSONObject.put("recordStartTime", pendingConvertFile.getRecordStartTimeText());
                jSONObject.put("fileIndex", pendingConvertFile.getFileIndexNumber());
                jSONObject.put("fileName", pendingConvertFile.getFileNameText());
                jSONObject.put("deviceId", pendingConvertFile.getDeviceIdentifier());
                jSONArray.put(jSONObject);
            }

            String jSONArray2 = jSONArray.toString();
            Intrinsics.checkNotNullExpressionValue(jSONArray2, "toString(...)");
            FilesKt.writeText(file, jSONArray2, Charsets.UTF_8);
            Log.d("DTingChannel", "保存待转换文件列表 snapshot: " + file.getAbsolutePath() + "，共 " + list.size() + " 个文件");
        } catch (Exception e) {
            Log.e("DTingChannel", "保存待转换文件列表失败: " + e.getLocalizedMessage());
        }
    }

    /**
     * Writes the delete queue as nested JSON indented by 2. An empty map deletes the file instead,
     * so an empty queue leaves no file behind. Errors are logged and swallowed.
     */
    public static final void savePendingDeleteCache(BleManager bleManager, Map<String, ? extends Map<Integer, Map<String, Long>>> map) {
        try {
            File pendingDeleteFile = RecordChannelKt.getPendingDeleteFile(bleManager);
            if (true ^ map.isEmpty()) {
                JSONObject jSONObject = new JSONObject();
                for (Map.Entry<String, ? extends Map<Integer, Map<String, Long>>> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Map<Integer, Map<String, Long>> map2 = entry.getValue();
                    JSONObject jSONObject2 = new JSONObject();
                    for (Map.Entry<Integer, Map<String, Long>> entry2 : map2.entrySet()) {
                        int intValue = ((Number) entry2.getKey()).intValue();
                        Map<String, Long> value = entry2.getValue();
                        JSONObject jSONObject3 = new JSONObject();
                        for (Map.Entry<String, Long> entry3 : value.entrySet()) {
                            jSONObject3.put(entry3.getKey(), ((Number) entry3.getValue()).longValue());
                        }
                        // JSON keys are strings, so each SN is written as text; loadPendingDeletes
                        // parses it back with toIntOrNull.
                        jSONObject2.put(String.valueOf(intValue), jSONObject3);
                    }
                    jSONObject.put(key, jSONObject2);
                }
                String jSONObject4 = jSONObject.toString(2);
                Intrinsics.checkNotNullExpressionValue(jSONObject4, "toString(...)");
                FilesKt.writeText(pendingDeleteFile, jSONObject4, Charsets.UTF_8);
                Log.d("DTingChannel", "📁 [待删除文件] 保存缓存成功 - 路径:" + pendingDeleteFile.getAbsolutePath() + "，设备数:" + map.size());
            } else if (pendingDeleteFile.exists() && pendingDeleteFile.delete()) {
                Log.d("DTingChannel", "📁 [待删除文件] 删除缓存文件:" + pendingDeleteFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("DTingChannel", "📁 [待删除文件] 保存缓存失败: " + e.getLocalizedMessage());
        }
    }

    /**
     * Deep-copies the queue down to the name maps, so later changes to the live map do not reach
     * the copy. Every caller here holds the transfer lock while calling it.
     */
    public static final Map<String, Map<Integer, Map<String, Long>>> snapshotPendingDeletes(BleManager bleManager) {
        Map<String, Map<Integer, Map<String, Long>>> linkedHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Integer, Map<String, Long>>> entry : bleManager.getPendingDeletes().entrySet()) {
            String key = entry.getKey();
            Map<Integer, Map<String, Long>> value = entry.getValue();
            Map<Integer, Map<String, Long>> linkedHashMap2 = new LinkedHashMap<>();
            for (Map.Entry<Integer, Map<String, Long>> entry2 : value.entrySet()) {
                int intValue = ((Number) entry2.getKey()).intValue();
                linkedHashMap2.put(intValue, MapsKt.toMutableMap(entry2.getValue()));
            }
            linkedHashMap.put(key, linkedHashMap2);
        }
        return linkedHashMap;
    }

    /**
     * Queues one device file for deletion. It first forces a reload, so the entry is merged into
     * what is on disk rather than into a stale map. It adds the entry under the lock and then
     * saves a snapshot.
     */
    public static final void addPendingDelete(@NotNull BleManager bleManager, @NotNull String deviceId, int sn, @NotNull String fileName) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(fileName, "fileName");

        RecordChannelKt.loadPendingDeletes(bleManager, true);

        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        Map<String, Map<Integer, Map<String, Long>>> snapshot;
        try {
            Map<String, Map<Integer, Map<String, Long>>> pendingDeletes = bleManager.getPendingDeletes();
            Map<Integer, Map<String, Long>> deviceDeletes = pendingDeletes.get(deviceId);
            if (deviceDeletes == null) {
                deviceDeletes = new LinkedHashMap<>();
                pendingDeletes.put(deviceId, deviceDeletes);
            }
            Map<String, Long> names = deviceDeletes.get(sn);
            if (names == null) {
                names = new LinkedHashMap<>();
                deviceDeletes.put(sn, names);
            }
            // Adding the same device, SN and name again replaces the time, which restarts that
            // entry's age.
            names.put(fileName, System.currentTimeMillis());
            snapshot = snapshotPendingDeletes(bleManager);
        } finally {
            transferLock.unlock();
        }
        savePendingDeleteCache(bleManager, snapshot);
        Log.d("DTingChannel", "📁 [待删除文件] 添加 - 设备:" + deviceId + " SN:" + sn + " 名称:" + fileName);
    }

    /**
     * Schedules the delete queue for the current device's MAC. Nothing happens when there is no
     * device or the manager is paused.
     */
    public static final void scheduleDeleteForDevice(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        BleDevice currentDevice = bleManager.getCurrentDevice();
        if (currentDevice != null && !bleManager.isPaused()) {
            String mac = currentDevice.getMac();
            Intrinsics.checkNotNullExpressionValue(mac, "getMac(...)");
            RecordChannelKt.schedulePendingDeletes(bleManager, mac);
        }
    }

    /**
     * Finishes any live writer and deletes the local realtime file. The stored path and name are
     * left as they are, and errors are logged and swallowed.
     */
    public static final void cleanRealtimeData(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        try {
            OggOpusWriter realtimeWriter = bleManager.getRealtimeWriter();
            if (realtimeWriter != null) {
                realtimeWriter.finish();
                bleManager.setRealtimeWriter(null);
            }
            Log.d("DTingChannel", "cleanRealtimeData " + bleManager.getRealtimeFilePath());
            // Deletes the local realtime file. A blank path is skipped.
            String realtimeFilePath = bleManager.getRealtimeFilePath();
            if (realtimeFilePath != null && !StringsKt.isBlank(realtimeFilePath)) {
                new File(realtimeFilePath).delete();
            }
        } catch (Exception e) {
            String localizedMessage = e.getLocalizedMessage();
            Log.e("DTingChannel", "cleanRealtimeData 识别: " + (localizedMessage == null ? "未知错误" : localizedMessage));
            e.printStackTrace();
        }
    }

    /**
     * Empties the queue for every device. Saving the empty map deletes the JSON file.
     */
    public static final void clearAllPendingDeletes(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        RecordChannelKt.ensurePendingDeletesLoaded(bleManager);

        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        try {
            bleManager.getPendingDeletes().clear();
        } finally {
            transferLock.unlock();
        }

        RecordChannelKt.savePendingDeleteCache(bleManager, MapsKt.emptyMap());
        Log.d("DTingChannel", "📁 [待删除文件] 清空所有设备");
    }

    /**
     * Deletes the convert-queue snapshot if present. A failed delete is silent, and an exception
     * is logged.
     */
    public static final void deletePendingConvertSnapshot(BleManager bleManager) {
        try {
            File file = new File(bleManager.getAudioUtils().resolvePath(PENDING_CONVERT_FILE));
            if (file.exists() && file.delete()) {
                Log.d("DTingChannel", "已删除待转换文件列表 snapshot: " + file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e("DTingChannel", "删除待转换文件列表 snapshot 失败: " + e.getLocalizedMessage());
        }
    }

    /**
     * Drops one device's entries. When it was the last device, the snapshot is empty and the save
     * deletes the file.
     */
    public static final void clearDevicePendingDeletes(@NotNull BleManager bleManager, @NotNull String deviceUUID) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceUUID, "deviceUUID");
        RecordChannelKt.ensurePendingDeletesLoaded(bleManager);
        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        Map<String, Map<Integer, Map<String, Long>>> map;
        try {
            bleManager.getPendingDeletes().remove(deviceUUID);
            map = RecordChannelKt.snapshotPendingDeletes(bleManager);
        } finally {
            transferLock.unlock();
        }
        RecordChannelKt.savePendingDeleteCache(bleManager, map);
        Log.d("DTingChannel", "📁 [待删除文件] 清空设备:" + deviceUUID);
    }

    /**
     * Logs the request together with the current device's MAC, then queues it through
     * addPendingDelete, which reloads from disk before adding.
     */
    public static final void markPendingDelete(@NotNull BleManager bleManager, @NotNull String deviceId, int sn, @NotNull String fileName) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        RecordChannelKt.ensurePendingDeletesLoaded(bleManager);
        BleDevice currentDevice = bleManager.getCurrentDevice();
        Log.d("DTingChannel", "📁 [待删除文件] 待删除设备文件 文件设备:" + deviceId + " SN:" + sn + " fileName:" + fileName + " 当前设备:" + (currentDevice != null ? currentDevice.getMac() : null));
        addPendingDelete(bleManager, deviceId, sn, fileName);
    }

    // The first caller loads without forcing.
    public static final void ensurePendingDeletesLoaded(BleManager bleManager) {
        if (!bleManager.getPendingDeletesLoaded().get()) {
            RecordChannelKt.loadPendingDeletes(bleManager, false);
        }
    }

    @NotNull
    public static final String formatRecordTime(@NotNull BleManager bleManager, long time) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(new Date(time));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    @NotNull
    public static final Map<String, Map<Integer, Map<String, Long>>> copyPendingDeletes(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        RecordChannelKt.ensurePendingDeletesLoaded(bleManager);
        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        try {
            Map<String, Map<Integer, Map<String, Long>>> pendingDeletes = bleManager.getPendingDeletes();
            Map<String, Map<Integer, Map<String, Long>>> linkedHashMap = new LinkedHashMap<>(MapsKt.mapCapacity(pendingDeletes.size()));
            for (Map.Entry<String, Map<Integer, Map<String, Long>>> entry : pendingDeletes.entrySet()) {
                String key = entry.getKey();
                Map<Integer, Map<String, Long>> map = entry.getValue();
                Map<Integer, Map<String, Long>> linkedHashMap2 = new LinkedHashMap<>(MapsKt.mapCapacity(map.size()));
                for (Map.Entry<Integer, Map<String, Long>> entry2 : map.entrySet()) {
                    linkedHashMap2.put(entry2.getKey(), MapsKt.toMap(entry2.getValue()));
                }
                linkedHashMap.put(key, linkedHashMap2);
            }
            return linkedHashMap;
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Returns the current device's type when there is a device, otherwise the type stored on the
     * manager.
     */
    public static final int getDeviceTypeOrDefault(@NotNull BleManager bleManager) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        if (bleManager.getCurrentDevice() != null) {
            NvEasyBleDevice currentDevice = bleManager.getCurrentDevice();
            if (currentDevice != null) {
                return currentDevice.getDeviceType();
            }
            return bleManager.getDeviceType();
        }
        return bleManager.getDeviceType();
    }

    /**
     * Resolves the delete-queue file and creates its parent directories on every call.
     */
    public static final File getPendingDeleteFile(BleManager bleManager) {
        File file = new File(bleManager.getAudioUtils().resolvePath(RecordChannelKt.PENDING_DELETE_FILE));
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        return file;
    }

    @NotNull
    public static final Map<Integer, Map<String, Long>> getPendingDeletesForDevice(@NotNull BleManager bleManager, @NotNull String deviceUUID) {
        Map<Integer, Map<String, Long>> map;
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        Intrinsics.checkNotNullParameter(deviceUUID, "deviceUUID");
        RecordChannelKt.ensurePendingDeletesLoaded(bleManager);

        Lock transferLock = bleManager.getTransferLock();
        transferLock.lock();
        try {
            Map<Integer, Map<String, Long>> map2 = bleManager.getPendingDeletes().get(deviceUUID);
            if (map2 != null) {
                Map<Integer, Map<String, Long>> linkedHashMap = new LinkedHashMap<>(MapsKt.mapCapacity(map2.size()));
                for (Map.Entry<Integer, Map<String, Long>> entry : map2.entrySet()) {
                    linkedHashMap.put(entry.getKey(), MapsKt.toMap(entry.getValue()));
                }
                map = linkedHashMap;
            } else {
                map = MapsKt.emptyMap();
            }
            return map;
        } finally {
            transferLock.unlock();
        }
    }

    /**
     * Starts a full download run. It resets the file number and retry count to 0 and clears the
     * download list before handing over. Without a device it only logs.
     */
    public static final void startDownload(@NotNull BleManager bleManager, boolean z) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        if (bleManager.getCurrentDevice() == null) {
            Log.e("DTingChannel", "下载失败：设备未连接");
            return;
        }
        bleManager.setFileNumber(0);
        bleManager.getDownloadList().clear();
        bleManager.setRetryCount(0);
        DownloadManager2.beginDownload(bleManager, z);
    }

    /**
     * Starts a download of the single file with SN i. It resets the session with an empty start
     * time and clears the download and convert queues. beginFileDownload is expected to fill the
     * download list; an empty list afterwards means the SN is not in the files, and the available
     * files are logged.
     */
    public static final void startFileDownload(@NotNull BleManager bleManager, int i, boolean z) {
        Intrinsics.checkNotNullParameter(bleManager, "<this>");
        if (bleManager.getCurrentDevice() == null) {
            Log.e("DTingChannel", "下载失败：设备未连接");
            return;
        }
        bleManager.getAudioUtils().updateSession("", false, bleManager.getDeviceId());
        bleManager.getDownloadList().clear();
        bleManager.getConvertQueue().clear();
        DownloadManager2.beginFileDownload(bleManager, i, z);
        if (bleManager.getDownloadList().isEmpty()) {
            Log.e("DTingChannel", "下载失败：未找到 SN 为 " + i + " 的文件，nvEasyFiles大小= " + bleManager.getFiles().size());
            Iterator<NvEasyFile> it = bleManager.getFiles().iterator();
            while (it.hasNext()) {
                NvEasyFile next = it.next();
                Log.e("DTingChannel", "可用文件 - SN: " + next.sn + ", 名称: " + next.name);
            }
            return;
        }
        Log.d("DTingChannel", "准备下载文件 - SN: " + i + ", mDownloadFiles大小: " + bleManager.getDownloadList().size() + ", isWifi: " + z);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final void sendFileList(BleManager bleManager, List<? extends NvEasyFile> list) {
        List<Integer> emptyList;
        Iterable<? extends NvEasyFile> iterable = list;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator<? extends NvEasyFile> it = iterable.iterator();
        while (it.hasNext()) {
            NvEasyFile nvEasyFile = it.next();
            Pair[] pairArr = new Pair[7];
            pairArr[0] = TuplesKt.to("sn", nvEasyFile.sn);
            pairArr[1] = TuplesKt.to("name", nvEasyFile.name);
            pairArr[2] = TuplesKt.to("size", nvEasyFile.size);
            pairArr[3] = TuplesKt.to("scene", nvEasyFile.scene);
            pairArr[4] = TuplesKt.to("startTimestamp", nvEasyFile.startTime);
            pairArr[5] = TuplesKt.to("endTimestamp", nvEasyFile.endTime);
            int[] recordMarks = nvEasyFile.recordMarks;
            if (recordMarks == null || (emptyList = ArraysKt.toList(recordMarks)) == null) {
                emptyList = CollectionsKt.emptyList();
            }
            pairArr[6] = TuplesKt.to("recordMarks", emptyList);
            arrayList.add(MapsKt.mapOf(pairArr));
        }
        Log.d("DTingChannel", "handleNormalGetFileList 收到文件列表 - 共 " + list.size() + " 个文件");
        for (NvEasyFile nvEasyFile2 : list) {
            Log.d("DTingChannel", "handleNormalGetFileList 文件信息 - 名称: " + nvEasyFile2.name + ", SN: " + nvEasyFile2.sn + ", 大小: " + nvEasyFile2.size + ", 开始时间: " + nvEasyFile2.startTime + ", 结束时间: " + nvEasyFile2.endTime);
        }
        bleManager.getEventHandler().sendFileList(arrayList);
    }

    /**
     * Handles one packet of a file download; packets are numbered from 1 and the last has
     * packetIndex equal to totalPackets. Packet 1 opens the raw output (appending to a resumed
     * file or creating a new one) and an Ogg writer. Each packet updates the speed and progress,
     * appends raw bytes to the file and 80-byte frames to the Ogg copy. The last packet closes
     * both, queues the file for conversion, saves the snapshot and reports. Otherwise, in resume
     * mode, it advances the offset and asks for the next chunk.
     */
    public static final void handleFileStream(@NotNull BleManager bleManager, int packetIndex, int fileIndex, int totalPackets, @NotNull byte[] bArr) {
        try {
            Intrinsics.checkNotNullParameter(bleManager, "<this>");
            Intrinsics.checkNotNullParameter(bArr, "packetData");

            try {
                int length = bArr.length;
                if (packetIndex == 1) {
                    Log.d("DTingChannel", "handleOnFileStream 开始下载 file:" + fileIndex + " totalPackets:" + totalPackets + " currentNumber:" + bleManager.getFileNumber());
                }

                if (packetIndex == 1) {
                    // Speed counters restart with each file's first packet.
                    speedStartTime = System.currentTimeMillis();
                    totalReceivedBytes = 0L;
                }

                totalReceivedBytes += (long) length;
                // Example: 40960 bytes after 2.0 s gives 20 KB/s. When no time has passed yet, no
                // speed is recorded.
                double currentTimeMillis = (System.currentTimeMillis() - speedStartTime) / 1000.0;
                if (currentTimeMillis > 0.0d) {
                    // Transfer speed in KB/s
                    double d = (totalReceivedBytes / currentTimeMillis) / 1024.0;
                    Map<Integer, Double> map = speedByFileIndex;
                    Integer valueOf = fileIndex;
                    Double valueOf2 = d;
                    map.put(valueOf, valueOf2);
                    bleManager.getEventHandler().notifySpeed((int) d);
                }

                if (packetIndex == 1) {
                    String str2;
                    if (!bleManager.getFiles().isEmpty()) {
                        Iterator<NvEasyFile> it = bleManager.getFiles().iterator();
                        NvEasyFile next = null;
                        while (it.hasNext()) {
                            NvEasyFile candidate = it.next();
                            if (candidate.sn == fileIndex) {
                                next = candidate;
                                break;
                            }
                        }
                        NvEasyFile nvEasyFile = next;
                        if (nvEasyFile != null) {
                            Log.d("DTingChannel", "=====文件信息 - 名称: " + nvEasyFile.name + ", SN: " + nvEasyFile.sn + ", 录音时长: " + (nvEasyFile.endTime - nvEasyFile.startTime));
                            // Example: scene 0, SN 12, name "A001" gives meeting_<time>_sn12_A001;
                            // any other scene uses the call_ prefix.
                            str2 = (nvEasyFile.scene == 0 ? "meeting_" : "call_") + formatRecordTime(bleManager, System.currentTimeMillis()) + "_sn" + nvEasyFile.sn + "_" + nvEasyFile.name;
                            bleManager.setLastFileName(nvEasyFile.name);
                            Log.d("断点续传", "mBPResumeName = find.name = " + nvEasyFile.name);
                        } else {
                            str2 = "";
                        }
                    } else {
                        str2 = "";
                    }
                    // A file missing from the list still gets a unique call_<time> name.
                    if (Intrinsics.areEqual(str2, "")) {
                        str2 = "call_" + formatRecordTime(bleManager, System.currentTimeMillis());
                    }
                    // Resume into the partially downloaded file when the device reports an offset
                    boolean z = false;
                    if (DownloadManager2.isResumeMode(bleManager)) {
                        Iterator<NvEasyDownloadFile> it2 = bleManager.getDownloadList().iterator();
                        Intrinsics.checkNotNullExpressionValue(it2, "iterator(...)");
                        while (it2.hasNext()) {
                            NvEasyDownloadFile next2 = it2.next();
                            Intrinsics.checkNotNullExpressionValue(next2, "next(...)");
                            NvEasyDownloadFile nvEasyDownloadFile = next2;
                            StringBuilder sb = new StringBuilder();
                            sb.append("downloadFile.getSn() = ");
                            sb.append(nvEasyDownloadFile.getSn());
                            sb.append(", fileIndex = ");
                            sb.append(fileIndex);
                            sb.append(", downloadFile.getOffset() = ");
                            sb.append(nvEasyDownloadFile.getOffset());
                            sb.append(",mBPResumeFilePath = ");
                            sb.append(bleManager.getCurrentFilePath());
                            Log.d("断点续传", sb.toString());
                            // Resuming needs a download entry with this SN, a positive offset and
                            // a remembered file path. The stream is then opened in append mode on
                            // that path, and the path becomes the save path.
                            if (nvEasyDownloadFile.getSn() == fileIndex && nvEasyDownloadFile.getOffset() > 0 && bleManager.getCurrentFilePath() != null) {
                                bleManager.setDownloadStream(new FileOutputStream(bleManager.getCurrentFilePath(), true));
                                String currentFilePath = bleManager.getCurrentFilePath();
                                Intrinsics.checkNotNull(currentFilePath);
                                bleManager.setSavePath(currentFilePath);
                                z = true;
                                break;
                            }
                        }
                    }
                    if (!z) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(str2);
                        sb2.append(".opus");
                        // A fresh file is named from the prefix built above plus .opus, under the
                        // device id's directory.
                        bleManager.setSavePath(bleManager.getAudioUtils().createFilePath(sb2.toString(), bleManager.getDeviceId()));
                        Log.d("DTingChannel", "文件保存路径: " + bleManager.getSavePath());
                        bleManager.setDownloadStream(new FileOutputStream(bleManager.getSavePath(), true));
                    }

                    try {
                        // The Ogg copy sits beside the raw file: x.opus becomes x.ogg.opus.
                        bleManager.setOggFilePath(StringsKt.replace(bleManager.getSavePath(), ".opus", ".ogg.opus", false));
                        String str3 = bleManager.getAudioUtils().toRelativePath(bleManager.getOggFilePath());
                        bleManager.setOggWriter(new OggOpusWriter(bleManager.getOggFilePath()));
                        // A resumed file's ogg copy starts again with the frames received before.
                        if (z) {
                            byte[] received = Files.readAllBytes(new File(bleManager.getSavePath()).toPath());
                            // Example: 250 bytes already saved give frames at offsets 0, 80 and
                            // 160; the last 10 bytes are not copied.
                            for (int i4 = 0; i4 + 80 <= received.length; i4 += 80) {
                                bleManager.getOggWriter().writePacket(Arrays.copyOfRange(received, i4, i4 + 80));
                            }
                        }
                        Log.d("DTingChannel", "OggOpusWriter 文件创建成功: " + bleManager.getOggFilePath() + " oggFileRelativePath:" + str3);
                    } catch (Exception e) {
                        Log.e("DTingChannel", "创建 OggOpusWriter 文件失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Progress is sent on every tenth packet and on the last. With 25 packets, that is
                // 10, 20 and 25.
                if (totalPackets != packetIndex) {
                    if (packetIndex % 10 == 0) {
                        bleManager.getEventHandler().notifyRecordState(packetIndex, totalPackets, bleManager.getFileNumber(), 0, bleManager.getFileCount());
                    }
                } else {
                    bleManager.getEventHandler().notifyRecordState(packetIndex, totalPackets, bleManager.getFileNumber(), 0, bleManager.getFileCount());
                }

                // Without an open stream, the packet is dropped, and so is the completion step
                // when it is the last packet.
                if (bleManager.getDownloadStream() != null) {
                    FileOutputStream downloadStream = bleManager.getDownloadStream();
                    if (downloadStream != null) {
                        downloadStream.write(bArr, 0, bArr.length);
                    }

                    if (bleManager.getOggWriter() != null) {
                        try {
                            // Example: a 200-byte packet gives two Ogg frames. Its last 40 bytes
                            // go only to the raw file.
                            int length2 = bArr.length / 80;
                            for (int i4 = 0; i4 < length2; i4++) {
                                int i5 = i4 * 80;
                                byte[] bArr6 = Arrays.copyOfRange(bArr, i5, i5 + 80);
                                OggOpusWriter oggWriter = bleManager.getOggWriter();
                                if (oggWriter != null) {
                                    oggWriter.writePacket(bArr6);
                                }
                            }
                        } catch (Exception e2) {
                            Log.e("DTingChannel", "写入 PCM 帧失败: " + e2.getMessage());
                            e2.printStackTrace();
                        }
                    }

                    if (totalPackets == packetIndex) {
                        Log.d("DTingChannel", "handleOnFileStream file:" + fileIndex + " 数据接收完成 totalReceivedBytes:" + totalReceivedBytes + " currentNumber:" + bleManager.getFileNumber());

                        try {
                            FileOutputStream downloadStream2 = bleManager.getDownloadStream();
                            if (downloadStream2 != null) {
                                downloadStream2.close();
                            }
                            bleManager.setDownloadStream(null);
                        } catch (Exception e3) {
                            Log.e("DTingChannel", "关闭文件流异常: " + e3.getMessage());
                        }

                        if (bleManager.getOggWriter() != null) {
                            try {
                                OggOpusWriter oggWriter = bleManager.getOggWriter();
                                if (oggWriter != null) {
                                    oggWriter.finish();
                                }
                                Log.d("DTingChannel", "OggOpusWriter 文件已关闭并保存");
                                bleManager.setOggWriter(null);
                            } catch (Exception e4) {
                                Log.e("DTingChannel", "关闭 OggOpusWriter 文件异常: " + e4.getMessage());
                                e4.printStackTrace();
                            }
                        }

                        // These refs feed onFileSaved. Their defaults (duration 0, scene 0, start
                        // now, name "") stay when the SN is not in the list.
                        final Ref.IntRef intRef = new Ref.IntRef();
                        final Ref.IntRef intRef2 = new Ref.IntRef();
                        final Ref.ObjectRef<String> objectRef = new Ref.ObjectRef<>();
                        objectRef.element = "";
                        Iterator<NvEasyFile> it3 = bleManager.getFiles().iterator();
                        NvEasyFile next3 = null;
                        while (it3.hasNext()) {
                            NvEasyFile candidate = it3.next();
                            if (candidate.sn == fileIndex) {
                                next3 = candidate;
                                break;
                            }
                        }
                        NvEasyFile nvEasyFile2 = next3;

                        final Ref.LongRef longRef = new Ref.LongRef();
                        longRef.element = System.currentTimeMillis();
                        if (nvEasyFile2 != null) {
                            long endTime = nvEasyFile2.endTime;
                            long startTime = nvEasyFile2.startTime;
                            // Example: startTime 100 and endTime 160 give duration 60 and a start
                            // of 100000 ms for formatting.
                            intRef2.element = (int) (endTime - startTime);
                            intRef.element = nvEasyFile2.scene;
                            longRef.element = startTime * 1000;
                            objectRef.element = nvEasyFile2.name;
                        }

                        // The raw .opus path is queued, not the Ogg one. The snapshot is saved
                        // straight away, so the entry survives until processPendingConvertFiles
                        // handles it.
                        bleManager.getConvertQueue().add(new BleManager.PendingConvertFile(bleManager.getSavePath(), bleManager.getFileNumber(), totalPackets, intRef2.element, intRef.element, bleManager.getAudioUtils().formatTime(longRef.element), fileIndex, objectRef.element, bleManager.getDeviceId()));
                        savePendingConvertList(bleManager, bleManager.getConvertQueue());
                        Log.d("DTingChannel", "文件保存完成,文件时长: " + intRef2.element + ", 场景: " + intRef.element + ", 开始时间: " + longRef.element + " " + bleManager.getAudioUtils().formatTime(longRef.element) + ", 已添加到待转换列表");

                        Iterator<NvEasyDownloadFile> it4 = bleManager.getDownloadList().iterator();
                        Intrinsics.checkNotNullExpressionValue(it4, "iterator(...)");
                        while (it4.hasNext()) {
                            NvEasyDownloadFile next4 = it4.next();
                            Intrinsics.checkNotNullExpressionValue(next4, "next(...)");
                            NvEasyDownloadFile nvEasyDownloadFile2 = next4;
                            if (nvEasyDownloadFile2.getSn() == fileIndex) {
                                // The loop breaks right after the remove, so the iterator is never
                                // advanced over the changed list.
                                bleManager.getDownloadList().remove(nvEasyDownloadFile2);
                                break;
                            }
                        }

                        // In resume mode the Wi-Fi transfer ends when the file just finished is
                        // the one being resumed.
                        if (DownloadManager2.isResumeMode(bleManager) && fileIndex == bleManager.getCurrentSn()) {
                            DownloadManager2.finishWifiTransfer(bleManager);
                        }

                        Log.d("DTingChannel", "handleOnFileStream file:" + fileIndex + " 传输任务完成 currentNumber:" + bleManager.getFileNumber() + " 剩余文件数:" + bleManager.getDownloadList().size() + "," + bleManager.getFiles().size() + ", 待转换文件数:" + bleManager.getConvertQueue().size());

                        // Sent now, while the ogg path is still this file's (the next file's first
                        // packet replaces it), and before notifyTransferComplete is posted.
                        RecordChannelKt.onFileSaved(bleManager, intRef2, intRef, longRef, objectRef, fileIndex);

                        // After the last file, completion is posted to the main looper. Otherwise
                        // the file number moves on for the next file.
                        if (bleManager.getDownloadList().isEmpty()) {
                            Log.d("DTingChannel", "所有文件接收完成");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    RecordChannelKt.notifyTransferComplete(bleManager);
                                }
                            });
                            return;
                        }
                        bleManager.setFileNumber(bleManager.getFileNumber() + 1);
                        return;
                    }

                    // Resume bookkeeping after each non-final packet: the offset grows by this
                    // packet's length (for example 4000 + 244 = 4244) and the save path is
                    // remembered for a later resume.
                    if (DownloadManager2.isResumeMode(bleManager)) {
                        bleManager.setCurrentSn(fileIndex);
                        bleManager.setFileOffset(bleManager.getFileOffset() + bArr.length);
                        bleManager.setCurrentFilePath(bleManager.getSavePath());
                        DownloadManager2.requestNextChunk(bleManager);
                    }
                }
            } catch (Exception e5) {
                // Errors are logged here. If closing the stream or the Ogg output throws, that
                // exception leaves this block and is rethrown by the outer catch.
                String localizedMessage = e5.getLocalizedMessage();
                Log.e("DTingChannel", "文件保存异常: " + (localizedMessage == null ? "未知错误" : localizedMessage));

                // Closes the stream and the ogg file on failure so the next packet 1 opens new ones.
                FileOutputStream downloadStream3 = bleManager.getDownloadStream();
                if (downloadStream3 != null) {
                    downloadStream3.close();
                }
                bleManager.setDownloadStream(null);
                if (bleManager.getOggWriter() != null) {
                    bleManager.getOggWriter().output.close();
                }
                bleManager.setOggWriter(null);
                e5.printStackTrace();
            }
        } catch (Throwable throwable) {
            // Any Throwable is passed on unchanged, including checked IO errors from the closes
            // above, without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original object is thrown. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
