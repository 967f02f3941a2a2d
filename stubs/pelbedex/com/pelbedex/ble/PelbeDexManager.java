// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import standin.pods.StandInPods;

/** Scanning, connecting and the device-level commands (bind state, deleting a recording). */
public final class PelbeDexManager {
    public interface Listener {
        void onDeviceFound(PelbeDexBleDevice device);

        void onScanFinished();

        void onConnected(PelbeDexBleDevice device, PelbeDexBleBluetooth link);

        void onConnectFailed(PelbeDexBleDevice device, String reason);

        void onDisconnected(PelbeDexBleDevice device);
    }

    private static final PelbeDexManager INSTANCE = new PelbeDexManager();
    private final Map<String, PelbeDexBleBluetooth> links = new ConcurrentHashMap<>();
    private volatile Listener listener;
    private Timer scanTimer;

    private PelbeDexManager() {
    }

    public static PelbeDexManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        BleManager.getInstance().init(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Reports each pods device in range, then the end of the scan after [timeMs] (0: no end). */
    public synchronized void startScan(long timeMs) {
        // A scan already running is replaced, not finished.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        Timer timer = new Timer("PelbeDexScan", true);
        scanTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Listener l = listener;
                // Devices come from StandInPods.inRange() in one pass on the timer thread, 10 ms
                // after the call. Nothing in this stub scans over Bluetooth or checks the adapter
                // first.
                for (StandInPods pods : StandInPods.inRange()) {
                    if (l != null) {
                        l.onDeviceFound(pods.device);
                    }
                }
            }
        }, 10);
        if (timeMs > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopScan();
                }
            }, timeMs);
        }
    }

    public synchronized void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
            Listener l = listener;
            if (l != null) {
                l.onScanFinished();
            }
        }
    }

    public void connect(PelbeDexBleDevice device) {
        StandInPods.worker(() -> {
            Listener l = listener;
            StandInPods pods = StandInPods.find(device.getMac());
            // In this stub, connecting reads the StandInPods entry's inRange and answersConnect
            // flags instead of using a radio. When answersConnect is false, the listener hears
            // neither onConnected nor onConnectFailed.
            if (pods == null || !pods.inRange || !isBluetoothEnabled()) {
                if (l != null) {
                    l.onConnectFailed(device, pods == null ? "device not found" : "device out of range");
                }
                return;
            }
            if (!pods.answersConnect) {
                return;
            }
            PelbeDexBleBluetooth link = new PelbeDexBleBluetooth(pods.device, pods);
            links.put(device.getMac(), link);
            pods.attach(link, () -> {
                links.remove(device.getMac());
                Listener l2 = listener;
                if (l2 != null) {
                    l2.onDisconnected(pods.device);
                }
            });
            if (l != null) {
                l.onConnected(pods.device, link);
            }
        });
    }

    public void disconnect(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth link = links.remove(device.getMac());
        StandInPods pods = StandInPods.find(device.getMac());
        if (link != null && pods != null) {
            pods.detach(link);
        }
    }

    public PelbeDexBleBluetooth getLink(String mac) {
        return links.get(mac);
    }

    /** Marks the device bound (or not) on the device itself. */
    public void boundDevice(PelbeDexBleDevice device, boolean bound) {
        PelbeDexBleBluetooth link = links.get(device.getMac());
        if (link != null) {
            link.a("bind", ("*APP#bind#" + (bound ? 1 : 0) + "#").getBytes(), true, 1000);
        }
    }

    /** Deletes one recording; the result comes back through FilesReceiver's onDeleteFile. */
    public void deleteRecordFile(PelbeDexBleDevice device, int sn, String name) {
        PelbeDexBleBluetooth link = links.get(device.getMac());
        if (link != null) {
            link.a("delete", ("*APP#delete#" + sn + "#" + name + "#").getBytes(), true, 1000);
        }
    }
}
