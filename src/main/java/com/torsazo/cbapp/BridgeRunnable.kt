package com.torsazo.cbapp

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

/** Replies with a timeout error if the connect attempt has not been answered yet. */
internal class BridgeRunnable(
  private val replied: AtomicBoolean,
  private val bridge: TicnoteDeviceBridge,
  private val sn: String,
  private val timeout: Long,
  private val result: MethodChannel.Result,
) : Runnable {
  override fun run() {
    // The flag is shared with the connect callback, so only the first of timeout or callback
    // answers the Result.
    if (!replied.compareAndSet(false, true)) return
    result.error(
      "connect_timeout",
      "Connect to SN '$sn' timed out after ${timeout} ms",
      null,
    )
  }
}
