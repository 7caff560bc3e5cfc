/*
 * Forwards recording-file and Wi-Fi commands for a device to NvEasyBleManager and routes the
 * manager's file callbacks to one FilesListener. requestFilesList installs a FileCallbackAdapter
 * for the device before asking for the list, and that adapter reads listener and mainHandler from
 * this object each time an event arrives. The enabled flag is shared state, because downloadFiles
 * passes it as the third argument of the manager's download call.
 */
package app.ble2;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyDownloadFile;

import app.listener.FilesListener;

import java.util.List;

/**
 * BLE 文件分发器：封装录音文件指令并分发回调。
 */
public class BleFileDispatcher {
    public final Context appContext;
    public final NvEasyBleManager bleManager;
    public final Handler mainHandler;
    public FilesListener listener;
    /**
     * Defaults to true; setEnabled changes it for every later downloadFiles call, but not for
     * downloads already started.
     */
    public boolean enabled = true;

    public BleFileDispatcher(Context context, NvEasyBleManager manager) {
        this.appContext = context.getApplicationContext();
        this.bleManager = manager;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void deleteRecordFile(NvEasyBleDevice device, int index, String fileName) {
        bleManager.deleteRecordFile(device, index, fileName);
    }

    public void downloadFiles(
            NvEasyBleDevice device,
            List<NvEasyDownloadFile> outputDir,
            boolean files
    ) {
        // enabled becomes the skipExisting argument; a caller that needs a different value for one
        // call uses downloadRecordFiles directly.
        downloadRecordFiles(device, outputDir, enabled, files);
    }

    public void downloadRecordFiles(
            NvEasyBleDevice device,
            List<NvEasyDownloadFile> outputDir,
            boolean skipExisting,
            boolean files
    ) {
        bleManager.downloadRecordFiles(device, outputDir, skipExisting, files);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void requestFilesList(NvEasyBleDevice device) {
        // The callback is set before the list request so that the adapter is in place when the
        // request is sent; each call installs a new adapter bound to this device.
        bleManager.setFilesCallback(device, new FileCallbackAdapter(this, device));
        bleManager.getFilesList(device);
    }

    public boolean connectWifi(
            NvEasyBleDevice device,
            Network networkType,
            String outputDir,
            int skipExisting,
            String files,
            int files2
    ) {
        // Returns whatever the manager returns; the six arguments pass through in the same order
        // without checks.
        return bleManager.onConnectedWifi(
                device,
                networkType,
                outputDir,
                skipExisting,
                files,
                files2
        );
    }

    public boolean reconnectWifi(NvEasyBleDevice device) {
        return bleManager.reconnectWifi(device);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(FilesListener listener) {
        this.listener = listener;
    }

    public void stopDownload(NvEasyBleDevice device) {
        bleManager.stopDownloadFiles(device);
    }

    public void switchWifi(NvEasyBleDevice device, boolean networkType, boolean outputDir) {
        bleManager.switchWifi(device, networkType, outputDir);
    }

    public final FilesListener.WifiState toWifiState(NvEasyBleFilesCallback.WifiStatus stringId) {
        // Each named status maps to the state of the same name, and any other value falls back to
        // STOPPED; a null status throws NullPointerException, as a Java switch on an enum does.
        return switch (stringId) {
            case OPENING -> FilesListener.WifiState.OPENING;
            case OPENED -> FilesListener.WifiState.OPENED;
            case CONNECTING -> FilesListener.WifiState.CONNECTING;
            case CONNECTED -> FilesListener.WifiState.CONNECTED;
            case STOPPING -> FilesListener.WifiState.STOPPING;
            case STOPPED -> FilesListener.WifiState.STOPPED;
            case CANCELLED -> FilesListener.WifiState.CANCELLED;
            default -> FilesListener.WifiState.STOPPED;
        };
    }
}
