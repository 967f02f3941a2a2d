/*
 * Predicate over device-map entries that keeps only devices whose isConnected is false, as used
 * with filter.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl

internal object NotConnectedEntryFilter : (Map.Entry<String, TicPodsDeviceImpl>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, TicPodsDeviceImpl>): Boolean =
        !entry.value.isConnected
}
