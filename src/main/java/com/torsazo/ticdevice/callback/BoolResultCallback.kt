/*
 * Delivers either a boolean outcome or a device error to the caller.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/** 通用布尔结果回调 */
interface BoolResultCallback {
    fun onResult(value: Boolean)
    fun onError(error: TicDeviceError)
}
