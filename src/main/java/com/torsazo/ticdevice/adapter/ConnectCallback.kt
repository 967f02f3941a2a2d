/*
 * Wraps a caller's CardConnectionCallback with timeout handling and adapter bookkeeping.
 * connectTimedOut is a flag shared with the timeout runnable. Once the flag is set, a late connect
 * is ignored and disconnect or error events are not forwarded to the caller. Disconnect and error
 * still always cancel the pending timeout and call cleanupAllState.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger
import kotlin.jvm.internal.Ref

class ConnectCallback(
    private val connectTimedOut: Ref.BooleanRef,
    private val adapter: TicCardAdapter,
    private val timeoutRunnable: Runnable,
    private val cardDevice: TicCardDeviceImpl,
    private val callback: CardConnectionCallback
) : CardConnectionCallback {
    override fun onConnected(connectedDevice: TicCardDevice) {
        if (connectTimedOut.element) return
        adapter.handler.removeCallbacks(timeoutRunnable)
        TicLogger.d("✅ BLE 连接成功, 自动握手...")
        cardDevice.isConnected = true
        // Registers the device by MAC address before the handshake is sent; onConnected is not
        // forwarded to the caller here.
        adapter.connectedDevices[cardDevice.macAddress] = cardDevice
        // 连接后自动发送握手
        adapter.bleManager.sendHandshake()
    }

    override fun onDisconnected(disconnectedDevice: TicCardDevice) {
        adapter.handler.removeCallbacks(timeoutRunnable)
        cardDevice.isConnected = false
        adapter.connectedDevices.remove(cardDevice.macAddress)
        // Cleanup runs even after a timeout, so the state is reset even when the caller is no
        // longer told about the event.
        adapter.cleanupAllState()
        if (!connectTimedOut.element) {
            callback.onDisconnected(cardDevice)
        }
    }

    override fun onError(error: TicDeviceError) {
        adapter.handler.removeCallbacks(timeoutRunnable)
        adapter.cleanupAllState()
        // 连接失败或错误时，清理所有状态
        if (!connectTimedOut.element) {
            callback.onError(error)
        }
    }
}
