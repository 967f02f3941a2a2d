/*
 * Hands a fetched device list to the callback with no error message.
 */
package com.torsazo.ticdevice.network

internal fun notifyDevices(callback: (List<Map<String, Any>>?, String?) -> Unit, devices: List<Map<String, Any>>) {
    callback(devices, null)
}
