/*
 * Reports OTA upgrade progress as a Float, completion, or a TicDeviceError.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * OTA 升级回调
 */
interface OtaCallback {
    fun onProgress(progress: Float)
    fun onCompleted()
    fun onError(error: TicDeviceError)
}
