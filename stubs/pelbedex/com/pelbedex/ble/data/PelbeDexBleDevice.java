// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.data;

import java.util.HashSet;
import java.util.Set;

/** A pods device as a scan finds it: address, name, state and ability flags, child device. */
public class PelbeDexBleDevice {
    /** State 6: bound to this phone. */
    public static final int STATE_BOUND = 6;
    /** Ability 20: a 4G module; 21: a child device; 22: Wi-Fi transfer v2. */
    public static final int ABILITY_4G = 20;
    public static final int ABILITY_CHILD = 21;

    private final String mac;
    private final String name;
    private final int protocolVersion;
    private final Set<Integer> states = new HashSet<>();
    private final Set<Integer> abilities = new HashSet<>();
    private volatile PelbeDexBleDevice childDevice;
    private volatile int rssi = -55;

    public PelbeDexBleDevice(String mac, String name, int protocolVersion) {
        this.mac = mac;
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public synchronized boolean hasState(int state) {
        return states.contains(state);
    }

    public synchronized void setState(int state, boolean on) {
        if (on) {
            states.add(state);
        } else {
            states.remove(state);
        }
    }

    public synchronized boolean hasAbility(int ability) {
        return abilities.contains(ability);
    }

    public synchronized void addAbility(int ability) {
        abilities.add(ability);
    }

    public PelbeDexBleDevice getChildDevice() {
        return childDevice;
    }

    public void setChildDevice(PelbeDexBleDevice child) {
        childDevice = child;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
