/*
 * Tracks, per device key, whether each device is connected and bonded, and tells a
 * ConnectionListener about every change on the main thread. Changes come either from the manager
 * through onConnectionChanged or from markConnected and markDisconnected, which also report the
 * new state back through bleManager.record. onData forwards received bytes only while the
 * connected map holds true for the device, so data delivery depends on the state the other methods
 * keep.
 */
package app.ble2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.data.NvEasyBleDevice;

import app.listener.ConnectionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * BLE状态分发器：维护连接/绑定状态并分发状态和数据。
 */
public class BleStateDispatcher {
    public final Context appContext;
    public final NvEasyBleManager bleManager;
    public final Handler mainHandler;
    /**
     * A missing key counts as false in isConnected and isBonded.
     */
    public final Map<String, Boolean> connected = new HashMap<>();
    public final Map<String, Boolean> bonded = new HashMap<>();

    public ConnectionListener listener;

    public BleStateDispatcher(Context context, NvEasyBleManager manager) {
        this.appContext = context.getApplicationContext();
        this.bleManager = manager;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void removeDevice(NvEasyBleDevice device) {
        String key = device.getKey();
        connected.remove(key);
        bonded.remove(key);
    }

    public boolean isBonded(NvEasyBleDevice device) {
        return Boolean.TRUE.equals(bonded.get(device.getKey()));
    }

    public boolean isConnected(NvEasyBleDevice device) {
        return Boolean.TRUE.equals(connected.get(device.getKey()));
    }

    public void onConnectionChanged(NvEasyBleDevice device, int connectStatus, int bondStatus) {
        String key = device.getKey();
        // connectStatus 1 means connected and bondStatus 0 means bonded; for example, (1, 0) gives
        // connected and bonded, while (2, 1) gives neither.
        boolean isConnected = connectStatus == 1;
        boolean isBonded = bondStatus == 0;

        connected.put(key, isConnected);
        bonded.put(key, isBonded);

        ConnectionListener listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onConnectionStateChanged(device, isConnected, isBonded));
        }
    }

    public void onData(NvEasyBleDevice device, byte[] value, int width, int length) {
        ConnectionListener listener = this.listener;
        // Data for a device that is not marked connected, including one never seen, is dropped
        // rather than queued.
        if (listener != null && isConnected(device)) {
            mainHandler.post(() -> listener.onDataReceived(device, value, width, length));
        }
    }

    public void markRecord(NvEasyBleDevice device) {
        bleManager.recordMark(device);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void markConnected(NvEasyBleDevice device, boolean bonded) {
        String key = device.getKey();
        // Uses the same encoding that onConnectionChanged reads, 0 for bonded and 1 for not, so
        // bonded true sends record(device, 1, 0).
        int bondStatus = bonded ? 0 : 1;
        bleManager.record(device, 1, bondStatus);
        connected.put(key, Boolean.TRUE);
        this.bonded.put(key, bonded);
        ConnectionListener listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onConnectionStateChanged(device, true, bonded));
        }
    }

    public void markDisconnected(NvEasyBleDevice device) {
        String key = device.getKey();
        Boolean currentBonded = bonded.get(key);
        // record is called only when a bond state was stored earlier; for an unknown device only
        // the map and the listener change.
        if (currentBonded != null) {
            int bondStatus = currentBonded ? 0 : 1;
            bleManager.record(device, 0, bondStatus);
        }
        connected.put(key, Boolean.FALSE);
        ConnectionListener listener = this.listener;
        if (listener != null) {
            // Read now rather than inside the lambda, and false when no bond state was stored.
            boolean bondedNow = Boolean.TRUE.equals(bonded.get(key));
            mainHandler.post(() -> listener.onConnectionStateChanged(device, false, bondedNow));
        }
    }
}
