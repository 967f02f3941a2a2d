/*
 * Handles the headset profile proxy for one device and then moves on to A2DP. An already connected
 * headset goes straight to connectA2dp; otherwise a priority change and a hidden connect are tried
 * through reflection, the proxy is released, and A2DP follows three seconds later.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile

import com.torsazo.ticdevice.util.TicLogger

class HeadsetServiceListener(
    private val device: BluetoothDevice,
    private val adapter: TicWatchAdapter,
    private val btAdapter: BluetoothAdapter
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile != BluetoothProfile.HEADSET) {
            return
        }
        val headset = proxy as? BluetoothHeadset ?: return
        val connectionState = headset.getConnectionState(device)
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            TicLogger.d("⌚ Headset already connected, connecting A2DP")
            // A2DP is requested at once, before the proxy is closed, unlike the three-second wait
            // on the connect path below.
            adapter.connectA2dp(btAdapter, device)
            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset)
            return
        }
        // setPriority and connect are hidden APIs, so they are called through reflection
        try {
            val setPriority = BluetoothHeadset::class.java.getMethod(
                "setPriority",
                BluetoothDevice::class.java,
                Int::class.javaPrimitiveType
            )
            setPriority.isAccessible = true
            // Failures here are skipped silently.
            setPriority.invoke(headset, device, 100)
        } catch (_: Exception) {
        }
        try {
            val connectMethod = BluetoothHeadset::class.java.getDeclaredMethod(
                "connect",
                BluetoothDevice::class.java
            )
            connectMethod.isAccessible = true
            val ok = connectMethod.invoke(headset, device) as? Boolean
            TicLogger.d("⌚ Headset connect invoked: $ok")
        } catch (e: Exception) {
            TicLogger.e("⌚ Headset connect failed: ${e.message}")
        }
        btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset)
        // A2DP is scheduled even when the headset connect threw or returned false, and connectA2dp
        // runs later on the adapter handler's thread.
        adapter.handler.postDelayed({ adapter.connectA2dp(btAdapter, device) }, 3000)
    }

    override fun onServiceDisconnected(profile: Int) {}
}
