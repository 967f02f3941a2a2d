/*
 * Delivers a dial's width, height and corner radius, or a device error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/** 表盘基本信息 */
interface DialParamsCallback {
    fun onParams(width: Int, height: Int, cornerRadius: Int)
    fun onError(error: TicDeviceError)
}
