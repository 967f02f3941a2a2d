/*
 * Listens for discovery results and reacts to the first device that matches the expected BT3
 * address or name: it stops discovery, unregisters itself, and then either connects the audio
 * profiles or starts bonding, depending on the bond state.
 */
package com.torsazo.ticdevice.adapter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torsazo.ticdevice.util.TicLogger

class Bt3DiscoveryReceiver(
    private val bt3Address: String,
    private val bt3Name: String,
    private val btAdapter: BluetoothAdapter,
    private val adapter: TicWatchAdapter
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent?.action != BluetoothDevice.ACTION_FOUND) {
            return
        }
        val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // The address is checked first, and a device with a different address still matches when
        // its name equals bt3Name; a device with no name is rejected.
        if (device.address != bt3Address) {
            val deviceName = device.name
            if (deviceName == null || deviceName != bt3Name) {
                return
            }
        }
        TicLogger.d("⌚ bt3Discovery: found target ${device.name} (${device.address})")
        btAdapter.cancelDiscovery()
        try {
            adapter.context.unregisterReceiver(this)
        } catch (_: Exception) {
        }
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            adapter.connectHeadsetAndA2dp(btAdapter, device)
        } else {
            adapter.createBondAndConnect(btAdapter, device)
        }
    }
}
