// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class DeviceBt3StateInfo {
    private int deviceBtConnectState;
    private int deviceBtPairedState;
    private int deviceBtSwitch;
    private String deviceAddressBt3;
    private String deviceNameBt3;

    public DeviceBt3StateInfo() {
    }

    public int getDeviceBtConnectState() {
        return deviceBtConnectState;
    }

    public void setDeviceBtConnectState(int deviceBtConnectState) {
        this.deviceBtConnectState = deviceBtConnectState;
    }

    public int getDeviceBtPairedState() {
        return deviceBtPairedState;
    }

    public void setDeviceBtPairedState(int deviceBtPairedState) {
        this.deviceBtPairedState = deviceBtPairedState;
    }

    public int getDeviceBtSwitch() {
        return deviceBtSwitch;
    }

    public void setDeviceBtSwitch(int deviceBtSwitch) {
        this.deviceBtSwitch = deviceBtSwitch;
    }

    public String getDeviceAddressBt3() {
        return deviceAddressBt3;
    }

    public void setDeviceAddressBt3(String deviceAddressBt3) {
        this.deviceAddressBt3 = deviceAddressBt3;
    }

    public String getDeviceNameBt3() {
        return deviceNameBt3;
    }

    public void setDeviceNameBt3(String deviceNameBt3) {
        this.deviceNameBt3 = deviceNameBt3;
    }
}
