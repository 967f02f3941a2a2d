/*
 * Receives a device's file list and downloads selected files packet by packet over BLE or WiFi,
 * using "*APP#...#" text requests and acknowledgements. beginFilesList starts the list transfer,
 * and onFilesListPacket joins its packets in listBuffer, parses the JSON into files and reports
 * it. A download walks downloadFiles with downloadIndex and currentPacket: onFileData checks each
 * packet, streams good data to the callback and answers with sendOpusFileRequest or, in checksum
 * mode, sendFileControlV2, then handler message 2 moves on to the next file. A main-looper Handler
 * owns every timeout and resend, and WifiClient status and data events are posted to it.
 * stopDownload and resetDownload cancel pending messages, empty the queue and hand finishedFiles
 * to the callback.
 */
package com.pelbedex.ble.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.CheckAlgorithm;
import com.pelbedex.wifi.WifiClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesReceiver {
    /**
     * Receives list, stream, WiFi status, delete and error events; every use is null-checked, so
     * events are silently dropped while it is unset.
     */
    public PelbeDexBleFilesCallback callback;

    public final PelbeDexBleBluetooth bluetooth;
    public final WifiClient wifiClient;
    /**
     * Holds the list bytes received so far. It stays null until beginFilesList runs, and
     * onFilesListPacket treats null as a list error.
     */
    public byte[] listBuffer;
    public int fileListSize;
    /**
     * The number of list packets the device announced, used to detect the last one.
     */
    public int listPacketCount;
    /**
     * The 1-based number of the list packet expected next; 0 once the list is complete or has
     * failed, which stops the list timeout from being re-armed.
     */
    public int listPacketIndex;
    public int receivedBytes;
    /**
     * Selects the transport for requests and decides which source's data onFileData accepts.
     */
    public boolean useWifi = false;
    /**
     * Position in downloadFiles of the file being downloaded; it can become -1 through
     * findDownloadIndex, which isValidIndex rejects.
     */
    public int downloadIndex;
    /**
     * The 1-based packet number expected next for the current file; it is set to 0 after the last
     * packet, so the final acknowledgement arms no timeout.
     */
    public int currentPacket;
    /**
     * Starts true, and while it is true onFileData drops all incoming data and the resend handlers
     * stay idle.
     */
    public boolean stopped = true;
    /**
     * Sent as 1 or 0 in every opusfile and filect request.
     */
    public boolean isDelete = false;
    // when set, the opened WiFi is connected here instead of being handed to the callback
    public boolean needWifiDelay = false;

    /**
     * The parsed device list. findDownloadIndex skips queued files whose sn is absent from it, and
     * finished files are looked up here by sn.
     */
    public final ArrayList<PelbeDexFile> files = new ArrayList<>();
    /**
     * The queue of files requested for download, walked in order by downloadIndex.
     */
    public final ArrayList<PelbeDexDownloadFile> downloadFiles = new ArrayList<>();
    /**
     * Files completed since the last stop or reset; a copy is passed to onFinished so that
     * clearing this list does not change what the callback holds.
     */
    public final ArrayList<PelbeDexFile> finishedFiles = new ArrayList<>();

    /**
     * Message codes for the handler below. 1 is the 5-second packet timeout, 2 advances to the
     * next file, 3 is a WiFi operation timeout, and 5 is the list timeout.
     */
    public static final int MSG_WIFI_TRANSMIT_TIMEOUT = 4;
    public static final int MSG_WIFI_V2_TRANSMIT_TIMEOUT = 6;
    public static final int MSG_WIFI_V2_CMD_TIMEOUT = 7;

    /**
     * Runs on the main looper, so timeouts, resends and the posted WifiClient events all change
     * this object's state on a single thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Packet timeout. Over BLE while running it resends the current request with
                // status 2. It then always reports a timeout, and notifyException cancels the
                // message-1 timer that the resend had just armed.
                case 1:
                    if (!useWifi && !stopped &&
                            isValidIndex(downloadIndex)) {
                        sendOpusFileRequest(2,
                                downloadFiles.get(downloadIndex).getSn(),
                                currentPacket,
                                downloadFiles.get(downloadIndex).getOffset());
                    }
                    notifyException(useWifi ?
                            FilesReceiverException.FilesExceptionType.WIFI_REQUEST_TIMEOUT :
                            FilesReceiverException.FilesExceptionType.BLE_REQUEST_TIMEOUT,
                            "files request timeout");
                    break;
                // Posted 500 ms after a file's last packet. It restarts at packet 1 on the next
                // queued file that the device list contains, or ends the download when none is
                // left.
                case 2:
                    currentPacket = 1;
                    downloadIndex++;
                    downloadIndex = findDownloadIndex(downloadIndex);
                    if (isValidIndex(downloadIndex)) {
                        // With WiFi and ability 22 the file is requested with a filect command;
                        // otherwise an opusfile request with status 0 is sent.
                        if (useWifi && bluetooth.hasAbility(22)) {
                            sendFileControlV2(false, 0, downloadFiles.get(downloadIndex).getSn(),
                                    currentPacket,
                                    downloadFiles.get(downloadIndex).getOffset());
                        } else {
                            sendOpusFileRequest(0, downloadFiles.get(downloadIndex).getSn(),
                                    currentPacket,
                                    downloadFiles.get(downloadIndex).getOffset());
                        }
                    } else {
                        resetDownload();
                    }
                    break;
                case 3:
                    notifyException(FilesReceiverException.FilesExceptionType.WIFI_OPERATION_TIMEOUT,
                            "wifi operation timeout");
                    break;
                // WiFi resend of the current packet request with status 2. It builds the same text
                // as sendOpusFileRequest but arms no new timeout.
                case MSG_WIFI_TRANSMIT_TIMEOUT:
                    if (useWifi && !stopped &&
                            isValidIndex(downloadIndex)) {
                        PelbeDexDownloadFile file = downloadFiles.get(downloadIndex);
                        int sn = file.getSn();
                        int packet = currentPacket;
                        int offset = file.getOffset();
                        String data = "*APP#opusfile#2#" + sn + "#" + packet +
                                "#" + (isDelete ? 1 : 0) + "#" + offset + "#";
                        if (useWifi) {
                            wifiClient.sendCommand(data, packet != 0);
                        } else {
                            bluetooth.a("opusfile", data.getBytes(), packet != 0, 1000);
                        }
                        BleLog.pi("resend: isWifi = " + useWifi +
                                ", status = 2" +
                                ", sn = " + sn +
                                ", currentPacket = " + packet +
                                ", isDelete = " + isDelete +
                                ", offset = " + offset);
                    }
                    break;
                case 5:
                    notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR,
                            "files list request timeout");
                    break;
                // WiFi resend through sendFileControlV2 with resend true, so the existing
                // message-1 timer is not restarted.
                case MSG_WIFI_V2_TRANSMIT_TIMEOUT:
                    if (useWifi && !stopped && isValidIndex(downloadIndex)) {
                        PelbeDexDownloadFile file = downloadFiles.get(downloadIndex);
                        sendFileControlV2(true, 0, file.getSn(), currentPacket, file.getOffset());
                    }
                    break;
                // Resends a stored WiFi command; the message's obj must be the command String, or
                // the cast throws.
                case MSG_WIFI_V2_CMD_TIMEOUT:
                    if (useWifi && isValidIndex(downloadIndex)) {
                        String cmd = (String) msg.obj;
                        wifiClient.sendCommand(cmd, true);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the WifiClient with the shared handler. Each listener event that reaches the callback
     * or onFileData is posted to that handler rather than run on the caller's thread.
     */
    public FilesReceiver(PelbeDexBleBluetooth bluetooth) {
        this.bluetooth = bluetooth;
        wifiClient = new WifiClient(BleManager.getInstance().getContext(),
                bluetooth, handler, new WifiClient.ActionListener() {
            @Override
            public void onConnected() {
                // With ability 22, CONNECTED is reported only when the READY response arrives, not
                // on the socket connecting.
                if (!bluetooth.hasAbility(22)) {
                    handler.post(() -> {
                        if (callback != null) {
                            callback.onWifiStatus(
                                    PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                        }
                    });
                }
            }

            @Override
            public void onConnecting() {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onWifiStatus(
                                PelbeDexBleFilesCallback.WifiStatus.CONNECTING);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                handler.post(() -> {
                    notifyException(
                            FilesReceiverException.FilesExceptionType.WIFI_CONNECT_ERROR,
                            message);
                });
            }

            @Override
            public void onDisconnected() {
                handler.post(FilesReceiver.this::onWifiStopped);
            }
            @Override
            public void onOpusFile(boolean useCheckSum, int sn, int totalPacket, int currentPacket,
                                   int currentPacketSize, long checkData, byte[] packetData) {
                // WiFi packets enter onFileData with isBle false, so they are kept only while
                // useWifi is true.
                handler.post(() ->
                        onFileData(useCheckSum, false, sn, totalPacket, currentPacket, currentPacketSize, checkData, packetData));
            }

            @Override
            public void onCancelled() {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onWifiStatus(
                                PelbeDexBleFilesCallback.WifiStatus.CANCELLED);
                    }
                });
            }

            @Override
            public void onResponse(ResponseCmd cmd) {
                switch (cmd) {
                    case STOP_DOWNLOAD:
                        BleLog.pi("wifi stopped download");
                        break;
                    case READY:
                        BleLog.pi("wifi is ready");
                        handler.post(() -> {
                            if (callback != null) {
                                callback.onWifiStatus(
                                        PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * Cancels the packet and WiFi-operation timeouts before reporting STOPPED.
     */
    private void onWifiStopped() {
        handler.removeMessages(1);
        handler.removeMessages(3);
        if (callback != null) {
            callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPED);
        }
    }
    /**
     * Starts a list transfer of size bytes in count packets, cancelling any pending list timeout
     * first.
     */
    public final void beginFilesList(int size, int count) {
        handler.removeMessages(5);
        fileListSize = size;
        listPacketCount = count;
        // A zero or negative size or count means there is nothing to fetch, and the callback
        // receives null instead of a list.
        if (size <= 0 || count <= 0) {
            if (callback != null) {
                callback.onFilesList(null);
            }
        } else {
            // Clears any previous list and requests packet 1 with status 0.
            listBuffer = new byte[0];
            files.clear();

            listPacketIndex = 1;
            receivedBytes = 0;
            sendListRequest(0, listPacketIndex);
        }
    }

    /**
     * Sends a list request. Example: status 0, packet 3 gives "*APP#listreq#0#3#".
     */
    public final void sendListRequest(int status, int packet) {
        String data = "*APP#listreq#" + status + "#" + packet + "#";
        bluetooth.a("listreq", data.getBytes(), packet != 0, 250);
        handler.removeMessages(5);
        // Packet 0 is the closing acknowledgement, so only requests for a real packet arm the
        // 5-second list timeout.
        if (packet != 0) {
            handler.sendEmptyMessageDelayed(5, 5000L);
        }
    }

    /**
     * Stops for good: it sets stopped so that late data is dropped, cancels all timers except the
     * list and stored-command messages, tells the device to stop, and reports what has finished.
     */
    public final void stopDownload() {
        stopped = true;
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);
        // Over WiFi the stop command is sent only when ability 22 is present; over BLE it depends
        // on c() being at least 0x16.
        if (useWifi) {
            if (bluetooth.hasAbility(22)) {
                String info = "*APP#filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd() + "#";
                wifiClient.sendCommand(info, true);
            }
        } else {
            if (bluetooth.c() >= 0x16) {
                // ask the device over BLE to stop sending files
                bluetooth.a("filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd(),
                        ("*APP#filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd() + "#").
                                getBytes(), true, 250);
            }
            bluetooth.a(false);
        }
        downloadFiles.clear();
        if (callback != null && !finishedFiles.isEmpty()) {
            callback.onFinished(new ArrayList<>(finishedFiles));
        }
        finishedFiles.clear();
    }

    public void setFilesCallback(PelbeDexBleFilesCallback callback) {
        this.callback = callback;
    }

    /**
     * Ends the download queue without setting stopped and without sending anything to the device;
     * unlike stopDownload it also cancels message 7.
     */
    public final void resetDownload() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_CMD_TIMEOUT);
        downloadFiles.clear();
        if (callback != null && !finishedFiles.isEmpty()) {
            callback.onFinished(new ArrayList<>(finishedFiles));
        }
        finishedFiles.clear();
    }

    /**
     * Handles one list packet and always replies through sendListRequest, except on a fatal list
     * error or a repeat. The status is 0 when accepted, 1 on a checksum mismatch, and 2 on a
     * packet-number or size mismatch.
     */
    public final void onFilesListPacket(int packet, int packetSize, long checkData, byte[] packetData) {
        handler.removeMessages(5);

        int status = 2;
        if (packet != listPacketIndex) {
            BleLog.i("file list packet not match:" + packet + ", " + listPacketIndex);
            // A repeated or older packet number is dropped without a reply, and the timeout is
            // re-armed unless the list is already complete.
            if (packet <= listPacketIndex) {
                if (listPacketIndex != 0) {
                    handler.sendEmptyMessageDelayed(5, 5000L);
                }
                return;
            } else {
                status = 2;
            }
        } else if (packetSize != packetData.length) {
            BleLog.i("file list packet size not match:" + packetSize + ", " + packetData.length);
            status = 2;
        } else {
            // The first argument passed to the checksum depends on comparing c() with 0x12.
            long check = CheckAlgorithm.checkData(
                    bluetooth.c() >= 0x12, packetData);
            if (checkData != check) {
                BleLog.i("file list packet check not match:" + checkData + ", " + check);
                status = 1;
            } else {
                // This guarantees that receivedBytes plus packetSize never exceeds fileListSize,
                // so the growth below can never cut off data.
                if (listBuffer == null || packetSize > fileListSize - receivedBytes) {
                    listPacketIndex = 0;
                    notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR,
                            "file list size is not equal");
                    return;
                }
                int needed = receivedBytes + packetSize;
                // The buffer doubles, capped at fileListSize. Example with fileListSize 1000 and
                // 200-byte packets: 200, 400, 800, then 1000.
                if (needed > listBuffer.length) {
                    listBuffer = Arrays.copyOf(listBuffer,
                            Math.min(fileListSize, Math.max(listBuffer.length * 2, needed)));
                }
                System.arraycopy(packetData, 0, listBuffer, receivedBytes, packetSize);
                receivedBytes += packetSize;
                // On the last packet the buffer length equals fileListSize exactly, so the whole
                // array is decoded without trailing zero bytes.
                if (listPacketIndex == listPacketCount) {
                    // all packets received
                    status = 0;
                    listPacketIndex = 0;
                    if (receivedBytes != fileListSize) {
                        notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR,
                                "file list size is not equal");
                        return;
                    }
                    try {
                        // The bytes are decoded with the platform default charset.
                        String str = new String(listBuffer);
                        JSONArray jsonArray = new JSONArray(str);
                        files.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            PelbeDexFile file = new PelbeDexFile();
                            file.setSn(json.getInt("sn"));
                            file.setName(json.getString("name"));
                            file.setSize(json.getInt("size"));
                            file.setScene(json.getInt("scene"));
                            file.setStartTime(json.getLong("start_time"));
                            file.setEndTime(json.getLong("end_time"));
                            if (json.has("crc")) {
                                file.setCrc(json.getLong("crc"));
                            }
                            // Entries without frame_size default to 80, and entries without
                            // xfer_status default to -1. A missing required key throws and fails
                            // the whole list.
                            if (json.has("frame_size")) {
                                file.setFrameSize(json.getInt("frame_size"));
                            } else {
                                file.setFrameSize(80);
                            }
                            if (json.has("xfer_status")) {
                                file.setTransferStatus(json.getInt("xfer_status"));
                            } else {
                                file.setTransferStatus(-1);
                            }
                            files.add(file);
                        }
                        BleLog.i("file list data : " + str);
                        if (callback != null) {
                            callback.onFilesList(files);
                        }
                    } catch (JSONException ignored) {
                        // A parse failure returns without acknowledging, and listPacketIndex is
                        // already 0, so no timeout follows.
                        notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR,
                                "file list format is wrong");
                        return;
                    }
                } else {
                    // A good packet that is not the last one is acknowledged with status 0 by
                    // requesting the next number.
                    status = 0;
                    listPacketIndex++;
                }
            }
        }
        // After the last packet this sends status 0 with packet 0, a final acknowledgement that
        // arms no timeout.
        sendListRequest(status, listPacketIndex);
    }

    /**
     * Reports OPENED first. With needWifiDelay it connects internally after 500 ms; otherwise it
     * passes the credentials to the callback to connect.
     */
    public final void openWifi(String ssid, int port, String name, int type, String password, String token) {
        handler.removeMessages(3);
        if (callback != null) {
            callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.OPENED);
        }
        if (needWifiDelay) {
            handler.postDelayed(() -> wifiClient.connect(ssid, port, name, type, password, token), 500);
        } else {
            if (callback != null) {
                callback.onWifiOpened(ssid, port, name, type, password, token);
            }
        }
    }

    /**
     * Guards every downloadFiles.get(downloadIndex) call; -1 and any index past the end are
     * rejected.
     */
    public final boolean isValidIndex(int index) {
        return index >= 0 && downloadFiles.size() > index;
    }

    /**
     * Validates one download packet in this order: stopped, transport, index, sn, packet number,
     * size, checksum. Good data is streamed to the callback, and the reply depends on useCheckSum.
     */
    public final void onFileData(boolean useCheckSum, boolean isBle, int sn, int totalPacket, int currentPacket,
                                int currentPacketSize, long checkData, byte[] packetData) {
        if (stopped) {
            BleLog.pi("ignore data because stopped");
            return;
        }
        // BLE data counts only when not using WiFi, and WiFi data only when using it.
        if (isBle == useWifi) {
            BleLog.pi("ignore data : isBle = " + isBle + ", mUseWifi = " + useWifi);
            return;
        }
        if (!isValidIndex(downloadIndex)) {
            BleLog.pi("ignore data : mDownloadOpusIndex = " + downloadIndex +
                    ", size = " + downloadFiles.size());
            return;
        }
        // The request timeout is cancelled before any check. A repeated packet dropped below
        // re-arms it.
        handler.removeMessages(1);
        // Ends as 0 after a good packet, 1 only after a checksum mismatch, and 2 after a wrong sn,
        // a packet number ahead of the expected one, or a size mismatch.
        int status = 1;
        if (sn != (downloadFiles.get(downloadIndex)).getSn()) {
            BleLog.i("opus file sn not match:" + sn + ", " + (downloadFiles.get(downloadIndex)).getSn());
            status = 2;
        } else {
            if (currentPacket != this.currentPacket) {
                BleLog.i("opus file packet not match:" + currentPacket + ", " + this.currentPacket);
                // A repeat of an earlier packet is dropped without a reply and only re-arms the
                // timeout; nothing is re-armed after the last packet, where the expected number is
                // 0.
                if (currentPacket <= this.currentPacket) {
                    if (this.currentPacket != 0) {
                        handler.sendEmptyMessageDelayed(1, 5000);
                    }
                    return;
                } else {
                    status = 2;
                }
            } else {
                if (currentPacketSize != packetData.length) {
                    BleLog.i("opus file packet size not match:" + currentPacketSize + ", " + packetData.length);
                    status = 2;
                } else {
                    long check = CheckAlgorithm.checkData(
                            bluetooth.c() >= 0x12, packetData);
                    if (checkData != check) {
                        BleLog.i("opus file packet check not match:" + checkData + ", " + check);
                        status = 1;
                    } else {
                        status = 0;
                        if (callback != null) {
                            callback.onFileStream(isBle, sn, totalPacket, currentPacket, packetData);
                        }
                        BleLog.pi("download: isWifi = " + useWifi +
                                ", sn = " + sn +
                                ", currentPacket = " + currentPacket +
                                ", totalPackets = " + totalPacket);
                        if (totalPacket == currentPacket) {
                            // Single file download finished.
                            BleLog.pi("sn : " + downloadFiles.get(downloadIndex).getSn() + " is downloaded");
                            this.currentPacket = 0; // last packet: the final ack expects no reply

                            // Matches the finished sn against the device list; a file missing from
                            // that list is finished but not reported.
                            for (PelbeDexFile file : files) {
                                if (sn == file.getSn()) {
                                    finishedFiles.add(file);
                                    break;
                                }
                            }
                            // After the last queued file, non-checksum mode sends the packet-0
                            // acknowledgement before resetDownload reports the finished files.
                            if (downloadFiles.size() - 1 == downloadIndex) {
                                BleLog.pi("download files is done");
                                if (!useCheckSum) {
                                    sendOpusFileRequest(0,
                                            downloadFiles.get(downloadIndex).getSn(),
                                            this.currentPacket,
                                            downloadFiles.get(downloadIndex).getOffset());
                                }

                                resetDownload();
                                return;
                            } else {
                                // Otherwise the move to the next file waits 500 ms, and the code
                                // below still sends this file's packet-0 acknowledgement, or arms
                                // a timeout in checksum mode.
                                handler.sendEmptyMessageDelayed(2, 500);
                            }
                        } else {
                            this.currentPacket++;
                        }
                    }
                }
            }
        }
        // In checksum mode good packets get no reply and only the 5-second timeout is restarted; a
        // bad packet is re-requested only when its number equals the expected one.
        if (useCheckSum) {
            if (status != 0) {
                if (currentPacket == this.currentPacket) {
                    BleLog.pi("opus file retry packet:status = " + status +
                            ", sn = " + sn +
                            ", currentPacket = " + currentPacket +
                            ", totalPackets = " + totalPacket +
                            ", currentPacketSize = " + currentPacketSize +
                            ", checkData = " + checkData +
                            ", packetData.length = " + packetData.length);
                    sendFileControlV2(false,
                            status,
                            downloadFiles.get(downloadIndex).getSn(),
                            this.currentPacket,
                            downloadFiles.get(downloadIndex).getOffset());
                } else if (currentPacket > this.currentPacket) {
                    BleLog.i("opus file ignore packet:status = " + status +
                            ", sn = " + sn +
                            ", currentPacket = " + currentPacket +
                            ", mDownloadOpusPacket = " + this.currentPacket);
                } else {
                    BleLog.w("opus file wrong packet:status = " + status +
                            ", sn = " + sn +
                            ", currentPacket = " + currentPacket +
                            ", totalPackets = " + totalPacket +
                            ", currentPacketSize = " + currentPacketSize +
                            ", checkData = " + checkData +
                            ", packetData.length = " + packetData.length +
                            ", mDownloadOpusPacket = " + this.currentPacket +
                            ", download sn = " + (downloadFiles.get(downloadIndex)).getSn());
                }
            }
            handler.sendEmptyMessageDelayed(1, 5000);
        } else {
            // Without checksum mode every accepted or rejected packet is answered with the status
            // and the packet number expected next.
            sendOpusFileRequest(status,
                    downloadFiles.get(downloadIndex).getSn(),
                    this.currentPacket,
                    downloadFiles.get(downloadIndex).getOffset());
        }
    }

    /**
     * Example: status 0, sn 7, packet 3, no delete, offset 0 gives "*APP#opusfile#0#7#3#0#0#".
     */
    public final void sendOpusFileRequest(int status, int sn, int packet, int offset) {
        String data = "*APP#opusfile#" + status + "#" + sn + "#" + packet +
                "#" + (isDelete ? 1 : 0) + "#" + offset + "#";
        if (useWifi) {
            wifiClient.sendCommand(data, packet != 0);
        } else {
            bluetooth.a("opusfile", data.getBytes(), packet != 0, 1000);
        }
        handler.removeMessages(1);
        // Packet 0 marks a closing acknowledgement, so no response timeout is armed for it.
        if (packet != 0) {
            handler.sendEmptyMessageDelayed(1, 5000);
        }
        BleLog.pi("send: isWifi = " + useWifi + ", status = " + status + ", sn = " + sn + ", currentPacket = " + packet +
                        ", isDelete = " + isDelete +
                        ", offset = " + offset);
    }

    /**
     * Builds the same fields as sendOpusFileRequest under the filect keyword and always passes
     * true to the transport.
     */
    public final void sendFileControlV2(boolean resend, int status, int sn, int packet, int offset) {
        String data = "*APP#filect#" + status + "#" + sn + "#" + packet +
                "#" + (isDelete ? 1 : 0) + "#" + offset + "#";
        if (useWifi) {
            wifiClient.sendCommand(data, true);
        } else {
            bluetooth.a("filect", data.getBytes(), true, 1000);
        }
        // Resends leave the current timer running, so repeated resends do not push the timeout
        // further back.
        if (!resend) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 5000);
        }
        BleLog.pi("send V2: isWifi = " + useWifi + ", sn = " + sn +
                        ", isDelete = " + isDelete +
                        ", offset = " + offset);
    }

    /**
     * Cancels the packet timeout first, so that no timeout report follows an error that has
     * already been reported.
     */
    public final void notifyException(FilesReceiverException.FilesExceptionType type, String message) {
        handler.removeMessages(1);
        if (callback != null) {
            callback.onException(new FilesReceiverException(type, message));
        }
        BleLog.w("FilesReceiverException: type = " + type + ", message = " + message);
    }

    public final void notifyDeleteResult(boolean result, int sn, String message) {
        if (callback != null) {
            callback.onDeleteFile(result, sn, message);
        }
    }

    /**
     * Only logs; it changes no download state.
     */
    public static void onBleStopped(ResponseCmd responseCmd) {
        if (responseCmd == ResponseCmd.STOP_DOWNLOAD) {
            BleLog.pi("ble stopped download");
        }
    }

    /**
     * Requires both a device list and a non-empty queue.
     */
    public final boolean hasFilesToDownload() {
        return !files.isEmpty() && !downloadFiles.isEmpty();
    }

    /**
     * Returns the first queue index at or after offset whose sn appears in the device list, or -1.
     * Example: queued sns [5, 9, 12] with 5 and 12 listed; offset 1 logs sn 9 and returns 2.
     */
    public final int findDownloadIndex(int offset) {
        for (int i = offset; i < downloadFiles.size(); i++) {
            PelbeDexDownloadFile file = downloadFiles.get(i);
            boolean exist = false;
            for (PelbeDexFile f : files) {
                if (file.getSn() == f.getSn()) {
                    exist = true;
                    break;
                }
            }
            if (exist) {
                return i;
            } else {
                BleLog.w("file(sn:" + file.getSn() + ") is not exist");
            }
        }
        return -1;
    }

    /**
     * The cmd values are the numbers sent in "*APP#filecmd#<cmd>#", so STOP_DOWNLOAD gives
     * "*APP#filecmd#0#".
     */
    public enum ResponseCmd {
        STOP_DOWNLOAD(0),
        READY(1),
        ;
        public final int cmd;

        ResponseCmd(int cmd) {
            this.cmd = cmd;
        }

        public int cmd() {
            return cmd;
        }

        /**
         * Unknown codes throw IllegalArgumentException instead of returning null.
         */
        public static ResponseCmd fromCmd(int cmd) {
            for (ResponseCmd responseCmd : values()) {
                if (responseCmd.cmd() == cmd) {
                    return responseCmd;
                }
            }
            throw new IllegalArgumentException("No constant with cmd " + cmd);
        }
    }
}
