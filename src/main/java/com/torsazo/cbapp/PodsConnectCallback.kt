/*
 * Drives a pods connect request. The first SDK outcome cancels the connect timeout on the main
 * handler and answers the Flutter call once through repliedPods. Success disconnects any card or
 * watch, stores the pods device, queries battery and schedules a delayed serial-number prefetch. A
 * disconnect or error becomes a Flutter error only if nothing has replied yet.
 */
package com.torsazo.cbapp

import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.model.TicDeviceError

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

internal class PodsConnectCallback(
  private val repliedPods: AtomicBoolean,
  private val bridge: TicnoteDeviceBridge,
  private val connectTimeout: Runnable,
  private val isFirstTimeBind: Boolean,
  private val result: MethodChannel.Result,
) : PodsConnectionCallback {
  override fun onConnected(device: TicPodsDevice) {
    if (!repliedPods.compareAndSet(false, true)) return
    // Removing the timeout runnable keeps it from running after a real outcome, and the flag check
    // already blocks a second reply.
    bridge.mainHandler.removeCallbacks(connectTimeout)
    bridge.connected?.let {
      try {
        bridge.manager()?.disconnectCard(it)
      } catch (_: Exception) {}
      bridge.resetCardAutoSyncState()
      bridge.connected = null
    }
    bridge.connectedWatch?.let {
      try {
        bridge.manager()?.disconnectWatch(it)
      } catch (_: Exception) {}
      bridge.connectedWatch = null
    }
    // Hints are cleared before the new pods are stored, so hints left from earlier pods do not
    // carry over to this device.
    bridge.clearPodsSnHints()
    bridge.connectedPods = device
    try {
      device.queryBattery()
    } catch (_: Exception) {
    }
    bridge.scheduleDelayedPodsSnPrefetch(device.macAddress)

    bridge.robotLog(
      "connectPods SUCCESS mac=${device.macAddress} name=${device.deviceName} " +
        "isFirstTimeBind=$isFirstTimeBind",
    )
    bridge.mainHandler.post { result.success(null) }
  }

  override fun onDisconnected(device: TicPodsDevice) {
    if (repliedPods.compareAndSet(false, true)) {
      bridge.mainHandler.removeCallbacks(connectTimeout)
      bridge.robotLog("connectPods DISCONNECTED before ready mac=${device.macAddress}")
      bridge.mainHandler.post {
        // The message is null, and the MAC travels in the details map.
        result.error("connect_disconnected", null, mapOf("macAddress" to device.macAddress))
      }
    }
    // This check runs even after a reply. A later drop of the stored pods, matched by MAC, aborts
    // a pending bind, clears state and emits podsDisconnected. A drop of any other MAC is ignored.
    if (bridge.connectedPods?.macAddress == device.macAddress) {
      bridge.abortPendingPodsBind("Disconnected during bind")
      bridge.connectedPods = null
      bridge.clearPodsSnHints()
      bridge.emit(
        mapOf(
          "type" to "podsDisconnected",
          "macAddress" to device.macAddress,
          "reason" to "CALLBACK",
        ),
      )
    }
  }

  override fun onError(error: TicDeviceError) {
    if (repliedPods.compareAndSet(false, true)) {
      bridge.mainHandler.removeCallbacks(connectTimeout)
      bridge.mainHandler.post {
        result.error("connect", error.message, flutterErrorDetails(error))
      }
    }
  }
}
