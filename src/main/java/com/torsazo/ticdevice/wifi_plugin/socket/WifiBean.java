package com.torsazo.ticdevice.wifi_plugin.socket;

/**
 * A Wi-Fi network to join: its name (SSID) and security ("PSK", "WEP" or none).
 */
public class WifiBean {
    private String wifiName;
    private String capabilities;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }
}
