// Stand-in for the NvEasy recorder and its BLE SDK (com.nveasy.ble), which no registry here serves.
// A recorder as the SDK sees it; state 6 means connected. Devices are equal when their keys are.
package com.nveasy.ble.data;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NvEasyBleDevice extends BleDevice {
    public static final int STATE_CONNECTED = 6;

    private final String idMark;
    private final int deviceType;
    private final Set<Integer> abilities;
    private final Set<Integer> states = new CopyOnWriteArraySet<>();

    public NvEasyBleDevice(String mac, String name, String idMark, int deviceType, Set<Integer> abilities) {
        super(mac, name);
        this.idMark = idMark;
        this.deviceType = deviceType;
        this.abilities = abilities;
    }

    public String getKey() {
        return getMac();
    }

    public String getIdMark() {
        return idMark;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean hasAbility(int ability) {
        return abilities.contains(ability);
    }

    public boolean hasState(int state) {
        return states.contains(state);
    }

    public void setState(int state, boolean on) {
        if (on) {
            states.add(state);
        } else {
            states.remove(state);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NvEasyBleDevice && ((NvEasyBleDevice) other).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
