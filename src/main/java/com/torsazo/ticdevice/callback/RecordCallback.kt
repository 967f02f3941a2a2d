/*
 * Result of a recording operation: a possibly null record id, or an error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 录音操作回调
 */
interface RecordCallback {
    fun onSuccess(recordId: String?)
    fun onError(error: TicDeviceError)
}
