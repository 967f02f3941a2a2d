/*
 * Turns the result of a server bind request into one onBindWithServerCompleted event for the
 * stored device. It logs the outcome and posts the listener call through the adapter's handler.
 * Success reports a null error, and failure passes the server's message through unchanged.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicCardDeviceImpl
import com.torsazo.ticdevice.util.TicLogger

internal class BindDeviceWithServerCallback(
    private val adapter: TicCardAdapter,
    private val device: TicCardDeviceImpl
) : (Boolean, Map<String, Any?>?, String?) -> Unit {
    override fun invoke(success: Boolean, result: Map<String, Any?>?, errorMessage: String?) {
        if (success) {
            TicLogger.d("bindDeviceWithServer: 服务器绑定成功")
            adapter.handler.post {
                // The listener is read when the posted block runs, so if it is null at that moment
                // the event is dropped.
                adapter.eventListener?.onBindWithServerCompleted(device, true, null)
            }
        } else {
            TicLogger.e("bindDeviceWithServer: 服务器绑定失败 $errorMessage")
            adapter.handler.post {
                adapter.eventListener?.onBindWithServerCompleted(device, false, errorMessage)
            }
        }
    }

}
