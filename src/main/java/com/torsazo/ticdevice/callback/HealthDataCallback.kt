/*
 * Delivers health data of any type T, or a device error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 健康数据回调
 */
interface HealthDataCallback<T> {
    fun onData(data: T)
    fun onError(error: TicDeviceError)
}
