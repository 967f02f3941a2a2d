/*
 * Waits for bond-state broadcasts about one device and, once that device reports bonded, stops
 * listening and schedules the headset and A2DP connection on the adapter's handler after 500 ms.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torsazo.ticdevice.util.TicLogger

class BondReceiver(
    private val device: BluetoothDevice,
    private val adapter: TicWatchAdapter,
    private val btAdapter: BluetoothAdapter
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
            return
        }
        val eventDevice = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
        // Devices are matched by address, and events for other devices or other bond states leave
        // the receiver registered.
        if (eventDevice != null && eventDevice.address == device.address) {
            if (eventDevice.bondState == BluetoothDevice.BOND_BONDED) {
                TicLogger.d("⌚ createBondAndConnect: bonded, connecting profiles")
                try {
                    // Unregistering first keeps a repeated bonded event from scheduling a second
                    // connection, and the exception is swallowed if the receiver is already
                    // unregistered.
                    adapter.context.unregisterReceiver(this)
                } catch (_: Exception) {
                }
                adapter.handler.postDelayed({
                    adapter.connectHeadsetAndA2dp(btAdapter, eventDevice)
                }, 500)
            }
        }
    }
}
