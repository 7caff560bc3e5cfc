/*
 * Callbacks of a file session on one recorder: the recording list, each file's data as numbered
 * packets, deletes, and the Wi-Fi hotspot used for the transfer, whose addresses and credentials
 * arrive in onWifiOpened.
 */
package app.listener;

import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.FilesReceiverException;

import java.util.List;

/**
 * Recording list, download, delete and Wi-Fi hotspot events of one device.
 */
public interface FilesListener {

    /**
     * The states onWifiStatus reports, from opening the hotspot to stopping it, plus a cancelled
     * one.
     */
    enum WifiState {
        OPENING,
        OPENED,
        CONNECTING,
        CONNECTED,
        STOPPING,
        STOPPED,
        CANCELLED
    }

    void onWifiOpened(NvEasyBleDevice device, String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password);

    void onDeleteFile(NvEasyBleDevice device, boolean success, int sn, String fileName);

    void onFileStream(NvEasyBleDevice device, boolean isEnd, int sn, int totalPackets, int packetIndex, byte[] data);

    void onException(NvEasyBleDevice device, FilesReceiverException exception);

    void onWifiStatus(NvEasyBleDevice device, WifiState state);

    void onFinished(NvEasyBleDevice device, List<NvEasyFile> files);

    void onFilesList(NvEasyBleDevice device, List<NvEasyFile> files);
}
