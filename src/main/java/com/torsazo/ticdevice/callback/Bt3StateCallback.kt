/*
 * Receives BT3 pairing state, address, name, switch and connection state, or a device error.
 */
package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/** BT3 蓝牙状态 */
interface Bt3StateCallback {
    fun onState(pairedState: Int, bt3Address: String, bt3Name: String, btSwitch: Int, btConnectState: Int)
    fun onError(error: TicDeviceError)
}
