/*
 * Static helpers over a BleManager's download state, holding no state of their own. fill rebuilds
 * the shared download list from the listed files, either all of them or one SN. The resume point
 * lives in the SharedPreferences from ConfigStore.storage(), under keys prefixed by the device
 * MAC. A connect loads it, saveResumeInfo writes it back, requestNextChunk copies the current
 * offset into the matching list entry, and finishWifiTransfer clears it in memory and on disk.
 */
package ble;

import android.content.SharedPreferences;
import android.util.Log;

import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyDownloadFile;
import com.nveasy.ble.data.NvEasyFile;

import media.opus.ConfigStore;

import java.util.List;

/**
 * Builds BleManager's download list and keeps the resume point of an interrupted Wi-Fi download
 * (SN, byte offset and local file) per device in ConfigStore.
 */
public final class DownloadManager2 {
    private static final String TAG = "DownloadManager2";
    /**
     * Preference key of the resume switch; an absent key counts as on.
     */
    public static final String RESUME_ENABLED = "download_resume_enabled";

    private DownloadManager2() {
    }

    /** On unless the RESUME_ENABLED setting turns it off. */
    public static boolean isResumeEnabled(BleManager bleManager) {
        return ConfigStore.storage().getBoolean(RESUME_ENABLED, true);
    }

    /** A Wi-Fi download with resume enabled: its progress is kept so that it can be resumed. */
    public static boolean isResumeMode(BleManager bleManager) {
        // Both must hold: with resume off, or with no Wi-Fi transfer active, no progress is kept.
        return isResumeEnabled(bleManager) && bleManager.getWifiTransferActive();
    }

    public static void saveResumeInfo(BleManager bleManager) {
        String prefix = prefix(bleManager);
        // The three values go in one edit, so they are stored together; apply() returns before the
        // write reaches disk.
        ConfigStore.storage().edit()
                .putInt(prefix + "sn", bleManager.getCurrentSn())
                .putInt(prefix + "offset", bleManager.getFileOffset())
                .putString(prefix + "path", bleManager.getCurrentFilePath())
                .apply();
    }

    /** The connected device's resume point; nothing before a device is known. */
    public static void loadResumeInfo(BleManager bleManager) {
        if (bleManager.getDeviceMac() == null) {
            return;
        }
        String prefix = prefix(bleManager);
        SharedPreferences storage = ConfigStore.storage();
        // Missing keys fall back to SN 0, offset 0 and no path, the same values finishWifiTransfer
        // sets.
        bleManager.setCurrentSn(storage.getInt(prefix + "sn", 0));
        bleManager.setFileOffset(storage.getInt(prefix + "offset", 0));
        bleManager.setCurrentFilePath(storage.getString(prefix + "path", null));
    }

    /** The resumed file is complete: its resume point is dropped. */
    public static void finishWifiTransfer(BleManager bleManager) {
        Log.d(TAG, "resumed file complete, SN " + bleManager.getCurrentSn());
        bleManager.setCurrentSn(0);
        bleManager.setFileOffset(0);
        bleManager.setCurrentFilePath(null);
        String prefix = prefix(bleManager);
        // The stored keys are removed after the fields are reset, under the prefix of the device
        // connected now.
        ConfigStore.storage().edit().remove(prefix + "sn").remove(prefix + "offset").remove(prefix + "path").apply();
    }

    /** The next request for the file being received starts where its data ends now. */
    public static void requestNextChunk(BleManager bleManager) {
        // Every entry with the current SN gets the offset; when none matches, the list is left as
        // it is.
        for (NvEasyDownloadFile file : bleManager.getDownloadList()) {
            if (file.getSn() == bleManager.getCurrentSn()) {
                file.setOffset(bleManager.getFileOffset());
            }
        }
    }

    /** The download list of every listed file, from its start. */
    public static void beginDownload(BleManager bleManager, boolean isWifi) {
        // An SN of -1 makes fill keep every file.
        fill(bleManager, bleManager.getFiles(), -1);
        Log.d(TAG, "download list of all files: " + bleManager.getDownloadList().size() + ", isWifi " + isWifi);
    }

    /** The download list of the file with that SN, empty when no listed file has it. */
    public static void beginFileDownload(BleManager bleManager, int sn, boolean isWifi) {
        fill(bleManager, bleManager.getFiles(), sn);
        Log.d(TAG, "download list of SN " + sn + ": " + bleManager.getDownloadList().size() + ", isWifi " + isWifi);
    }

    /** After a timeout with nothing left in the list: every listed file not yet received, again. */
    public static void rebuildDownloadList(BleManager bleManager, boolean isWifi) {
        fill(bleManager, bleManager.getFiles(), -1);
        for (BleManager.PendingConvertFile received : bleManager.getConvertQueue()) {
            // Files already in the convert queue were received, so they are dropped: listed SNs 1,
            // 2 and 3 with SN 2 queued leave 1 and 3, while the file count fill set stays 3.
            bleManager.getDownloadList().removeIf(file -> file.getSn() == received.getFileIndexNumber());
        }
        NvEasyBleDevice device = bleManager.getCurrentDevice();
        // Nothing is sent when there is no current device or the list is empty.
        if (device != null && !bleManager.getDownloadList().isEmpty()) {
            bleManager.getSdk().downloadFiles(device, bleManager.getDownloadList(), isWifi);
        }
    }

    public static void resetDownloadState(BleManager bleManager) {
        // The resume point is left alone; only the list and the counters start over.
        bleManager.getDownloadList().clear();
        bleManager.setFileNumber(0);
        bleManager.setFileCount(0);
        bleManager.setRetryCount(0);
    }

    /** The newly connected device's resume point, and its pending deletes sent. */
    public static void onDeviceConnected(BleManager bleManager, NvEasyBleDevice device) {
        loadResumeInfo(bleManager);
        RecordChannelKt.scheduleDeleteForDevice(bleManager);
    }

    /**
     * Each kept file becomes a new download entry with only its SN set. The file count is the
     * number kept: two listed files with SN 7 and onlySn 7 give 2, and any negative onlySn keeps
     * all of them.
     */
    private static void fill(BleManager bleManager, List<NvEasyFile> files, int onlySn) {
        bleManager.getDownloadList().clear();
        for (NvEasyFile file : files) {
            if (onlySn < 0 || file.sn == onlySn) {
                NvEasyDownloadFile item = new NvEasyDownloadFile();
                item.setSn(file.sn);
                bleManager.getDownloadList().add(item);
            }
        }
        bleManager.setFileCount(bleManager.getDownloadList().size());
    }

    private static String prefix(BleManager bleManager) {
        return "resume_" + bleManager.getDeviceMac() + "_";
    }
}
