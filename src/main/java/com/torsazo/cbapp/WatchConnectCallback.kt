/*
 * Completes a watch connect request from SDK callbacks and replies to Flutter once through the
 * repliedWatch flag. Success disconnects any tracked card, resetting its auto-sync state, and any
 * pods, then stores the watch. An error replies with code connect. Unlike the pods callback, this
 * one cancels no timeout, and an early disconnect sends no reply.
 */
package com.torsazo.cbapp

import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.model.TicDeviceError

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

internal class WatchConnectCallback(
  private val repliedWatch: AtomicBoolean,
  private val bridge: TicnoteDeviceBridge,
  private val result: MethodChannel.Result,
) : WatchConnectionCallback {
  override fun onConnected(device: TicWatchDevice) {
    if (!repliedWatch.compareAndSet(false, true)) return
    bridge.connected?.let {
      try {
        bridge.manager()?.disconnectCard(it)
      } catch (_: Exception) {}
      bridge.resetCardAutoSyncState()
      bridge.connected = null
    }
    bridge.connectedPods?.let {
      bridge.abortPendingPodsBind("Disconnected during bind")
      try {
        bridge.manager()?.disconnectPods(it)
      } catch (_: Exception) {}
      bridge.connectedPods = null
      bridge.clearPodsSnHints()
    }
    bridge.connectedWatch = device
    bridge.robotLog(
      "connectWatch SUCCESS mac=${device.macAddress} name=${device.deviceName}",
    )
    bridge.mainHandler.post { result.success(null) }
  }

  override fun onDisconnected(device: TicWatchDevice) {
    // This runs regardless of the reply flag. Only a drop of the currently stored watch, matched
    // by MAC, clears it and emits watchDisconnected.
    if (bridge.connectedWatch?.macAddress == device.macAddress) {
      bridge.connectedWatch = null
      bridge.emit(
        mapOf(
          "type" to "watchDisconnected",
          "macAddress" to device.macAddress,
          "reason" to "CALLBACK",
        ),
      )
    }
  }

  override fun onError(error: TicDeviceError) {
    if (repliedWatch.compareAndSet(false, true)) {
      bridge.mainHandler.post {
        result.error("connect", error.message, flutterErrorDetails(error))
      }
    }
  }
}
