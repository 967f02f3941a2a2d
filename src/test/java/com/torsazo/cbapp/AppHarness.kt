/*
 * Builds the app for a test under Robolectric. StandInCloud is started when the harness is
 * created. start() clears the SDK's static state, turns Bluetooth on, grants permissions, installs
 * the card, starts AccessPoints and launches MainActivity. Dart's side of the bridge is played
 * through the engine's dartSide: send invokes a method on CHANNEL, and every "event" call coming
 * back is queued in events. call and event drive the main looper through runUntil until a reply or
 * a matching event arrives. start() must run before any other method, and stop() must run after
 * the test.
 */
package com.torsazo.cbapp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.card.AccessPoints
import standin.card.StandInCard
import standin.pods.StandInPods
import standin.server.StandInCloud
import standin.watch.StandInWatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The app as the start runs it: the cloud stand-in, a card, pods and a watch in range, and
 * MainActivity started under Robolectric; [call] plays Flutter's Dart side on the bridge channel.
 */
class AppHarness {
    companion object {
        const val CHANNEL = "com.torsazo.cbapp/ticnote_device"
        const val CARD_MAC = "C0:11:22:33:44:01"
        const val PODS_MAC = "D0:11:22:33:44:02"
        const val WATCH_MAC = "E0:11:22:33:44:03"
    }

    /**
     * kind is "success", "error" or "notImplemented", as set by send's callbacks; code, message
     * and details are filled only for an error, and value only for a success.
     */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null) {
        val ok get() = kind == "success"
    }

    val app = RuntimeEnvironment.getApplication()
    val cloud = StandInCloud().start()
    val card = StandInCard(CARD_MAC, "S02412ABCD0001")
    val pods = StandInPods.install(StandInPods(PODS_MAC, "TicPods-0002", 0x16))
    val watch = StandInWatch.install(StandInWatch(WATCH_MAC, "W2024000003", "TicNote Watch 03"))
    /**
     * Filled by the listener that start() sets on dartSide; event() drains it from the front.
     */
    val events = LinkedBlockingQueue<Map<String, Any?>>()
    lateinit var activity: MainActivity

    fun start(): AppHarness {
        // Runs first so that static fields a previous test set in the bridge, the Wi-Fi helper and
        // TicDeviceSDK do not carry into this app.
        resetSingletons()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        card.install(adapter)
        AccessPoints.start()
        // Gives the shadow device at WATCH_MAC the watch's name, so name lookups on that address
        // return it.
        shadowOf(adapter.getRemoteDevice(WATCH_MAC)).setName(watch.name)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only calls named "event" are kept; any other method the platform side invokes on Dart is
        // ignored.
        activity.flutterEngine.dartExecutor.dartSide.setPlatformCallListener { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method == "event") events.add(args as Map<String, Any?>)
        }
        return this
    }

    fun stop() {
        cloud.stop()
        StandInPods.uninstallAll()
        StandInWatch.uninstallAll()
    }

    private fun resetSingletons() {
        val bridge = TicnoteDeviceBridge::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // The field is static, so the receiver passed to set is null.
        bridge.set(null, null)
        com.torsazo.ticdevice.wifi_plugin.socket.ConnectWifiUtils::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val sdk = com.torsazo.ticdevice.TicDeviceSDK
        // TicDeviceSDK is an object, so its fields are set on the instance read above: back to
        // uninitialized, with no manager, token or URL.
        for ((name, value) in listOf("isInitialized" to false, "deviceManager" to null, "authToken" to null, "serverBaseUrl" to null)) {
            com.torsazo.ticdevice.TicDeviceSDK::class.java.getDeclaredField(name).apply { isAccessible = true }.set(sdk, value)
        }
    }

    /** Runs the main looper, as the app's main thread would, [stepMs] of its clock at a time, until [done] or [timeoutMs]. */
    fun runUntil(timeoutMs: Long = 20_000, stepMs: Long = 10, done: () -> Boolean): Boolean {
        // The timeout is wall-clock time, while each pass advances the looper's clock by stepMs.
        // With stepMs = 1000, a 45 s timer on the main looper fires after about 45 passes, a
        // fraction of a second of real time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            // Gives other threads time to run between passes.
            Thread.sleep(2)
        }
        return true
    }

    /** Dart's invokeMethod on the bridge channel; the reply is set once it comes. */
    fun send(method: String, args: Map<String, Any?> = emptyMap()): AtomicReference<Reply?> {
        val reply = AtomicReference<Reply?>()
        activity.flutterEngine.dartExecutor.dartSide.invokeMethod(CHANNEL, method, args, object : MethodChannel.Result {
            // Each callback stores a Reply; call() polls for it on the test thread.
            override fun success(result: Any?) { reply.set(Reply("success", result)) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.set(Reply("error", null, errorCode, errorMessage, errorDetails)) }
            override fun notImplemented() { reply.set(Reply("notImplemented")) }
        })
        return reply
    }

    /** [send], then waits for the reply. */
    fun call(method: String, args: Map<String, Any?> = emptyMap(), timeoutMs: Long = 20_000): Reply {
        val reply = send(method, args)
        // Throws IllegalStateException naming the method if no reply came within timeoutMs.
        check(runUntil(timeoutMs) { reply.get() != null }) { "no reply to $method" }
        return reply.get()!!
    }

    /** Waits for an event of [type] (matching [where]) and returns it. */
    fun event(type: String, timeoutMs: Long = 20_000, where: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
        var found: Map<String, Any?>? = null
        val ok = runUntil(timeoutMs) {
            // Events are taken off the queue until one matches. Earlier ones of other types, or
            // ones that fail where, are dropped for good, and events after the match stay queued
            // for the next call.
            while (found == null) {
                val e = events.poll() ?: break
                if (e["type"] == type && where(e)) found = e
            }
            found != null
        }
        check(ok) { "no $type event" }
        return found!!
    }

    /**
     * authToken "token-1" is the account the cloud records as owner in the bind tests, and
     * serverBaseUrl points the SDK at cloud.
     */
    fun configure(): Reply = call("configureSdk", mapOf("serverEnvironment" to "prd", "serverRegion" to "cn",
        "authToken" to "token-1", "serverBaseUrl" to cloud.baseUrl))
}
