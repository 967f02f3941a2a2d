// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.data.PelbeDexBleDevice;

/**
 * The command link to one connected pods device. Commands are text ("*APP#name#args#"); the
 * device answers with text ("*DEV#name#values#"), file-list packets and file data. Answers
 * reach FilesReceiver (lists, files, Wi-Fi, deletes) or the link's listener (everything else).
 */
public class PelbeDexBleBluetooth {
    /** The device end of the link. */
    public interface Peer {
        void onAppCommand(PelbeDexBleBluetooth link, String tag, String command);
    }

    /** Answers that FilesReceiver does not take. */
    public interface ResponseListener {
        void onResponse(PelbeDexBleDevice device, String name, String[] values);

        void onAudio(PelbeDexBleDevice device, byte[] data, boolean isChild);
    }

    private final PelbeDexBleDevice device;
    private final Peer peer;
    private final FilesReceiver filesReceiver;
    private volatile ResponseListener listener;
    private volatile boolean fileTransfer;
    private volatile boolean open = true;

    public PelbeDexBleBluetooth(PelbeDexBleDevice device, Peer peer) {
        this.device = device;
        this.peer = peer;
        this.filesReceiver = new FilesReceiver(this);
    }

    public PelbeDexBleDevice getDevice() {
        return device;
    }

    public FilesReceiver getFilesReceiver() {
        return filesReceiver;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    public boolean hasAbility(int ability) {
        return device.hasAbility(ability);
    }

    /** The protocol level (compared with 0x12 and 0x16). */
    public int c() {
        return device.getProtocolVersion();
    }

    /** Sends a text command; reliable commands are acknowledged within [timeoutMs] by the device. */
    public void a(String tag, byte[] data, boolean reliable, int timeoutMs) {
        if (open) {
            peer.onAppCommand(this, tag, new String(data, java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** Turns the high-speed file-transfer mode on or off. */
    public void a(boolean on) {
        fileTransfer = on;
    }

    public boolean isFileTransfer() {
        return fileTransfer;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    // ---- what the device sends ----

    /** A text answer "*DEV#name#v1#v2#...#". */
    public void deliverText(String text) {
        if (!open || !text.startsWith("*DEV#")) {
            return;
        }
        String body = text.substring(5, text.endsWith("#") ? text.length() - 1 : text.length());
        String[] parts = body.split("#", -1);
        String name = parts[0];
        String[] values = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        switch (name) {
            case "filelist":
                filesReceiver.beginFilesList(Integer.parseInt(values[0]), Integer.parseInt(values[1]));
                break;
            case "wifiopen":
                filesReceiver.openWifi(values[0], Integer.parseInt(values[1]), values[2], Integer.parseInt(values[3]), values[4], values[5]);
                break;
            case "delete":
                filesReceiver.notifyDeleteResult("0".equals(values[1]), Integer.parseInt(values[0]), values.length > 2 ? values[2] : "");
                break;
            default:
                ResponseListener l = listener;
                if (l != null) {
                    l.onResponse(device, name, values);
                }
        }
    }

    public void deliverListPacket(int packet, int packetSize, long check, byte[] data) {
        if (open) {
            filesReceiver.onFilesListPacket(packet, packetSize, check, data);
        }
    }

    public void deliverFileData(boolean isBle, int sn, int totalPacket, int currentPacket, int size, long check, byte[] data) {
        if (open) {
            filesReceiver.onFileData(false, isBle, sn, totalPacket, currentPacket, size, check, data);
        }
    }

    public void deliverAudio(byte[] data, boolean isChild) {
        ResponseListener l = listener;
        if (open && l != null) {
            l.onAudio(device, data, isChild);
        }
    }
}
