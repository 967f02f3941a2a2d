// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.wifi;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import com.pelbedex.ble.bluetooth.FilesReceiver;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.utils.BleLog;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * File transfer over the device's own Wi-Fi: joins its access point through WifiConnector, then
 * opens a TCP link to the device (host [name], [port]) and exchanges frames: type 1 text
 * ("*APP#…#" / "*DEV#…#"), type 2 file data (sn, total, current, size, check, bytes).
 */
public class WifiClient {
    public interface ActionListener {
        void onConnected();

        void onConnecting();

        void onFailure(String message);

        void onDisconnected();

        void onOpusFile(boolean useCheckSum, int sn, int totalPacket, int currentPacket, int currentPacketSize, long checkData, byte[] data);

        void onCancelled();

        void onResponse(FilesReceiver.ResponseCmd cmd);
    }

    private final Context context;
    private final PelbeDexBleBluetooth bluetooth;
    private final Handler handler;
    private final ActionListener listener;
    private WifiConnector connector;
    private volatile Socket socket;
    private volatile DataOutputStream out;

    public WifiClient(Context context, PelbeDexBleBluetooth bluetooth, Handler handler, ActionListener listener) {
        this.context = context;
        this.bluetooth = bluetooth;
        this.handler = handler;
        this.listener = listener;
    }

    public void connect(String ssid, int port, String name, int type, String password, String token) {
        handler.post(listener::onConnecting);
        connector = new WifiConnector(context, new WifiConnector.WifiConnectCallback() {
            @Override
            public void onSuccess(Network network) {
                new Thread(() -> openLink(network, name, port, token), "PodsWifiLink").start();
            }

            @Override
            public void onFailure() {
                handler.post(() -> listener.onFailure("wifi connect failed"));
            }

            @Override
            public void onBroadCastSuccess() {
            }
        });
        connector.connectWifi(ssid, password, WifiConnector.WifiCapability.values()[Math.min(type, WifiConnector.WifiCapability.values().length - 1)], false);
    }

    private void openLink(Network network, String host, int port, String token) {
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), 5000);
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
            send(1, ("*APP#hello#" + token + "#").getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (!s.isClosed()) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == 1) {
                    text(new String(payload, StandardCharsets.UTF_8));
                } else if (type == 2) {
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(payload);
                    int sn = b.getInt();
                    int total = b.getInt();
                    int cur = b.getInt();
                    int size = b.getInt();
                    long check = b.getLong();
                    byte[] data = new byte[b.remaining()];
                    b.get(data);
                    handler.post(() -> listener.onOpusFile(false, sn, total, cur, size, check, data));
                }
            }
        } catch (IOException e) {
            BleLog.w("wifi link closed: " + e.getMessage());
            boolean wasOpen = out != null;
            close();
            handler.post(wasOpen ? listener::onDisconnected : () -> listener.onFailure(String.valueOf(e.getMessage())));
        }
    }

    private void text(String text) {
        if (text.startsWith("*DEV#hello#")) {
            handler.post(listener::onConnected);
        } else if (text.startsWith("*DEV#filecmd#")) {
            int cmd = Integer.parseInt(text.split("#")[2]);
            handler.post(() -> listener.onResponse(cmd == 0 ? FilesReceiver.ResponseCmd.STOP_DOWNLOAD : FilesReceiver.ResponseCmd.READY));
        } else if (text.startsWith("*DEV#cancel#")) {
            handler.post(listener::onCancelled);
        }
    }

    private synchronized void send(int type, byte[] payload) throws IOException {
        DataOutputStream o = out;
        if (o == null) {
            throw new IOException("wifi link not open");
        }
        o.writeByte(type);
        o.writeInt(payload.length);
        o.write(payload);
        o.flush();
    }

    /** Sends a text command over the Wi-Fi link (reliable ones are acknowledged by the device). */
    public void sendCommand(String command, boolean reliable) {
        new Thread(() -> {
            try {
                send(1, command.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                handler.post(() -> listener.onFailure(String.valueOf(e.getMessage())));
            }
        }, "PodsWifiSend").start();
    }

    public void close() {
        Socket s = socket;
        socket = null;
        out = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
