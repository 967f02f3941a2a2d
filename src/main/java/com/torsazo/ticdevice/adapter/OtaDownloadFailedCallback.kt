/*
 * Reports a failed OTA firmware download on the adapter's handler. Child devices go to
 * onChildOtaCompleted, which gets no message, and other devices go to onOtaCompleted with the
 * error text.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.util.TicLogger

internal class OtaDownloadFailedCallback(
    private val deviceType: String,
    private val adapter: TicPodsAdapter,
    private val isChildDevice: Boolean,
    private val device: TicPodsDeviceImpl
) : (String) -> Unit {
    override fun invoke(error: String) {
        TicLogger.e("startOtaWithUrl: $deviceType download failed: $error")
        adapter.handler.post {
            if (isChildDevice) {
                adapter.eventListener?.onChildOtaCompleted(device, false)
            } else {
                adapter.eventListener?.onOtaCompleted(device, false, "下载失败: $error")
            }
        }
    }
}
