/*
 * Connection events for a TicPodsDevice; onDisconnected has an empty default body, so implementers
 * may leave it out.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 耳机连接回调
 */
interface PodsConnectionCallback {
    fun onConnected(device: TicPodsDevice)
    fun onDisconnected(device: TicPodsDevice) {}
    fun onError(error: TicDeviceError)
}
