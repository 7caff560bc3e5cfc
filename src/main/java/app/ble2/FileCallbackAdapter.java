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
    /**
     * The adapter holds the device because the file callbacks carry none. One adapter serves
     * exactly one device.
     */
    private final BleFileDispatcher dispatcher;
    private final NvEasyBleDevice device;

    public FileCallbackAdapter(BleFileDispatcher dispatcher, NvEasyBleDevice device) {
        this.dispatcher = dispatcher;
        this.device = device;
    }

    @Override
    public void onWifiStatus(WifiStatus status) {
        // The listener is read from the dispatcher on every event, so setListener takes effect
        // without re-registering.
        if (dispatcher.listener != null) {
            // The state is converted on the callback thread before posting, so the posted value is
            // fixed.
            FilesListener.WifiState state = dispatcher.toWifiState(status);
            dispatcher.mainHandler.post(
                    () -> dispatcher.listener.onWifiStatus(device, state)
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
        if (dispatcher.listener != null) {
            dispatcher.mainHandler.post(
                    () -> dispatcher.listener.onWifiOpened(device, id, ver, rev, enc, lang, fw)
            );
        }
    }

    @Override
    public void onFilesList(List<NvEasyFile> files) {
        if (dispatcher.listener != null) {
            // The same list object is handed on, since this adapter makes no copy.
            dispatcher.mainHandler.post(() -> dispatcher.listener.onFilesList(device, files));
        }
    }

    @Override
    public void onDeleteFile(boolean path, int text, String deleted) {
        if (dispatcher.listener != null) {
            dispatcher.mainHandler.post(
                    () -> dispatcher.listener.onDeleteFile(device, path, text, deleted)
            );
        }
    }

    @Override
    public void onFinished(List<NvEasyFile> endedFiles) {
        if (dispatcher.listener != null) {
            dispatcher.mainHandler.post(
                    () -> dispatcher.listener.onFinished(device, endedFiles)
            );
        }
    }

    @Override
    public void onException(FilesReceiverException value) {
        if (dispatcher.listener != null) {
            dispatcher.mainHandler.post(() -> dispatcher.listener.onException(device, value));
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
        if (dispatcher.listener != null) {
            // The byte array is forwarded as is, so the listener sees the same array.
            dispatcher.mainHandler.post(
                    () -> dispatcher.listener.onFileStream(device, value, response, data, event, state)
            );
        }
    }
}
