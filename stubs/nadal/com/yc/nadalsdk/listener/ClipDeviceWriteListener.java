// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.listener;

import android.bluetooth.BluetoothGattCharacteristic;

/** The Clip pass-through channel: write acks and the watch's notifications. */
public interface ClipDeviceWriteListener {
    void onClipDeviceWrite(BluetoothGattCharacteristic characteristic, int status);

    void onClipDeviceNotify(BluetoothGattCharacteristic characteristic);
}
