/*
 * Completes a pending Flutter connect call from card SDK callbacks. Success disconnects any
 * tracked pods or watch and replies null; an error replies with code connect. The shared replied
 * flag lets only the first of these, or anything else sharing the flag such as BridgeRunnable,
 * answer the result, and later callbacks return early.
 */
package com.torsazo.cbapp

import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.model.TicDeviceError

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

internal class CardConnectCallback(
  private val replied: AtomicBoolean,
  private val bridge: TicnoteDeviceBridge,
  private val result: MethodChannel.Result,
) : CardConnectionCallback {
  override fun onConnected(device: TicCardDevice) {
    if (!replied.compareAndSet(false, true)) return
    bridge.connectedPods?.let {
      // The pending bind is aborted before disconnecting, and disconnect failures are swallowed so
      // the tracked fields are still cleared.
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
    // This variant does not store the card in bridge.connected.
    bridge.mainHandler.post { result.success(null) }
  }

  override fun onDisconnected(device: TicCardDevice) {}

  override fun onError(error: TicDeviceError) {
    if (replied.compareAndSet(false, true)) {
      bridge.mainHandler.post {
        result.error("connect", error.message, flutterErrorDetails(error))
      }
    }
  }
}
