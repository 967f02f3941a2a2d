/*
 * Receives watch link events; connect and disconnect pass the device, failures a TicDeviceError.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.model.TicDeviceError

interface WatchConnectionCallback {
    fun onConnected(device: TicWatchDevice)
    fun onDisconnected(device: TicWatchDevice)
    fun onError(error: TicDeviceError)
}
