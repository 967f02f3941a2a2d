// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.ble.open;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.yc.nadalsdk.scan.UteScanCallback;
import com.yc.nadalsdk.scan.UteScanDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import standin.watch.StandInWatch;

/** The SDK's entry point: scanning, the link to one watch, and that link's commands. */
public class UteBleClient {
    private static UteBleClient instance;

    private final UteBleConnection connection = new UteBleConnection();
    private boolean supportUserIdPair;
    private Timer scanTimer;

    private UteBleClient() {
    }

    public static synchronized UteBleClient initialize(Context context) {
        if (instance == null) {
            instance = new UteBleClient();
        }
        return instance;
    }

    public void setSupportUserIdPair(boolean support) {
        supportUserIdPair = support;
    }

    public boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Reports each watch in range on a scan thread, then the list when [timeMs] has passed. */
    public synchronized void scanDevice(UteScanCallback callback, long timeMs) {
        cancelScan();
        if (!isBluetoothEnable()) {
            callback.onScanFailed(1);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<UteScanDevice> found = new ArrayList<>();
        Timer timer = new Timer("UteScan", true);
        scanTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (StandInWatch watch : StandInWatch.inRange()) {
                    UteScanDevice device = new UteScanDevice(adapter.getRemoteDevice(watch.macAddress), watch.rssi, watch.scanRecord());
                    found.add(device);
                    callback.onScanning(device);
                }
            }
        }, 10);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onScanComplete(found);
                timer.cancel();
            }
        }, timeMs);
    }

    public synchronized void cancelScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    public boolean isConnected() {
        return connection.watch() != null;
    }

    public boolean isConnected(String address) {
        StandInWatch watch = connection.watch();
        return watch != null && watch.macAddress.equalsIgnoreCase(address);
    }

    public boolean isConnectedGatt() {
        return isConnected();
    }

    /** Connects to the watch with this address; the state listener hears how it goes. */
    public boolean connect(String address) {
        StandInWatch watch = StandInWatch.find(address);
        connection.connect(watch, address);
        return watch != null;
    }

    public void disconnect() {
        connection.disconnect();
    }

    public UteBleConnection getUteBleConnection() {
        return connection;
    }
}
