/*
 * Keeps one process-wide instance that joins a Wi-Fi access point through WifiConnector and
 * forwards its events to a single WifiConnectCallback. initialize builds it once from the
 * application context; later calls return that instance and ignore their argument. Success and
 * failure events set the connected flag, which releaseWifi checks so that only a link that came up
 * reports onDisconnected.
 */
package com.torsazo.ticdevice.wifi_plugin.socket;

import android.content.Context;
import android.net.Network;
import com.pelbedex.wifi.WifiConnector;

/**
 * Joins a device's Wi-Fi access point through WifiConnector and reports the link to one callback.
 */
public class ConnectWifiUtils {
    public interface WifiConnectCallback {
        void onConnected();

        void onDisconnected();

        void onFailure();

        void onBroadCastSuccess();
    }

    private static ConnectWifiUtils instance;

    private final Context context;
    private volatile WifiConnectCallback callback;
    private WifiConnector connector;
    private String ssid;
    private volatile boolean connected;

    private ConnectWifiUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConnectWifiUtils initialize(Context context) {
        if (instance == null) {
            instance = new ConnectWifiUtils(context);
        }
        return instance;
    }

    public void setWifiConnectCallback(WifiConnectCallback callback) {
        this.callback = callback;
    }

    public synchronized void connectWifi(WifiBean bean, String password) {
        // Releasing first drops any previous connector, so a link that was up reports
        // onDisconnected before the new attempt starts.
        releaseWifi();
        ssid = bean.getWifiName();
        String caps = bean.getCapabilities() == null ? "" : bean.getCapabilities().toUpperCase();
        // Capabilities are upper-cased and WEP is tested first; e.g. "[WPA2-PSK-CCMP]" maps to
        // WPA, and a null or unmatched string maps to no password.
        WifiConnector.WifiCapability capability = caps.contains("WEP") ? WifiConnector.WifiCapability.WIFI_CIPHER_WEP
                : caps.contains("PSK") || caps.contains("WPA") ? WifiConnector.WifiCapability.WIFI_CIPHER_WPA
                : WifiConnector.WifiCapability.WIFI_CIPHER_NO_PASS;
        connector = new WifiConnector(context, new WifiConnector.WifiConnectCallback() {
            @Override
            public void onSuccess(Network network) {
                connected = true;
                // The volatile callback is read once into a local, so a concurrent change cannot
                // null it between the check and the call.
                WifiConnectCallback cb = callback;
                if (cb != null) {
                    cb.onConnected();
                }
            }

            @Override
            public void onFailure() {
                connected = false;
                WifiConnectCallback cb = callback;
                if (cb != null) {
                    cb.onFailure();
                }
            }

            @Override
            public void onBroadCastSuccess() {
                WifiConnectCallback cb = callback;
                if (cb != null) {
                    cb.onBroadCastSuccess();
                }
            }
        });
        connector.connectWifi(ssid, password, capability, false);
    }

    /** Leaves the access point; a link that was up reports onDisconnected. */
    public synchronized void releaseWifi() {
        if (connector != null && ssid != null) {
            connector.disConnectWifi(ssid);
        }
        connector = null;
        if (connected) {
            connected = false;
            WifiConnectCallback cb = callback;
            if (cb != null) {
                cb.onDisconnected();
            }
        }
    }
}
