/*
 * Keeps per-device session records keyed by the device key, and routes connect, disconnect and
 * listing requests to BleService, while connection and bond state live in BleStateDispatcher.
 * getSession creates a record on first use, and removeDevice clears the device from all three
 * places.
 */
package app.ble2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nveasy.ble.data.NvEasyBleDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理器：维护设备句柄与连接，转发指令并保存会话状态。
 */
public class BleDeviceManager {
    public final Context appContext;
    public final Handler mainHandler;
    public final BleService commands;
    public final BleStateDispatcher stateDispatcher;
    /**
     * Keyed by NvEasyBleDevice.getKey(), so two device objects with the same key share one
     * session.
     */
    public final Map<String, DeviceStatus> sessions = new HashMap<>();

    public BleDeviceManager(Context context, BleService commands, BleStateDispatcher stateDispatcher) {
        this.appContext = context.getApplicationContext();
        this.commands = commands;
        this.stateDispatcher = stateDispatcher;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void connect(NvEasyBleDevice device) {
        commands.connect(device);
    }

    public void removeDevice(NvEasyBleDevice device) {
        commands.disconnect(device);
        stateDispatcher.removeDevice(device);
        // The link is dropped first, then the state maps and the session; a later getSession call
        // creates a fresh record with every flag false.
        sessions.remove(device.getKey());
    }

    public List<NvEasyBleDevice> getDevices() {
        return commands.getConnectedDevices();
    }

    public DeviceStatus getSession(NvEasyBleDevice device) {
        // Creates the record lazily, setting only device; connected, bonded, streaming and
        // recording start false.
        return sessions.computeIfAbsent(device.getKey(), key -> {
            DeviceStatus status = new DeviceStatus();
            status.device = device;
            return status;
        });
    }

    /**
     * Only the dispatcher's maps and listener see this change; the DeviceStatus flags stay as they
     * were.
     */
    public void setConnected(NvEasyBleDevice device, boolean bonded) {
        stateDispatcher.markConnected(device, bonded);
    }

    public void disconnect(NvEasyBleDevice device) {
        stateDispatcher.markDisconnected(device);
    }

    public static class DeviceStatus {
        public NvEasyBleDevice device;
        public boolean connected;
        public boolean bonded;
        public boolean streaming;
        public boolean recording;
    }
}
