/*
 * Wraps a NvEasyBleManager so that device queries and settings pass straight through to it, while
 * each notify method hands a result to the registered BleCallback on the main thread. The command
 * methods return nothing, and any reply reaches the app only when some caller invokes the matching
 * notify method. The listener is the only mutable state: setListener replaces it, and each notify
 * method reads it once, drops the event when it is null, and otherwise posts a call to the main
 * looper.
 */
package app.ble2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nveasy.ble.NvEasyBleManager;
import com.nveasy.ble.data.NvEasyBleDevice;

import app.listener.BleCallback;

/**
 * BLE 指令分发器：将回调统一分发到主线程。
 */
public class BleCommandDispatcher {
    public final Context appContext;
    public final NvEasyBleManager bleManager;
    public final Handler mainHandler;
    /**
     * Null until setListener is called; while it is null every notify call is dropped rather than
     * queued, so events that arrive before registration are lost.
     */
    public BleCallback listener;

    public BleCommandDispatcher(Context context, NvEasyBleManager manager) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held for the dispatcher's lifetime.
        this.appContext = context.getApplicationContext();
        this.bleManager = manager;
        // Bound to the main looper, so every posted callback runs on the UI thread in post order,
        // whatever thread the notify method was called from.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void notifyDeviceFlag(NvEasyBleDevice device, boolean flag) {
        // Copied into a local so the null check and the posted lambda use the same reference; a
        // setListener call after this point does not cancel the posted task, which still calls the
        // old listener.
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDeviceFlag(device, flag));
        }
    }

    public void queryAuthSn(NvEasyBleDevice device) {
        bleManager.queryAuthSN(device);
    }

    public void queryBleName(NvEasyBleDevice device) {
        bleManager.queryBleName(device);
    }

    public void queryBluetoothName(NvEasyBleDevice device) {
        bleManager.queryBluetoothName(device);
    }

    public void queryDeviceStorage(NvEasyBleDevice device) {
        bleManager.queryDeviceStorage(device);
    }

    /**
     * The type argument reaches the manager unchanged; no range check happens here.
     */
    public void queryMicGain(NvEasyBleDevice device, int type) {
        bleManager.queryMicGain(device, type);
    }

    public void queryOffTime(NvEasyBleDevice device) {
        bleManager.queryOffTime(device);
    }

    public void readDeviceInfo(NvEasyBleDevice device) {
        bleManager.readDeviceInfo(device);
    }

    public void setBleName(NvEasyBleDevice device, String name) {
        bleManager.setBleName(device, name);
    }

    public void setBluetoothName(NvEasyBleDevice device, String name) {
        bleManager.setBluetoothName(device, name);
    }

    public void setListener(BleCallback listener) {
        this.listener = listener;
    }

    /**
     * All four values go to the manager in this order without checking or clamping.
     */
    public void setMicGain(NvEasyBleDevice device, int value, int type, int mode) {
        bleManager.setMicGain(device, value, type, mode);
    }

    /**
     * seconds is forwarded as is, so zero or negative values reach the manager unchecked.
     */
    public void setOffTime(NvEasyBleDevice device, int seconds) {
        bleManager.setOffTime(device, seconds);
    }

    /**
     * Calls the manager's unboundDevice with both flags in the same order.
     */
    public void unbindDevice(NvEasyBleDevice device, boolean flag1, boolean flag2) {
        bleManager.unboundDevice(device, flag1, flag2);
    }

    /**
     * Calls the manager's boundDevice with the flag unchanged.
     */
    public void bindDevice(NvEasyBleDevice device, boolean value) {
        bleManager.boundDevice(device, value);
    }

    /**
     * Calls the manager's factoryMode for this device.
     */
    public void factoryReset(NvEasyBleDevice device) {
        bleManager.factoryMode(device);
    }

    public void formatDeviceStorage(NvEasyBleDevice device) {
        bleManager.formatDeviceStorage(device);
    }

    public void notifyInfo(
            NvEasyBleDevice device,
            String model,
            String hwVer,
            String swVer,
            String revId
    ) {
        // The strings are captured when the task is posted, and null values are passed to onInfo
        // unchanged.
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onInfo(device, model, hwVer, swVer, revId));
        }
    }

    public void notifyStatusText(NvEasyBleDevice device, boolean status, String message) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onStatusText(device, status, message));
        }
    }

    public void notifyFileName(NvEasyBleDevice device, boolean status, String name) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onFileName(device, status, name));
        }
    }

    public void notifyTwoFlags(NvEasyBleDevice device, boolean flag1, boolean flag2) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onTwoFlags(device, flag1, flag2));
        }
    }

    /**
     * The values reach onFourInts in the same order, with value1b second.
     */
    public void notifyFourInts(NvEasyBleDevice device, int value1, int value1b, int value2, int value3) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onFourInts(device, value1, value1b, value2, value3));
        }
    }

    public void notifyTwoLongs(NvEasyBleDevice device, long value1, long value2) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onTwoLongs(device, value1, value2));
        }
    }

    public void notifyFlagAndLongs(NvEasyBleDevice device, boolean flag, long value1, long value2) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onFlagAndLongs(device, flag, value1, value2));
        }
    }

    public void notifyFlagAndInts(NvEasyBleDevice device, boolean flag, int value1, int value2, int value3) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onFlagAndInts(device, flag, value1, value2, value3));
        }
    }

    public void notifyFlagAndInt(NvEasyBleDevice device, boolean flag, int value) {
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onFlagAndInt(device, flag, value));
        }
    }

    public void notifyDetails(
            NvEasyBleDevice device,
            String type,
            String role,
            String leftVad,
            String rightVad,
            String auto,
            String wifi,
            String mixMode
    ) {
        // All seven strings are captured now and delivered in this order; the dispatcher neither
        // parses nor validates them.
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onDetails(device, type, role, leftVad, rightVad, auto, wifi, mixMode));
        }
    }

    public void notifyMixed(
            NvEasyBleDevice device,
            int value,
            int value2,
            String flag1,
            int value3,
            int value4,
            int value5
    ) {
        // The int and String arguments keep their order, and flag1 is passed on as a String.
        BleCallback listener = this.listener;
        if (listener != null) {
            mainHandler.post(() -> listener.onMixed(device, value, value2, flag1, value3, value4, value5));
        }
    }
}
