// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class DeviceInfoRequest {
    private Boolean address;
    private Boolean deviceBtModel;
    private Boolean deviceVersionType;

    public DeviceInfoRequest() {
    }

    public Boolean getAddress() {
        return address;
    }

    public void setAddress(Boolean address) {
        this.address = address;
    }

    public Boolean getDeviceBtModel() {
        return deviceBtModel;
    }

    public void setDeviceBtModel(Boolean deviceBtModel) {
        this.deviceBtModel = deviceBtModel;
    }

    public Boolean getDeviceVersionType() {
        return deviceVersionType;
    }

    public void setDeviceVersionType(Boolean deviceVersionType) {
        this.deviceVersionType = deviceVersionType;
    }
}
