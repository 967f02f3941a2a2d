/*
 * Passes the card device on connect and disconnect, or reports a device error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 卡片连接回调
 */
interface CardConnectionCallback {
    fun onConnected(device: TicCardDevice)
    fun onDisconnected(device: TicCardDevice)
    fun onError(error: TicDeviceError)
}
