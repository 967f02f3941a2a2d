/*
 * Joins a Wi-Fi network by SSID and password and reports the outcome through a
 * WifiConnectCallback. On Android 10 (API 29) and later, connectWifi either sends a
 * WifiNetworkSpecifier request to ConnectivityManager right away or first polls scans once a
 * second to pin the access point's BSSID. The shared networkCallback forwards the result of that
 * request. On older releases it enables or adds a saved WifiConfiguration, then polls every 500 ms
 * until the active SSID matches or 15 seconds pass. disConnectWifi stops the scan poller and
 * undoes the request or saved configuration, so it should get the same SSID.
 */
package com.pelbedex.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelbedex.ble.utils.BleLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WifiConnector {


    public final WifiManager wifiManager;
    public final ConnectivityManager connectivityManager;
    /**
     * BSSID of the latest scan match, written on the scan poller's thread by scanAndConnect.
     */
    public String bssid;
    public final WifiConnectCallback callback;
    /**
     * Volatile because connectWifi writes it on the caller's thread while disConnectWifi may read
     * it on another; it holds only the scheduler from the latest scanning call.
     */
    private volatile ScheduledExecutorService scanScheduler;

    /**
     * Every requestNetwork call in this class passes this one instance, so disConnectWifi can
     * release the request with a single unregister call.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            callback.onSuccess(network);
            BleLog.pi("wifi connect success");
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            BleLog.pi("wifi connect cancelled");
            // For specifier requests the platform calls this when no matching network is found or
            // the user declines the connection prompt.
            callback.onFailure();

        }
    };

    /**
     * Wi-Fi service comes from the application context; the connectivity service comes from the
     * given context.
     */
    public WifiConnector(Context context, WifiConnectCallback callback) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.callback = callback;
    }

    /**
     * Runs once per scan-poller tick: it starts a scan, reads the current results and looks for
     * the SSID. On a match it records the BSSID, requests a network pinned to that BSSID on API
     * 29+, and shuts the scheduler down so no further ticks run. Without a match ticks keep
     * coming, and the first run that starts more than 3000 ms after startTime falls back to an
     * SSID-only request.
     */
    public final void scanAndConnect(String ssid, String password, ScheduledExecutorService scheduler, long startTime) {
        boolean result = scanWifi();
        BleLog.i("scanned result:" + result);
        List<ScanResult> results = getWifiList();
        boolean isScanned = false;
        for (ScanResult scanResult : results) {
            // Exact, case-sensitive match on the unquoted scan SSID; the break means the first
            // match in list order wins.
            if (scanResult.SSID.equals(ssid)) {
                isScanned = true;
                bssid = scanResult.BSSID;
                BleLog.i("scanned wifi:" + bssid);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiNetworkSpecifier networkSpecifier =
                            new WifiNetworkSpecifier.Builder().setSsid(ssid)
                                    .setWpa2Passphrase(password)
                                    .setBssid(MacAddress.fromString(bssid))
                                    .build();
                    // Removing the internet capability lets a local network with no internet
                    // access satisfy the request.
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                            .setNetworkSpecifier(networkSpecifier).build();
                    connectivityManager.requestNetwork(request, networkCallback);
                }

                // shutdown only blocks future ticks; this run still finishes through the break.
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
                break;
            }
        }
        if(!isScanned){
            // Not found after 3 seconds: connect by SSID only
            if (System.currentTimeMillis() - startTime > 3000) {
                if (scheduler != null && !scheduler.isShutdown()) {
                    scheduler.shutdown();
                }
                BleLog.i("default wifi connect");
                // No BSSID here, so any access point advertising this SSID can match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiNetworkSpecifier networkSpecifier =
                            new WifiNetworkSpecifier.Builder().setSsid(ssid)
                                    .setWpa2Passphrase(password).build();
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                            .setNetworkSpecifier(networkSpecifier).build();
                    connectivityManager.requestNetwork(request, networkCallback);
                }
            }

        }
    }

    @SuppressLint("MissingPermission")
    public void connectWifi(String ssid, String password, WifiCapability capability, boolean scan) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (scan) {
                try {
                    // A fresh single-thread scheduler per call; storing it lets disConnectWifi
                    // stop it, and a second call replaces the stored reference.
                    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                    scanScheduler = scheduler;
                    long startTime = System.currentTimeMillis();
                    // First run starts immediately, then each later run starts 1000 ms after the
                    // previous one ends.
                    scheduler.scheduleWithFixedDelay(() -> {
                        try {
                            scanAndConnect(ssid, password, scheduler, startTime);
                        } catch (Exception e) {
                            scheduler.shutdown();
                            callback.onFailure();
                            BleLog.e("connect Wifi error",e);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    callback.onFailure();
                    BleLog.e("connect Wifi error",e);
                }
            } else {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return;
                    }
                    WifiNetworkSpecifier networkSpecifier =
                            new WifiNetworkSpecifier.Builder().setSsid(ssid)
                                    .setWpa2Passphrase(password)
                                    .build();
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                            .setNetworkSpecifier(networkSpecifier).build();
                    connectivityManager.requestNetwork(request, networkCallback);
                } catch (Exception e) {
                    callback.onFailure();
                    BleLog.e("connect Wifi error",e);
                }
            }
        } else {
            connectWithCapability(ssid, password, capability);
        }
    }

    @SuppressLint("MissingPermission")
    public void disConnectWifi(String ssid) {
        try {
            ScheduledExecutorService scheduler = scanScheduler;
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } else {
                WifiConfiguration configuration = findConfiguration(ssid);
                if (configuration != null) {
                    wifiManager.removeNetwork(configuration.networkId);
                }
            }
        } catch (Exception e) {
            BleLog.e("disconnect Wifi error",e);
        }
    }

    public void unregisterReceiver() {
    }

    @SuppressLint("MissingPermission")
    public List<ScanResult> getWifiList() {
        return wifiManager.getScanResults();
    }

    @SuppressLint("MissingPermission")
    public boolean scanWifi() {
        // startScan only reports whether the request was accepted; its results arrive later, so a
        // read made right after returns earlier results.
        boolean result = wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        return result;
    }

    /**
     * Chooses how the legacy path fills in a new WifiConfiguration.
     */
    public enum WifiCapability {
        WIFI_CIPHER_WEP,
        WIFI_CIPHER_WPA,
        WIFI_CIPHER_NO_PASS
    }


    /**
     * Legacy path for releases before API 29. A saved configuration for the SSID is enabled as is;
     * otherwise a new one is built for the chosen cipher and added. If enabling fails, the failure
     * is reported at once; otherwise checkConnection polls for the switch.
     */
    public final void connectWithCapability(String ssid, String password, WifiCapability capability) {
        int netId = -1;
        boolean result = false;
        WifiConfiguration tempConfig = findConfiguration(ssid);

        if (tempConfig != null) {
            result = wifiManager.enableNetwork(tempConfig.networkId, true);
        } else {
            // The bitsets are cleared so only the flags chosen below stay set.
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.allowedAuthAlgorithms.clear();
            wifiConfig.allowedGroupCiphers.clear();
            wifiConfig.allowedKeyManagement.clear();
            wifiConfig.allowedPairwiseCiphers.clear();
            wifiConfig.allowedProtocols.clear();
            // 指定对应的SSID
            wifiConfig.SSID = "\"" + ssid + "\"";
            // 创建之前清理一遍相同网络名的配置

            WifiConfiguration config = findConfiguration(ssid);
            if (config != null) {
                wifiManager.removeNetwork(config.networkId);
            }

            // 分为三种情况：没有密码、用wep加密、用wpa加密
            if (capability == WifiCapability.WIFI_CIPHER_NO_PASS) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (capability == WifiCapability.WIFI_CIPHER_WEP) {
                wifiConfig.hiddenSSID = true;
                // A quoted WEP key is read by the framework as ASCII text rather than hex digits.
                wifiConfig.wepKeys[0] = "\"" + password + "\"";
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
            } else if (capability == WifiCapability.WIFI_CIPHER_WPA) {
                // Quoted, the pre-shared key is taken as an ASCII passphrase rather than a
                // 64-digit hex key.
                wifiConfig.preSharedKey = "\"" + password + "\"";
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                // Allowing both TKIP and CCMP lets access points using either cipher match.
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
            }
            // addNetwork gives -1 when the add fails, and that value then goes into enableNetwork.
            netId = wifiManager.addNetwork(wifiConfig);
            // Passing true disables other saved networks, so the device tries this one.
            result = wifiManager.enableNetwork(netId, true);
        }

        // netId is the id just added, or still -1 when an existing saved configuration was the one
        // enabled.
        if (!result) {
            wifiManager.removeNetwork(netId);
            wifiManager.disableNetwork(netId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                wifiManager.removeNetworkSuggestions(null);
            }
            callback.onFailure();
            return;
        }

        // Poll every 500 ms until the target network is active or 15 seconds pass
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        long startTime = System.currentTimeMillis();
        // The scheduler is passed in so checkConnection can stop its own poller. It is not stored
        // in scanScheduler, so disConnectWifi does not stop it.
        scheduler.scheduleWithFixedDelay(() -> checkConnection(ssid, scheduler, startTime), 0, 500, TimeUnit.MILLISECONDS);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public final void checkConnection(String ssid, ScheduledExecutorService scheduler, long startTime) {
        Network network = connectivityManager.getActiveNetwork();
        String currentWifi = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        BleLog.i("network:" + network + ", " + ssid);
        if (network != null && ssid.equals(currentWifi)) {
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }
            callback.onSuccess(network);
            return;
        }
        // Reached only while the target is not yet active.
        if (System.currentTimeMillis() - startTime > 15000) {
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }
            callback.onFailure();
        }
    }


    /**
     * Configured SSIDs are stored in quotes, so the target is quoted before comparing; returns the
     * first match or null.
     */
    public final WifiConfiguration findConfiguration(String ssid) {
        @SuppressLint("MissingPermission")
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        Iterator<WifiConfiguration> iterator = configurationList.iterator();

        while (iterator.hasNext()) {
            WifiConfiguration configuration = iterator.next();
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * onSuccess and onFailure run on a scheduler thread or the ConnectivityManager callback
     * thread, not necessarily the main thread.
     */
    public interface WifiConnectCallback {
        void onSuccess(Network network);

        void onFailure();

        void onBroadCastSuccess();
    }
}
