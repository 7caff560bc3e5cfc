/*
 * Runs a firmware update on one device through a BLE manager passed in by the caller, and relays
 * the update's four callback kinds to an OtaListener on the main thread, each tagged with that
 * device. startUpdate creates a new forwarder for each call. Each callback reads the listener
 * field when it fires, so a listener set or cleared in the middle of an update applies to the
 * events that remain.
 */
package app.ble2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.callback.NvEasyBleOTACallback;
import com.nveasy.ble.data.NvEasyBleDevice;
import com.nveasy.ble.exception.OTAException;

import app.listener.OtaListener;

import java.io.File;

public class OtaUpdater {
    private final Context appContext;
    private final NvEasyBleManager bleManager;
    private OtaListener listener;
    private final Handler mainHandler;

    /**
     * Holds the device because the library's OTA callbacks do not carry one.
     */
    private class OtaForwarder implements NvEasyBleOTACallback {
        private final NvEasyBleDevice device;

        OtaForwarder(NvEasyBleDevice device) {
            this.device = device;
        }

        @Override // com.nveasy.ble.callback.NvEasyBleOTACallback
        public void onFail(OTAException exception) {
            OtaListener listener = OtaUpdater.this.listener;
            if (listener != null) {
                // Posting to the main looper keeps listener calls in the order the library
                // reported them, for example progress before success.
                OtaUpdater.this.mainHandler.post(() -> listener.onFail(this.device, exception));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleOTACallback
        public void onPrepared() {
            OtaListener listener = OtaUpdater.this.listener;
            if (listener != null) {
                OtaUpdater.this.mainHandler.post(() -> listener.onPrepared(this.device));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleOTACallback
        public void onProgress(int progress, int total) {
            OtaListener listener = OtaUpdater.this.listener;
            if (listener != null) {
                OtaUpdater.this.mainHandler.post(() -> listener.onProgress(this.device, progress, total));
            }
        }

        @Override // com.nveasy.ble.callback.NvEasyBleOTACallback
        public void onSuccess() {
            OtaListener listener = OtaUpdater.this.listener;
            if (listener != null) {
                OtaUpdater.this.mainHandler.post(() -> listener.onSuccess(this.device));
            }
        }
    }

    public OtaUpdater(Context context, NvEasyBleManager bleManager) {
        this.appContext = context.getApplicationContext();
        this.bleManager = bleManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(OtaListener listener) {
        this.listener = listener;
    }

    public void startUpdate(NvEasyBleDevice device, File otaFile, boolean enable) {
        // The enable flag is passed through unchanged; each call gets its own forwarder, so events
        // from separate calls are tagged with their own device.
        this.bleManager.otaUpdate(device, otaFile, enable, new OtaForwarder(device));
    }
}
