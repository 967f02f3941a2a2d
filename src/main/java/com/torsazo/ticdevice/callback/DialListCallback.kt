/*
 * Delivers a list of dial descriptions, or a device error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/** 表盘列表 */
interface DialListCallback {
    fun onList(dials: List<DialInfo>)
    fun onError(error: TicDeviceError)
}
