/*
 * Receives watch-face parameters on success or a TicDeviceError on failure.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

interface WatchFaceParamsCallback {
    fun onParams(params: WatchFaceParams)
    fun onError(error: TicDeviceError)
}
