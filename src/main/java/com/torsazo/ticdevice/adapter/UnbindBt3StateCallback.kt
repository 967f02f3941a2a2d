/*
 * Receives the BT3 state query result and continues the unbind by calling doResetAndDisconnect
 * with the paired flag and the BT3 address.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.callback.Bt3StateCallback
import com.torsazo.ticdevice.device.TicWatchDeviceImpl
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.util.TicLogger

import kotlin.jvm.internal.Ref

class UnbindBt3StateCallback(
    private val bt3Paired: Ref.BooleanRef,
    private val bt3Addr: Ref.ObjectRef<String>,
    private val adapter: TicWatchAdapter,
    private val device: TicWatchDeviceImpl,
    private val sn: String,
    private val clearHistory: Boolean
) : Bt3StateCallback {
    override fun onState(
        pairedState: Int,
        bt3Address: String,
        bt3Name: String,
        btSwitch: Int,
        btConnectState: Int
    ) {
        // Only a pairedState of 1 counts as paired; both values are also written into the shared
        // Ref holders, where the caller can read them.
        bt3Paired.element = (pairedState == 1)
        bt3Addr.element = bt3Address
        TicLogger.d("⌚ unbindDeviceWithServer: BT3 状态 pairedState=$pairedState")
        adapter.doResetAndDisconnect(device, sn, clearHistory, bt3Paired.element, bt3Addr.element)
    }

    override fun onError(error: TicDeviceError) {
        TicLogger.e("⌚ unbindDeviceWithServer: 查询 BT3 失败, 视为无 BT3")
        // On failure the Ref holders stay unchanged, and the reset proceeds as if no BT3 were
        // paired, with an empty address.
        adapter.doResetAndDisconnect(device, sn, clearHistory, false, "")
    }
}
