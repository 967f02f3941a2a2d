// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import java.util.ArrayList;

/** What FilesReceiver reports: the file list, file data, Wi-Fi and errors. */
public interface PelbeDexBleFilesCallback {
    enum WifiStatus { OPENED, CONNECTING, CONNECTED, CANCELLED, STOPPED }

    void onWifiStatus(WifiStatus status);

    void onFilesList(ArrayList<PelbeDexFile> files);

    void onFinished(ArrayList<PelbeDexFile> files);

    void onException(FilesReceiverException e);

    void onWifiOpened(String ssid, int port, String name, int type, String password, String token);

    void onFileStream(boolean isBle, int sn, int totalPacket, int currentPacket, byte[] data);

    void onDeleteFile(boolean result, int sn, String message);
}
