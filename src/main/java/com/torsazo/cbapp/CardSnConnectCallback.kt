/*
 * Handles SDK callbacks for a card connect started by serial number and answers the Flutter call
 * once through the shared replied flag. On success it drops any tracked pods or watch, records the
 * card as bridge.connected, requests battery, emits a cardReady event with MAC and name, logs, and
 * then replies null. An error replies with code connect.
 */
package com.torsazo.cbapp

import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.model.TicDeviceError

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

internal class CardSnConnectCallback(
  private val replied: AtomicBoolean,
  private val bridge: TicnoteDeviceBridge,
  private val sn: String,
  private val result: MethodChannel.Result,
) : CardConnectionCallback {
  override fun onConnected(device: TicCardDevice) {
    if (!replied.compareAndSet(false, true)) return
    bridge.connectedPods?.let {
      bridge.abortPendingPodsBind("Disconnected during bind")
      try {
        bridge.manager()?.disconnectPods(it)
      } catch (_: Exception) {}
      bridge.connectedPods = null
      bridge.clearPodsSnHints()
    }
    bridge.connectedWatch?.let {
      try {
        bridge.manager()?.disconnectWatch(it)
      } catch (_: Exception) {}
      bridge.connectedWatch = null
    }
    bridge.connected = device
    // queryBattery failures are ignored, so a battery problem never fails an otherwise successful
    // connect.
    try {
      device.queryBattery()
    } catch (_: Exception) {
    }
    bridge.emit(
      mapOf(
        "type" to "cardReady",
        "macAddress" to device.macAddress,
        "name" to device.deviceName,
      ),
    )
    bridge.robotLog(
      "connectCardBySerial SUCCESS sn=$sn mac=${device.macAddress} " +
        "name=${device.deviceName}",
    )
    // The reply is posted last, after the state change, event and log.
    bridge.mainHandler.post { result.success(null) }
  }

  /**
   * A drop reported here changes no state and sends no reply.
   */
  override fun onDisconnected(device: TicCardDevice) {}

  override fun onError(error: TicDeviceError) {
    if (replied.compareAndSet(false, true)) {
      bridge.mainHandler.post {
        result.error("connect", error.message, flutterErrorDetails(error))
      }
    }
  }
}
