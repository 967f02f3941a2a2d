/*
 * Handles the BLE result of an unbind started through the server-unbind flow and reports it on the
 * handler; a failure carries the code "unbind_failed".
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.device.TicPodsDeviceImpl
import com.torsazo.ticdevice.util.TicLogger

internal class UnbindWithServerCallback(
    private val adapter: TicPodsAdapter,
    private val timeoutRunnable: Runnable,
    private val ticDevice: TicPodsDeviceImpl
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // The timeout is cancelled and pendingUnbindWithServerCallback and isUnbinding are cleared
        // first, so the timeout runnable cannot also fire and the adapter no longer reads as
        // unbinding.
        adapter.handler.removeCallbacks(timeoutRunnable)
        adapter.pendingUnbindWithServerCallback = null
        adapter.isUnbinding = false

        if (success) {
            TicLogger.d("unbindDeviceWithServer: BLE 解绑成功")
            adapter.handler.post {
                adapter.eventListener?.onUnbindWithServerCompleted(ticDevice, true, null)
            }
        } else {
            TicLogger.e("unbindDeviceWithServer: BLE 解绑失败（可能录音中或其他原因）")
            adapter.handler.post {
                adapter.eventListener?.onUnbindWithServerCompleted(
                    ticDevice, false, "unbind_failed"
                )
            }
        }
    }
}
