/*
 * Signals success with no value, or failure as a TicDeviceError.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 无返回值操作的结果回调
 */
interface ResultCallback {
    fun onSuccess()
    fun onError(error: TicDeviceError)
}
