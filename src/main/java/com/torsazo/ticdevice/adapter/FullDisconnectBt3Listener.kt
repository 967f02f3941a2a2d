/*
 * When the headset proxy binds, it calls the hidden headset disconnect for the target device
 * through reflection, then after one second asks the adapter to remove the bond and run
 * safeOnDone.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile

import com.torsazo.ticdevice.util.TicLogger

class FullDisconnectBt3Listener(
    private val targetDevice: BluetoothDevice,
    private val adapter: TicWatchAdapter,
    private val safeOnDone: Runnable
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile != BluetoothProfile.HEADSET) {
            return
        }
        val headset = proxy as? BluetoothHeadset
        if (headset != null) {
            try {
                val disconnectMethod = BluetoothHeadset::class.java.getDeclaredMethod(
                    "disconnect",
                    BluetoothDevice::class.java
                )
                disconnectMethod.isAccessible = true
                disconnectMethod.invoke(headset, targetDevice)
                TicLogger.d("⌚ fullDisconnectBt3: headset disconnect invoked")
            } catch (e: Exception) {
                TicLogger.e("⌚ fullDisconnectBt3: headset disconnect failed: ${e.message}")
            }
        }
        // This is scheduled even when the proxy is not a BluetoothHeadset or the disconnect threw,
        // so bond removal and safeOnDone follow every headset callback, one second after the
        // disconnect attempt.
        adapter.handler.postDelayed({ adapter.removeBondAndFinish(targetDevice, safeOnDone) }, 1000)
    }

    override fun onServiceDisconnected(profile: Int) {}
}
