// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
// One recorder in range: a folder under the nveasy.recorders setting (see README), with its
// settings in recorder.properties, its recordings in files/ and its realtime audio in
// realtime.opus. It also holds the state of the link to it and the values last set on it.
package com.nveasy.ble;

import android.bluetooth.BluetoothGatt;

import com.nveasy.ble.callback.NvEasyBleCallback;
import com.nveasy.ble.callback.NvEasyBleConnectCallback;
import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class StandInRecorder {
    final File dir;
    final File filesDir;
    final Properties settings = new Properties();
    final NvEasyBleDevice device;

    BluetoothGatt gatt;
    NvEasyBleConnectCallback connectCallback;
    NvEasyBleCallback callback;
    NvEasyBleFilesCallback filesCallback;
    volatile boolean stopTransfer;
    volatile boolean hotspotOpen;
    volatile boolean hotspotConnected;
    volatile Thread stream;
    int recordingSn;
    String recordingName;
    int recordingScene;
    long recordingStart;
    int marks;
    ByteArrayOutputStream recorded;

    StandInRecorder(File dir) throws IOException {
        this.dir = dir;
        this.filesDir = new File(dir, "files");
        try (InputStream in = new FileInputStream(new File(dir, "recorder.properties"))) {
            settings.load(in);
        }
        Set<Integer> abilities = new HashSet<>();
        for (String ability : get("abilities", "").split(",")) {
            if (!ability.trim().isEmpty()) {
                abilities.add(Integer.parseInt(ability.trim()));
            }
        }
        device = new NvEasyBleDevice(get("mac", ""), get("name", dir.getName()), get("idMark", "nveasy"),
                getInt("deviceType", 0), abilities);
    }

    String get(String key, String fallback) {
        return settings.getProperty(key, fallback);
    }

    int getInt(String key, int fallback) {
        return Integer.parseInt(get(key, String.valueOf(fallback)).trim());
    }

    String authSN() {
        return get("authSN", "SN" + device.getMac().replace(":", ""));
    }

    long capacityBytes() {
        return Long.parseLong(get("capacityBytes", "4294967296"));
    }

    int wifiPort() {
        return getInt("wifiPort", 8080);
    }

    /** Recordings are named SN_SCENE_START_END_NAME, times in seconds. */
    synchronized List<NvEasyFile> files() {
        List<NvEasyFile> files = new ArrayList<>();
        File[] entries = filesDir.listFiles();
        if (entries == null) {
            return files;
        }
        for (File entry : entries) {
            String[] parts = entry.getName().split("_", 5);
            if (parts.length < 5 || !entry.isFile()) {
                continue;
            }
            NvEasyFile file = new NvEasyFile();
            file.sn = Integer.parseInt(parts[0]);
            file.scene = Integer.parseInt(parts[1]);
            file.startTime = Long.parseLong(parts[2]);
            file.endTime = Long.parseLong(parts[3]);
            file.name = parts[4];
            file.size = entry.length();
            files.add(file);
        }
        files.sort((a, b) -> Integer.compare(a.sn, b.sn));
        return files;
    }

    synchronized File fileOf(int sn, String name) {
        for (NvEasyFile file : files()) {
            if (file.sn == sn && (name == null || file.name.equals(name))) {
                return new File(filesDir, file.sn + "_" + file.scene + "_" + file.startTime + "_" + file.endTime + "_" + file.name);
            }
        }
        return null;
    }

    synchronized void save(int sn, int scene, long start, long end, String name, byte[] data) throws IOException {
        filesDir.mkdirs();
        Files.write(new File(filesDir, sn + "_" + scene + "_" + start + "_" + end + "_" + name).toPath(), data);
    }

    synchronized int nextSn() {
        int max = 0;
        for (NvEasyFile file : files()) {
            max = Math.max(max, file.sn);
        }
        return Math.max(max, recordingSn) + 1;
    }

    long usedBytes() {
        long used = 0;
        for (NvEasyFile file : files()) {
            used += file.size;
        }
        return used;
    }

    byte[] realtimeAudio() throws IOException {
        File file = new File(dir, "realtime.opus");
        return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }
}
