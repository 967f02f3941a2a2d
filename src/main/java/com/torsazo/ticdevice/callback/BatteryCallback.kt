/*
 * Receives a battery query result as three levels, or a TicDeviceError on failure.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 电量查询回调（与 BatteryInfo 同序：左、右、盒；单体设备只有第一个）
 */
interface BatteryCallback {
    fun onBattery(leftLevel: Int, rightLevel: Int, caseLevel: Int)
    fun onError(error: TicDeviceError)
}
