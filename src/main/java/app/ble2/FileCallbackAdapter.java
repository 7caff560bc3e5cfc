/*
 * Receives the manager's file and Wi-Fi callbacks for one device and reposts each of them, with
 * that device added as the first argument, to the listener of the BleFileDispatcher that created
 * the adapter. The listener and handler are read from the dispatcher at each event, so a listener
 * set or cleared after requestFilesList still takes effect for later events.
 */
package app.ble2;

import com.nveasy.ble.callback.NvEasyBleFilesCallback;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.data.NvEasyFile;
import com.nveasy.ble.exception.FilesReceiverException;

import app.listener.FilesListener;

import java.util.List;

/**
 * 将底层文件回调转换为主线程上的文件传输事件。
 */
public class FileCallbackAdapter implements NvEasyBleFilesCallback {
    private final BleFileDispatcher dispatcher;
    /**
     * Fixed at construction; every forwarded event carries this device even though the manager's
     * callbacks do not pass one.
     */
    private final NvEasyBleDevice device;

    public FileCallbackAdapter(BleFileDispatcher dispatcher, NvEasyBleDevice device) {
        this.dispatcher = dispatcher;
        this.device = device;
    }

    @Override
    public void onWifiStatus(WifiStatus status) {
        // Read once per event; when it is null the event is dropped, and a task already posted
        // still calls the listener it captured.
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            // Converted before posting, so a status with no matching state reaches the listener as
            // STOPPED.
            FilesListener.WifiState state = dispatcher.toWifiState(status);
            dispatcher.mainHandler.post(
                    () -> listener.onWifiStatus(device, state)
            );
        }
    }

    @Override
    public void onWifiOpened(
            String id,
            int ver,
            String rev,
            int enc,
            String lang,
            String fw
    ) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            dispatcher.mainHandler.post(
                    () -> listener.onWifiOpened(device, id, ver, rev, enc, lang, fw)
            );
        }
    }

    @Override
    public void onFilesList(List<NvEasyFile> files) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            // The same list reference is posted; no copy is made here.
            dispatcher.mainHandler.post(() -> listener.onFilesList(device, files));
        }
    }

    @Override
    public void onDeleteFile(boolean path, int text, String deleted) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            dispatcher.mainHandler.post(
                    () -> listener.onDeleteFile(device, path, text, deleted)
            );
        }
    }

    @Override
    public void onFinished(List<NvEasyFile> endedFiles) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            dispatcher.mainHandler.post(
                    () -> listener.onFinished(device, endedFiles)
            );
        }
    }

    @Override
    public void onException(FilesReceiverException value) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            // The exception becomes an ordinary listener event on the main thread, and nothing is
            // thrown back to the manager.
            dispatcher.mainHandler.post(() -> listener.onException(device, value));
        }
    }

    @Override
    public void onFileStream(
            boolean value,
            int response,
            int data,
            int event,
            byte[] state
    ) {
        FilesListener listener = dispatcher.listener;
        if (listener != null) {
            // The byte array is posted by reference, with the other four values in their original
            // order.
            dispatcher.mainHandler.post(
                    () -> listener.onFileStream(device, value, response, data, event, state)
            );
        }
    }
}
