/*
 * Handles the callback for an A2DP profile proxy: once bound, it checks whether the target device
 * is already connected and, if not, tries a priority change and then a connect through reflection.
 * Callbacks for any other profile, or a proxy that is not a BluetoothA2dp, end it early.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile

import com.torsazo.ticdevice.util.TicLogger

/**
 * Connects the A2DP profile to one device once the A2DP proxy is bound, then closes the proxy.
 */
class A2dpServiceListener(
    private val device: BluetoothDevice,
    private val btAdapter: BluetoothAdapter
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
        if (profile != BluetoothProfile.A2DP) {
            return
        }
        val a2dp = proxy as? BluetoothA2dp ?: return
        val connectionState = a2dp.getConnectionState(device)
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            TicLogger.d("⌚ A2DP already connected")
            btAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp)
            return
        }
        // setPriority and connect are hidden APIs, so they are called through reflection
        try {
            val setPriority = BluetoothA2dp::class.java.getMethod(
                "setPriority",
                BluetoothDevice::class.java,
                Int::class.javaPrimitiveType
            )
            setPriority.isAccessible = true
            // A failed priority change is ignored silently, and the connect attempt below still
            // runs.
            setPriority.invoke(a2dp, device, 100)
        } catch (_: Exception) {
        }
        try {
            val connectMethod = BluetoothA2dp::class.java.getDeclaredMethod(
                "connect",
                BluetoothDevice::class.java
            )
            connectMethod.isAccessible = true
            // The hidden method's result is only logged; null here means the call returned
            // something other than a Boolean.
            val ok = connectMethod.invoke(a2dp, device) as? Boolean
            TicLogger.d("⌚ A2DP connect invoked: $ok")
        } catch (e: Exception) {
            TicLogger.e("⌚ A2DP connect failed: ${e.message}")
        }
        // The proxy is closed after the connect attempt whether it succeeded or threw, so it is
        // held only for this single attempt.
        btAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp)
    }

    override fun onServiceDisconnected(profile: Int) {}
}
