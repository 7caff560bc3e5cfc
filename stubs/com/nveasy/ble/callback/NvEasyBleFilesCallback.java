// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
package com.nveasy.ble.callback;

import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.FilesReceiverException;

import java.util.List;

public interface NvEasyBleFilesCallback {

    enum WifiStatus {
        OPENING,
        OPENED,
        CONNECTING,
        CONNECTED,
        STOPPING,
        STOPPED,
        CANCELLED
    }

    void onWifiStatus(WifiStatus status);

    void onWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password);

    void onFilesList(List<NvEasyFile> files);

    void onDeleteFile(boolean success, int sn, String fileName);

    /** One packet of a recording: packetIndex counts from 1 and the last has isEnd set. */
    void onFileStream(boolean isEnd, int sn, int totalPackets, int packetIndex, byte[] data);

    void onFinished(List<NvEasyFile> files);

    void onException(FilesReceiverException exception);
}
