/*
 * Handles the server's answer to a bind request and reports it to the adapter's event listener. On
 * failure it first undoes the BLE binding with boundDevice(nvDevice, false), unless the error text
 * contains "already bound" in any letter case, and then reports false with the error.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.util.TicLogger
import com.pelbedex.ble.data.PelbeDexBleDevice

internal class BindWithServerCallback(
    private val adapter: TicPodsAdapter,
    private val device: TicPodsDeviceImpl,
    private val nvDevice: PelbeDexBleDevice
) : (Boolean, Map<String, Any?>?, String?) -> Unit {
    override fun invoke(success: Boolean, response: Map<String, Any?>?, error: String?) {
        if (success) {
            TicLogger.d("bindDeviceWithServer: 服务器绑定成功")
            // The listener is called directly, not through adapter.handler, so it runs on
            // whichever thread invokes this callback.
            @Suppress("UNCHECKED_CAST")
            adapter.eventListener?.onBindWithServerCompleted(device, true, response as Map<String, Any>?, null)
        } else {
            // 服务器返回"已绑定"时跳过回滚
            val isAlreadyBound = error?.contains("already bound", ignoreCase = true) == true
            if (isAlreadyBound) {
                TicLogger.d("bindDeviceWithServer: 服务器返回已绑定，跳过回滚 BLE")
            } else {
                TicLogger.e("bindDeviceWithServer: 服务器绑定失败($error), 回滚 BLE 绑定")
                // A rollback exception is only logged, so the failure event below still goes out.
                try {
                    adapter.pelbeDexManager.boundDevice(nvDevice, false)
                } catch (e: Exception) {
                    TicLogger.e("bindDeviceWithServer: 回滚 BLE 绑定失败: ${e.message}")
                }
            }
            adapter.eventListener?.onBindWithServerCompleted(device, false, null, error)
        }
    }
}
