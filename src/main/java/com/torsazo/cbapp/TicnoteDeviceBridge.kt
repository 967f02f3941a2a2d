/*
 * Bridges a Flutter method channel to the device SDK's manager for three device kinds: cards, pods
 * and watches. Dart calls arrive in onMethodCall, which requires configureSdk to have run, checks
 * arguments and forwards to a connected device or the manager. SDK callbacks come back through the
 * card and watch listeners defined here and a pods listener built from this bridge; they update
 * the connected-device fields and push maps to Dart through emit. The bridge holds at most one
 * connected device per kind, plus per-kind scan caches keyed by MAC, so startScan must run before
 * connectCard, connectPodsFromScan or connectWatch. Server binds park their MethodChannel.Result
 * in pending fields and answer it later from a callback, a timeout or an abort.
 */
package com.torsazo.cbapp

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.torsazo.ticdevice.TicCardDevice
import com.torsazo.ticdevice.TicCardEventListener
import com.torsazo.ticdevice.TicDeviceManager
import com.torsazo.ticdevice.TicDeviceSDK
import com.torsazo.ticdevice.TicPodsDevice
import com.torsazo.ticdevice.TicPodsEventListener
import com.torsazo.ticdevice.TicWatchDevice
import com.torsazo.ticdevice.TicWatchEventListener
import com.torsazo.ticdevice.adapter.TicCardAdapter
import com.torsazo.ticdevice.adapter.TicPodsAdapter
import com.torsazo.ticdevice.callback.CardConnectionCallback
import com.torsazo.ticdevice.callback.PodsConnectionCallback
import com.torsazo.ticdevice.callback.WatchConnectionCallback
import com.torsazo.ticdevice.model.BatteryInfo
import com.torsazo.ticdevice.model.DeviceType
import com.torsazo.ticdevice.model.DisconnectReason
import com.torsazo.ticdevice.model.FileUploadResult
import com.torsazo.ticdevice.model.FileUploadResumeState
import com.torsazo.ticdevice.model.OtaUpdateInfo
import com.torsazo.ticdevice.model.RecordInfo
import com.torsazo.ticdevice.model.RecordState
import com.torsazo.ticdevice.model.ServerEnvironment
import com.torsazo.ticdevice.model.ServerRegion
import com.torsazo.ticdevice.model.StorageInfo
import com.torsazo.ticdevice.model.TicDeviceError
import com.torsazo.ticdevice.model.TicFile
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Flutter [MethodChannel] bridge for TicNote card, pods and watch devices.
 */
class TicnoteDeviceBridge(messenger: BinaryMessenger, private val application: Application) :
    MethodChannel.MethodCallHandler {
    /**
     * One channel carries both directions: Dart calls land in onMethodCall, set as handler in
     * init, and emit sends every device event back over it as the method "event" with a map
     * payload whose "type" key tells Dart what happened.
     */
    private val channel: MethodChannel =
        MethodChannel(messenger, "com.torsazo.cbapp/ticnote_device")
    /**
     * Main-looper handler used by emit, the connect and bind timeouts, the delayed pods SN query
     * and the card auto-sync restart, so those posted replies and channel invocations run on the
     * platform thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Connected card, set by the card listener on connect or ready and cleared on a matching
     * disconnect, adapter off or the disconnect call; most card callbacks drop events whose MAC
     * differs from it.
     */
    internal var connected: TicCardDevice? = null
    /**
     * Connected pods, cleared when a card connects or becomes ready, when the adapter turns off
     * and on disconnect; the pods bind flow and pods commands compare its MAC with their target.
     */
    internal var connectedPods: TicPodsDevice? = null

    /**
     * Cards from the current scan keyed by the MAC string as discovered; connectCard only looks
     * here, with an exact, case-sensitive lookup after trimming. Emptied at each startScan.
     */
    private val discoveredByMac = mutableMapOf<String, TicCardDevice>()
    /**
     * Pods scan cache read by connectPodsFromScan and connectPods with an exact MAC lookup;
     * emptied at each startScan.
     */
    internal val discoveredPodsByMac = mutableMapOf<String, TicPodsDevice>()
    /**
     * Last emitted discovery signature per card MAC, made of name, rssi, bound flag and serial; an
     * identical repeat is not re-emitted, e.g. rssi -60 twice sends one cardDiscovered event, -60
     * then -58 sends two.
     */
    private val lastCardDiscoverySigByMac = mutableMapOf<String, String>()
    /**
     * Last pods discovery signature per MAC, used to skip repeated identical discovery events;
     * emptied at each startScan.
     */
    internal val lastPodsDiscoverySigByMac = mutableMapOf<String, String>()

    /** Bind parameters kept while waiting for the pods Auth SN. */
    internal data class PendingPodsBindAfterAuth(
        val displayName: String,
        val tz: Int,
        /** SN from Flutter; used only when the device reports none and it is not a colon-separated BLE MAC. */
        val flutterSn: String
    )

    /**
     * Non-null only while bindConnectedPodsWithServer waits for an SN.
     * tryContinuePodsBindAfterAuth, abortPendingPodsBind, the bind's failure path and the 30 s
     * timeout clear it; the timeout fails the bind only while it is still set.
     */
    @Volatile
    internal var pendingPodsBindAfterAuth: PendingPodsBindAfterAuth? = null

    /**
     * MAC targeted by the pods server bind in progress; tryContinuePodsBindAfterAuth ignores SN
     * arrivals for any other device, comparing without case.
     */
    @Volatile
    internal var pendingPodsBindServerMac: String? = null

    /**
     * Dart reply parked for the pods server bind; while it is set a second
     * bindConnectedPodsWithServer is refused. Each path takes it into a local and nulls the field
     * before replying, so it is answered once.
     */
    @Volatile
    internal var pendingPodsBindServerResult: MethodChannel.Result? = null

    /** MAC of the pods whose server unbind was requested last. */
    @Volatile
    internal var pendingPodsServerUnbindMac: String? = null

    /** Timeout that fails a pods bind still waiting for the Auth SN. */
    private var podsBindAuthSnTimeoutRunnable: Runnable? = null

    /**
     * MAC of the card being bound with the server; onBindWithServerCompleted and
     * onDeviceDisconnected settle the parked reply only when the event's MAC equals it ignoring
     * case.
     */
    @Volatile
    private var pendingCardBindServerMac: String? = null

    /**
     * Parked reply for bindConnectedCardWithServer; while set, another card bind request fails
     * with "state".
     */
    @Volatile
    private var pendingCardBindServerResult: MethodChannel.Result? = null

    /**
     * Session id for which autoSyncFile was last started, 0 meaning none; RECORDING events
     * repeating the same non-zero id start nothing, e.g. two RECORDING events for session 17 lead
     * to one autoSyncFile call.
     */
    private var lastCardAutoSyncSessionId: Long = 0L
    /**
     * Set when the card reports PAUSED; the next RECORDING of the same session then stops the sync
     * and restarts it after 300 ms.
     */
    private var pendingCardResumeAutoSync = false

    /** Delay before the scheduled pods Auth SN query. */
    private val podsSnPrefetchDelayMs = 300L

    /**
     * Auth SN hint, third choice in resolvePodsServerBindSn after the device serialNumber and the
     * label hint; clearPodsSnHints wipes it whenever the pods are dropped.
     */
    @Volatile
    internal var lastPodsAuthSnHint: String? = null

    /**
     * Label SN hint, tried by resolvePodsServerBindSn right after the device serialNumber and
     * before the Auth hint.
     */
    @Volatile
    internal var lastPodsLabelSnHint: String? = null

    /**
     * Connected watch, set by the watch listener on connect and cleared on a matching disconnect,
     * adapter off, card connect or ready, and the disconnect call.
     */
    internal var connectedWatch: TicWatchDevice? = null
    /**
     * Watch scan cache that connectWatch reads by exact MAC; emptied at each startScan.
     */
    private val discoveredWatchByMac = mutableMapOf<String, TicWatchDevice>()
    /**
     * Last watch discovery signature, name and rssi, per MAC; a repeat with the same signature is
     * not re-emitted.
     */
    private val lastWatchDiscoverySigByMac = mutableMapOf<String, String>()
    /**
     * Gives one scanFinished event per scan: startScan resets it, and the first of the three
     * listeners' onScanFinished or a stopScan call flips it and emits.
     */
    private val scanFinishedLatch = AtomicBoolean(false)
    /**
     * Set only after configureSdk gets through its setup; every other channel method except
     * openSystemBluetoothSettings fails with "sdk" until then, and nothing here sets it back to
     * false.
     */
    private var sdkConfigured = false

    /**
     * Created on first use from this bridge, so configureSdk and startScan reattach the same
     * listener instance each time.
     */
    private val podsEventListener: TicPodsEventListener by lazy { TicnotePodsEventListener(this) }

    /**
     * Watch callbacks: cache each discovery, track connectedWatch, report connect and disconnect,
     * and forward file lists only from the connected watch.
     */
    private val watchEventListener: TicWatchEventListener by lazy {
        object : TicWatchEventListener {
            override fun onDeviceDiscovered(device: TicWatchDevice) {
                discoveredWatchByMac[device.macAddress] = device
                // Map.put returns the previous signature, so equality means the last event for
                // this MAC looked the same and this one is skipped.
                val sig = "${device.deviceName}|${device.rssi}"
                if (lastWatchDiscoverySigByMac.put(device.macAddress, sig) == sig) {
                    return
                }
                robotLog("watchDiscovered name=${device.deviceName} mac=${device.macAddress} rssi=${device.rssi}")
                emit(
                    mapOf(
                        "type" to "watchDiscovered",
                        "macAddress" to device.macAddress,
                        "name" to device.deviceName,
                        "rssi" to device.rssi
                    )
                )
            }

            /**
             * All three listeners share one latch, so a scan over every device type still emits
             * scanFinished once.
             */
            override fun onScanFinished() {
                notifyScanFinishedOnce()
            }

            /**
             * Unlike a card connection, a watch connection leaves any connected card or pods in
             * place.
             */
            override fun onDeviceConnected(device: TicWatchDevice) {
                connectedWatch = device
                emit(
                    mapOf(
                        "type" to "watchConnected",
                        "macAddress" to device.macAddress,
                        "name" to device.deviceName
                    )
                )
            }

            override fun onDeviceDisconnected(device: TicWatchDevice?, reason: DisconnectReason) {
                // Clears connectedWatch only for the same MAC; a null device never clears a
                // connected watch, since a non-null MAC is never equal to null.
                if (connectedWatch?.macAddress == device?.macAddress) {
                    connectedWatch = null
                }
                // The event is sent even for a watch that was not the connected one; a null device
                // is reported with an empty macAddress.
                emit(
                    mapOf(
                        "type" to "watchDisconnected",
                        "macAddress" to (device?.macAddress ?: ""),
                        "reason" to reason.name
                    )
                )
            }

            override fun onFileListReceived(device: TicWatchDevice, files: List<TicFile>) {
                // File lists from any watch other than the connected one are dropped.
                if (connectedWatch?.macAddress != device.macAddress) return
                emitFileListEvent(files)
            }
        }
    }

    internal fun robotLog(message: String) {
        Log.d("TicnoteDevice", "🤖 $message")
    }

    /**
     * Maps the card record state to the status Dart receives: RECORDING gives 1, PAUSED gives 2
     * and every other state gives 0.
     */
    private fun flutterUnifiedRecordStatusForCard(state: RecordState): Int = when (state) {
        RecordState.RECORDING -> 1
        RecordState.PAUSED -> 2
        else -> 0
    }

    /**
     * Called whenever the card link changes, so the first RECORDING event on a new connection
     * starts a sync even if its session id equals an earlier one.
     */
    internal fun resetCardAutoSyncState() {
        lastCardAutoSyncSessionId = 0L
        pendingCardResumeAutoSync = false
    }

    /** Called reflectively; a card without a no-arg stopAutoSync is skipped. */
    private fun callCardStopAutoSync(device: TicCardDevice?) {
        if (device == null) return
        try {
            // Looked up by name at run time, so a card class without a no-argument stopAutoSync
            // makes this a no-op; a failing invoke is only logged.
            val method = device.javaClass.methods.firstOrNull {
                it.name == "stopAutoSync" && it.parameterCount == 0
            }
            method?.invoke(device)
        } catch (e: Exception) {
            robotLog("card stopAutoSync failed: $e")
        }
    }

    /** Tries every autoSyncFile overload, passing as many leading arguments as it takes. */
    private fun callCardAutoSyncFile(device: TicCardDevice?, sessionId: Long, streamOnly: Boolean = false) {
        if (device == null) return
        try {
            // Collects every public autoSyncFile overload with at least one parameter, in the
            // order getMethods returns them.
            val candidates = device.javaClass.methods.filter {
                it.name == "autoSyncFile" && it.parameterCount >= 1
            }
            for (method in candidates) {
                try {
                    // Arguments by arity: the session id as Int first, then 0, false and
                    // streamOnly as the count allows, e.g. session 17 with a three-parameter
                    // overload invokes autoSyncFile(17, 0, false). An overload whose parameter
                    // types reject these values throws on invoke, and the loop tries the next one.
                    val args: Array<Any> = when (method.parameterCount) {
                        1 -> arrayOf(sessionId.toInt())
                        2 -> arrayOf(sessionId.toInt(), 0)
                        3 -> arrayOf(sessionId.toInt(), 0, false)
                        else -> arrayOf(sessionId.toInt(), 0, false, streamOnly)
                    }
                    method.invoke(device, *args)
                    // Stops at the first overload that invokes without throwing, so at most one
                    // sync start is made per call.
                    return
                } catch (_: Exception) {
                }
            }
            // Reached when no candidate accepted the arguments, including when none exists.
            robotLog("card autoSyncFile method not found for sessionId=$sessionId")
        } catch (e: Exception) {
            robotLog("card autoSyncFile failed sessionId=$sessionId err=$e")
        }
    }

    internal fun clearPodsSnHints() {
        lastPodsAuthSnHint = null
        lastPodsLabelSnHint = null
    }

    /**
     * Queries the Auth SN 300 ms later, but only if the pods connected at that moment have the
     * same MAC ignoring case; a blank MAC schedules nothing, and a throwing query is ignored.
     */
    internal fun scheduleDelayedPodsSnPrefetch(expectedMac: String) {
        val mac = expectedMac.trim()
        if (mac.isEmpty()) return
        mainHandler.postDelayed({
            val pods = connectedPods ?: return@postDelayed
            if (!mac.equals(pods.macAddress, ignoreCase = true)) return@postDelayed
            try {
                pods.queryAuthSN()
            } catch (_: Exception) {
            }
        }, podsSnPrefetchDelayMs)
    }

    /**
     * Any colon counts, e.g. "AA:BB" is treated as a BLE MAC and "SN123" is not.
     */
    private fun looksLikeColonedBleMac(s: String): Boolean = s.contains(':')

    /**
     * Picks the server bind SN by priority, each value trimmed: device serialNumber, label hint,
     * Auth hint, then the Dart SN unless it contains a colon; empty when none qualifies. E.g.
     * serialNumber null, label hint blank and Auth hint " X1 " gives "X1".
     */
    private fun resolvePodsServerBindSn(p: TicPodsDevice, flutterSn: String): String {
        val fromDevice = p.serialNumber?.trim().orEmpty()
        if (fromDevice.isNotEmpty()) return fromDevice
        val fromLabel = lastPodsLabelSnHint?.trim().orEmpty()
        if (fromLabel.isNotEmpty()) return fromLabel
        val fromAuth = lastPodsAuthSnHint?.trim().orEmpty()
        if (fromAuth.isNotEmpty()) return fromAuth
        val f = flutterSn.trim()
        if (f.isNotEmpty() && !looksLikeColonedBleMac(f)) return f
        return ""
    }

    /**
     * Removes the pending Auth SN timeout from the handler queue and forgets it; calling it with
     * no timer set does nothing.
     */
    internal fun cancelPodsBindAuthSnTimeout() {
        podsBindAuthSnTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        podsBindAuthSnTimeoutRunnable = null
    }

    /** Finishes a pods bind that was waiting for an SN, once one is known for the target device. */
    internal fun tryContinuePodsBindAfterAuth(device: TicPodsDevice) {
        val pending = pendingPodsBindAfterAuth ?: return
        val targetMac = pendingPodsBindServerMac?.trim().orEmpty()
        // Each guard returns quietly: a bind must be pending, the event must be for its target
        // MAC, and that MAC must still be the connected pods.
        if (targetMac.isEmpty()) return
        if (!device.macAddress.equals(targetMac, ignoreCase = true)) return
        val pods = connectedPods ?: return
        if (!pods.macAddress.equals(device.macAddress, ignoreCase = true)) return
        // Re-runs the SN priority; if it still yields nothing the bind stays pending, and a later
        // call or the timeout settles it.
        val bindSn = resolvePodsServerBindSn(pods, pending.flutterSn)
        if (bindSn.isEmpty()) return
        // Pending state and timer are cleared before binding, so the timeout cannot fail a bind
        // that has already been sent.
        pendingPodsBindAfterAuth = null
        cancelPodsBindAuthSnTimeout()
        try {
            // After a successful call the parked reply and target MAC stay set; only the failure
            // path below replies here.
            pods.bindDeviceWithServer(bindSn, pending.displayName, pending.tz, pods.macAddress)
        } catch (e: Exception) {
            pendingPodsBindServerMac = null
            val r = pendingPodsBindServerResult
            pendingPodsBindServerResult = null
            // The reply is posted to the main thread after the field was taken and nulled, so no
            // other path answers it again.
            mainHandler.post {
                r?.error("bind", e.message, null)
            }
        }
    }

    internal fun abortPendingPodsBind(message: String) {
        // Does nothing when no pods bind is in flight; otherwise drops the timer and every pending
        // field and fails the parked reply with "state" and the given message.
        if (pendingPodsBindServerResult == null && pendingPodsBindServerMac == null) return
        cancelPodsBindAuthSnTimeout()
        pendingPodsBindAfterAuth = null
        pendingPodsBindServerMac = null
        val r = pendingPodsBindServerResult
        pendingPodsBindServerResult = null
        mainHandler.post {
            r?.error("state", message, null)
        }
    }

    /**
     * Card callbacks: keep the scan cache and connected card, drive auto-sync from record state,
     * settle the parked card bind and forward events, mostly for the connected card only; several
     * callbacks do nothing.
     */
    private val cardListener = object : TicCardEventListener {
        override fun onDeviceDiscovered(device: TicCardDevice) {
            // Cards without a MAC are ignored, since the cache and signatures are keyed by it.
            val mac = device.macAddress ?: return
            discoveredByMac[mac] = device
            // Card signature covers name, rssi, bound flag and serial, so a change in binding or
            // serial is re-emitted even at an unchanged rssi.
            val sig =
                "${device.deviceName}|${device.rssi}|${device.isBound}|${device.serialNumber ?: ""}"
            if (lastCardDiscoverySigByMac.put(mac, sig) == sig) {
                return
            }
            robotLog(
                "cardDiscovered name=${device.deviceName} mac=${device.macAddress} rssi=${device.rssi} bound=${device.isBound}"
            )
            emit(
                mapOf(
                    "type" to "cardDiscovered",
                    "macAddress" to device.macAddress,
                    "name" to device.deviceName,
                    "serialNumber" to (device.serialNumber ?: ""),
                    "rssi" to device.rssi,
                    "isBound" to device.isBound
                )
            )
        }

        override fun onScanFinished() {
            notifyScanFinishedOnce()
        }

        // A card connection drops any connected pods, failing a pending pods bind first, and any
        // connected watch; SDK disconnect errors are ignored and the fields cleared regardless.
        override fun onDeviceConnected(device: TicCardDevice) {
            connectedPods?.let { old ->
                abortPendingPodsBind("Disconnected during bind")
                try {
                    manager()?.disconnectPods(old)
                } catch (_: Exception) {
                }
                connectedPods = null
                clearPodsSnHints()
            }
            connectedWatch?.let {
                try {
                    manager()?.disconnectWatch(it)
                } catch (_: Exception) {
                }
                connectedWatch = null
            }
            // Session tracking resets before the new card is stored, so its first RECORDING event
            // starts a fresh sync.
            resetCardAutoSyncState()
            connected = device
            emit(
                mapOf(
                    "type" to "cardConnected",
                    "macAddress" to device.macAddress,
                    "name" to device.deviceName
                )
            )
        }

        override fun onDeviceDisconnected(device: TicCardDevice?, reason: DisconnectReason) {
            // Same MAC rule as the watch: a null device never clears a connected card, and a
            // foreign card's disconnect leaves it alone.
            if (connected?.macAddress == device?.macAddress) {
                resetCardAutoSyncState()
                connected = null
            }
            // If the ongoing "bind with server" targeted this disconnected card, fail fast.
            val mac = device?.macAddress
            val pendingMac = pendingCardBindServerMac
            // Fails the parked bind only when the disconnected card's MAC equals the bind target
            // ignoring case; a null MAC never matches.
            if (pendingMac != null && mac != null && pendingMac.equals(mac, ignoreCase = true)) {
                pendingCardBindServerMac = null
                val r = pendingCardBindServerResult
                pendingCardBindServerResult = null
                r?.error("state", "Card disconnected during bind", null)
            }
            emit(
                mapOf(
                    "type" to "cardDisconnected",
                    "macAddress" to (device?.macAddress ?: ""),
                    "reason" to reason.name
                )
            )
        }

        // Repeats the onDeviceConnected cleanup, so the state is right whichever of the two
        // callbacks arrives, then asks for battery so a battery event can follow.
        override fun onDeviceReady(device: TicCardDevice) {
            connectedPods?.let { old ->
                abortPendingPodsBind("Disconnected during bind")
                try {
                    manager()?.disconnectPods(old)
                } catch (_: Exception) {
                }
                connectedPods = null
                clearPodsSnHints()
            }
            connectedWatch?.let {
                try {
                    manager()?.disconnectWatch(it)
                } catch (_: Exception) {
                }
                connectedWatch = null
            }
            resetCardAutoSyncState()
            connected = device
            try {
                device.queryBattery()
            } catch (_: Exception) {
            }
            emit(
                mapOf(
                    "type" to "cardReady",
                    "macAddress" to device.macAddress,
                    "name" to device.deviceName
                )
            )
        }

        override fun onBatteryUpdated(device: TicCardDevice, info: BatteryInfo) {
            // Battery for any card other than the connected one is dropped; percent is the left
            // level.
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "battery",
                    "macAddress" to device.macAddress,
                    "percent" to info.leftLevel,
                    "charging" to info.isCharging
                )
            )
        }

        override fun onDeviceStatusRaw(device: TicCardDevice, state: Int) {}

        override fun onVersionReceived(device: TicCardDevice, firmwareVersion: String) {}

        override fun onRecordStateChanged(device: TicCardDevice?, info: RecordInfo) {
            // A null device falls back to the connected card; with neither, the event is dropped
            // before anything is emitted.
            val target = device ?: connected ?: return
            val flutterStatus = flutterUnifiedRecordStatusForCard(info.state)
            robotLog(
                "🎙️ Card onRecordStateChanged mac=${target.macAddress} state=${info.state.name} " +
                    "sdkStatus=${info.status} flutterStatus=$flutterStatus sessionId=${info.sessionId} " +
                    "startTimestamp=${info.startTimestamp}"
            )
            emit(
                mapOf(
                    "type" to "recordState",
                    "macAddress" to target.macAddress,
                    "state" to info.state.name,
                    "status" to flutterStatus,
                    "sessionId" to info.sessionId,
                    "startTimestamp" to info.startTimestamp
                )
            )

            // RECORDING with a new non-zero session starts a sync; RECORDING for the same session
            // after PAUSED stops and restarts it; PAUSED stops it; STOPPED and IDLE reset
            // tracking. E.g. RECORDING 5 starts, PAUSED stops and flags, RECORDING 5 stops then
            // restarts after 300 ms, STOPPED sets the id back to 0.
            when (info.state) {
                RecordState.RECORDING -> {
                    val sid = info.sessionId.toLong()
                    // Session 0 never starts a sync, and a repeated RECORDING for the current
                    // session without a pause does nothing.
                    if (sid != 0L && lastCardAutoSyncSessionId != sid) {
                        lastCardAutoSyncSessionId = sid
                        pendingCardResumeAutoSync = false
                        robotLog("card autoSyncFile (new session) sessionId=$sid streamOnly=false")
                        callCardAutoSyncFile(target, sid, streamOnly = false)
                    } else if (sid != 0L && pendingCardResumeAutoSync) {
                        pendingCardResumeAutoSync = false
                        robotLog("card autoSyncFile (resume) sessionId=$sid")
                        // The running sync is stopped first and the restart is delayed 300 ms
                        // rather than issued at once.
                        callCardStopAutoSync(target)
                        val deviceSnapshot = target
                        // The delayed restart checks that the same card is still connected; if
                        // another card or none is current, it does nothing.
                        mainHandler.postDelayed({
                            val current = connected
                            if (current?.macAddress == deviceSnapshot.macAddress) {
                                callCardAutoSyncFile(current, sid, streamOnly = false)
                            }
                        }, 300)
                    }
                }
                RecordState.PAUSED -> {
                    pendingCardResumeAutoSync = true
                    callCardStopAutoSync(target)
                    robotLog("card paused -> stopAutoSync, pending resume autoSync")
                }
                RecordState.STOPPED, RecordState.IDLE -> {
                    lastCardAutoSyncSessionId = 0
                    pendingCardResumeAutoSync = false
                    robotLog("card stopped/idle -> reset autoSync session tracking")
                }
                else -> {}
            }
        }

        override fun onAudioDataReceived(device: TicCardDevice?, data: ByteArray) {}

        // The code goes through toFlutterChannelValue, so an enum code reaches Dart as its name;
        // errors from any device are sent, with an empty macAddress when none is given.
        override fun onError(device: TicCardDevice?, error: TicDeviceError) {
            emit(
                mapOf(
                    "type" to "error",
                    "code" to toFlutterChannelValue(error.code),
                    "message" to (error.message ?: ""),
                    "macAddress" to (device?.macAddress ?: "")
                )
            )
        }

        override fun onFileListReceived(device: TicCardDevice, files: List<TicFile>) {
            if (connected?.macAddress != device.macAddress) return
            emitFileListEvent(files)
        }

        override fun onFileDownloadProgress(device: TicCardDevice?, fileId: String, progress: Float) {
            // Progress is sent only when the event's device, or the connected card when the device
            // is null, is the connected card.
            val target = device ?: connected ?: return
            if (connected?.macAddress != target.macAddress) return
            emit(
                mapOf(
                    "type" to "fileDownloadProgress",
                    "fileId" to fileId,
                    "progress" to progress
                )
            )
        }

        override fun onFileDownloadCompleted(device: TicCardDevice, fileId: String, localPath: String) {
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "fileDownloadCompleted",
                    "fileId" to fileId,
                    "localPath" to localPath
                )
            )
        }

        override fun onMicGainReceived(device: TicCardDevice, dmicMode: Int) {}

        override fun onSyncTimeCompleted(device: TicCardDevice, success: Boolean) {}

        override fun onGeneralSettingRaw(
            device: TicCardDevice,
            recLedStatus: Int,
            recScene: Int,
            recMode: Int,
            rowData: Int,
            dmicMode: Int
        ) {
        }

        override fun onStorageInfoReceived(device: TicCardDevice, info: StorageInfo) {}

        override fun onPcmDataReceived(device: TicCardDevice?, pcmData: ByteArray) {}

        override fun onRecordModeChanged(device: TicCardDevice, mode: Int) {}

        override fun onWifiConfigCompleted(device: TicCardDevice, success: Boolean) {}

        override fun onAutoSyncProgress(device: TicCardDevice?, sessionId: Int, receivedBytes: Int, totalBytes: Int?) {}

        override fun onAutoSyncCompleted(device: TicCardDevice, sessionId: Int, localPath: String) {}

        override fun onAutoSyncStreamData(device: TicCardDevice?, sessionId: Int, offset: Int, chunkData: ByteArray) {}

        override fun onFileDeleteCompleted(device: TicCardDevice, fileId: String, success: Boolean) {
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "fileDeleteCompleted",
                    "fileId" to fileId,
                    "success" to success
                )
            )
        }

        override fun onOtaProgress(device: TicCardDevice?, progress: Float) {
            val target = device ?: connected ?: return
            if (connected?.macAddress != target.macAddress) return
            emit(
                mapOf(
                    "type" to "otaProgress",
                    "progress" to progress
                )
            )
        }

        override fun onOtaCompleted(device: TicCardDevice, success: Boolean, errorMessage: String?) {
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "otaCompleted",
                    "success" to success,
                    "errorMessage" to (errorMessage ?: "")
                )
            )
        }

        override fun onFileUploadToOssCompleted(device: TicCardDevice, result: FileUploadResult) {
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "fileUploadToOssCompleted",
                    "fileId" to result.fileId,
                    "success" to result.success,
                    "errorMessage" to (result.errorMessage ?: ""),
                    "ossUrl" to (result.ossUrl ?: ""),
                    "localPath" to (result.localPath ?: ""),
                    "serverFileId" to (result.serverFileId ?: ""),
                    "serverRecordId" to (result.serverRecordId ?: "")
                )
            )
        }

        override fun onOtaCheckResult(device: TicCardDevice, hasUpdate: Boolean, updateInfo: OtaUpdateInfo?) {
            if (connected?.macAddress != device.macAddress) return
            // A throwing newVersion read yields an empty version rather than dropping the event.
            val version = try {
                updateInfo?.newVersion ?: ""
            } catch (_: Exception) {
                ""
            }
            emit(
                mapOf(
                    "type" to "otaCheckResult",
                    "hasUpdate" to hasUpdate,
                    "version" to version
                )
            )
        }

        override fun onUnbindWithServerCompleted(device: TicCardDevice, success: Boolean, message: String?) {
            // Only the connected card's server unbind result is forwarded; unbindConnectedCard
            // emits the same event type for a local unbind.
            if (connected?.macAddress != device.macAddress) return
            emit(
                mapOf(
                    "type" to "unbindCardResult",
                    "success" to success,
                    "message" to (message ?: "")
                )
            )
        }

        // The result event goes to Dart for any card, while the parked reply is settled only for
        // the bind target: null on success, "bind" with the message on failure.
        override fun onBindWithServerCompleted(device: TicCardDevice, success: Boolean, errorMessage: String?) {
            val mac = device.macAddress
            val msg = errorMessage ?: ""
            emit(
                mapOf(
                    "type" to "cardBindWithServerResult",
                    "success" to success,
                    "message" to msg
                )
            )
            val pendingMac = pendingCardBindServerMac
            if (pendingMac != null && pendingMac.equals(mac, ignoreCase = true)) {
                val r = pendingCardBindServerResult
                pendingCardBindServerMac = null
                pendingCardBindServerResult = null
                if (r != null) {
                    if (success) {
                        r.success(null)
                    } else {
                        r.error("bind", msg, null)
                    }
                }
            }
        }
    }

    /**
     * Listens for adapter state changes; the call in init covers the state before registration.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            // A missing extra defaults to Int.MIN_VALUE, which reads as disabled, as does every
            // state other than STATE_ON, including turning on.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
            val enabled = state == BluetoothAdapter.STATE_ON
            robotLog("bluetoothAdapter ACTION_STATE_CHANGED state=$state enabled=$enabled")
            // On adapter off, each connected device is reported disconnected with reason
            // ADAPTER_OFF and all three fields are cleared without calling the SDK.
            if (!enabled) {
                connected?.let {
                    emit(
                        mapOf(
                            "type" to "cardDisconnected",
                            "macAddress" to it.macAddress,
                            "reason" to "ADAPTER_OFF"
                        )
                    )
                }
                connectedPods?.let {
                    emit(
                        mapOf(
                            "type" to "podsDisconnected",
                            "macAddress" to it.macAddress,
                            "reason" to "ADAPTER_OFF"
                        )
                    )
                }
                connectedWatch?.let {
                    emit(
                        mapOf(
                            "type" to "watchDisconnected",
                            "macAddress" to it.macAddress,
                            "reason" to "ADAPTER_OFF"
                        )
                    )
                }
                connected = null
                resetCardAutoSyncState()
                connectedPods = null
                connectedWatch = null
                clearPodsSnHints()
            }
            // Every state change, on or off, ends with a bluetoothAdapter event.
            emit(
                mapOf(
                    "type" to "bluetoothAdapter",
                    "enabled" to enabled
                )
            )
        }
    }

    init {
        // The handler is set first, then the current adapter state is posted, then the receiver is
        // registered.
        channel.setMethodCallHandler(this)
        emitCurrentBluetoothAdapterState()
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(bluetoothStateReceiver, filter)
        }
    }

    private fun emitCurrentBluetoothAdapterState() {
        try {
            // No Bluetooth service or adapter counts as disabled; any failure is only logged and
            // no event is sent.
            val mgr = application.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val enabled = mgr?.adapter?.isEnabled ?: false
            robotLog("bluetoothAdapter initial enabled=$enabled")
            emit(
                mapOf(
                    "type" to "bluetoothAdapter",
                    "enabled" to enabled
                )
            )
        } catch (e: Exception) {
            robotLog("bluetoothAdapter initial read failed: $e")
        }
    }

    /**
     * Catches Throwable and returns null, so callers treat an SDK that cannot hand out a manager
     * like an absent one.
     */
    internal fun manager(): TicDeviceManager? {
        return try {
            TicDeviceSDK.getDeviceManager()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Replies "sdk" itself when configureSdk has not run, so callers only return on false.
     */
    private fun requireSdkConfigured(result: MethodChannel.Result): Boolean {
        if (!sdkConfigured) {
            result.error("sdk", "Call configureSdk after login first", null)
            return false
        }
        return true
    }

    /**
     * Starts a pods connection and replies to [result] exactly once; fails with
     * `connect_timeout` if the SDK has not called back within 15 s.
     */
    private fun connectPodsWithGuardedReply(
        mac: String,
        isFirstTimeBind: Boolean,
        result: MethodChannel.Result,
        startConnect: (callback: PodsConnectionCallback) -> Unit,
    ) {
        // One flag for the timeout, the start failure and the callback, so only one of them
        // replies.
        val done = AtomicBoolean(false)
        val timeoutMs = 15000L
        // Whichever runs first flips done; a late timeout finds it set and sends nothing,
        // otherwise it posts connect_timeout with the MAC in the details.
        val timeoutRunnable = Runnable {
            if (!done.compareAndSet(false, true)) return@Runnable
            robotLog("connectPods TIMEOUT mac=$mac after ${timeoutMs}ms")
            mainHandler.post { result.error("connect_timeout", "Pods connect timeout after ${timeoutMs}ms", mapOf("macAddress" to mac)) }
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)
        // The callback gets the same flag, the timeout runnable and the result.
        val cb = PodsConnectCallback(done, this, timeoutRunnable, isFirstTimeBind, result)
        try {
            startConnect(cb)
        } catch (e: Exception) {
            // A start that throws removes the timer and replies "connect" unless the flag was
            // already set.
            mainHandler.removeCallbacks(timeoutRunnable)
            if (done.compareAndSet(false, true)) {
                result.error("connect", e.message, null)
            }
        }
    }

    private fun parseScanDeviceType(call: MethodCall): DeviceType? {
        // A missing or blank deviceType gives null, which is passed to scan and logged as scanning
        // every type.
        val raw = call.argument<String>("deviceType")?.trim() ?: ""
        if (raw.isEmpty()) {
            robotLog("startScan deviceType missing → scan all (null)")
            return null
        }
        // Matches enum names ignoring case; an unknown name also gives null and is only logged.
        val match = DeviceType.values().find { dt ->
            dt.name.equals(raw, ignoreCase = true)
        }
        if (match == null) {
            robotLog("startScan unknown deviceType=$raw → scan all")
        }
        return match
    }

    internal fun notifyScanFinishedOnce() {
        // Only the first call after a reset emits; later calls in the same scan are ignored.
        if (!scanFinishedLatch.compareAndSet(false, true)) return
        emit(mapOf("type" to "scanFinished"))
    }

    /**
     * Card and watch file map: id is the SDK fileId, sn the numeric index, startTime createTime as
     * text.
     */
    private fun ticFileToPublicMap(f: TicFile): Map<String, Any?> = mapOf(
        "id" to f.fileId,
        "name" to f.fileName,
        "size" to f.fileSize,
        "sn" to f.index,
        "modeName" to f.modeName,
        "transferStatusName" to f.transferStatusName,
        "formattedSize" to f.formattedSize,
        "formattedDuration" to f.formattedDuration,
        "startTime" to f.createTime.toString()
    )

    /**
     * Pods files expose their numeric index as `id` (and `sn`); the SDK file id is kept as `rawFileId`.
     */
    private fun ticPodsFileToPublicMap(f: TicFile): Map<String, Any?> = mapOf(
        "id" to f.index.toString(),
        "rawFileId" to f.fileId,
        "name" to f.fileName,
        "size" to f.fileSize,
        "sn" to f.index,
        "modeName" to f.modeName,
        "transferStatusName" to f.transferStatusName,
        "formattedSize" to f.formattedSize,
        "formattedDuration" to f.formattedDuration,
        "startTime" to f.createTime.toString()
    )

    /**
     * Card and watch lists use the card mapping; pods lists go through emitPodsFileListEvent, with
     * the same event type.
     */
    private fun emitFileListEvent(files: List<TicFile>) {
        emit(
            mapOf(
                "type" to "fileList",
                "files" to files.map { ticFileToPublicMap(it) }
            )
        )
    }

    internal fun emitPodsFileListEvent(files: List<TicFile>) {
        emit(
            mapOf(
                "type" to "fileList",
                "files" to files.map { ticPodsFileToPublicMap(it) }
            )
        )
    }

    /**
     * Resume state built from empty strings, an empty list and 0, passed to every pods download.
     */
    private fun emptyFileUploadResumeState(): FileUploadResumeState =
        FileUploadResumeState("", "", emptyList(), 0)

    /** Calls the pods adapter's non-public uploadLocalFileToOss with the local file path and size. */
    private fun invokePodsUploadLocalToOss(
        podsFileSn: Int,
        localPath: String,
        result: MethodChannel.Result
    ): Boolean {
        val adapter = sdkPodsAdapter()
        if (adapter == null) {
            result.error("upload", "Pods adapter unavailable", null)
            return false
        }
        // File.length returns 0 for a file that does not exist, so a missing path uploads with
        // size 0.
        val fileSize = try {
            File(localPath).length().toInt().coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }
        return try {
            // Looked up by the exact signature (Int, String, Int) and made accessible; any lookup
            // or invoke failure replies "upload" and returns false, so the caller does not reply a
            // second time.
            val m = TicPodsAdapter::class.java.getDeclaredMethod(
                "uploadLocalFileToOss",
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType
            )
            m.isAccessible = true
            m.invoke(adapter, podsFileSn, localPath, fileSize)
            true
        } catch (e: Exception) {
            robotLog("invokePodsUploadLocalToOss failed: $e")
            result.error("upload", e.message, null)
            false
        }
    }

    /**
     * Reads the manager's private podsAdapter field by reflection; no manager, no such field or a
     * value of another type all give null.
     */
    private fun sdkPodsAdapter(): TicPodsAdapter? {
        return try {
            val mgr = TicDeviceSDK.getDeviceManager() ?: return null
            val f = mgr.javaClass.getDeclaredField("podsAdapter")
            f.isAccessible = true
            f.get(mgr) as? TicPodsAdapter
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Same reflective read for the card adapter field, null on any failure.
     */
    private fun sdkCardAdapter(): TicCardAdapter? {
        return try {
            val mgr = TicDeviceSDK.getDeviceManager() ?: return null
            val f = mgr.javaClass.getDeclaredField("cardAdapter")
            f.isAccessible = true
            f.get(mgr) as? TicCardAdapter
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each branch answers result once, at once or later through a parked result, a callback or a
     * timeout; unknown methods get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "configureSdk" -> {
                try {
                    val envName = call.argument<String>("serverEnvironment")?.lowercase()?.trim().orEmpty()
                    val regionName = call.argument<String>("serverRegion")?.lowercase()?.trim().orEmpty()
                    // Both names are lowercased and trimmed before the check, so blank values
                    // count as absent.
                    if (envName.isEmpty() || regionName.isEmpty()) {
                        result.error("arg", "serverEnvironment and serverRegion required", null)
                        return
                    }
                    // A throwing initialize is swallowed, so environment, region and listeners are
                    // still set.
                    try {
                        TicDeviceSDK.initialize(application)
                    } catch (_: Throwable) {
                    }
                    // Unknown environment names fall back to PRD, e.g. "dev" gives PRD.
                    TicDeviceSDK.setEnvironment(
                        when (envName) {
                            "sit" -> ServerEnvironment.SIT
                            "pre" -> ServerEnvironment.PRE
                            else -> ServerEnvironment.PRD
                        }
                    )
                    // "cn" or "china" pick the CN region when the enum has one, looked up by name,
                    // otherwise GLOBAL; any other name gives GLOBAL.
                    TicDeviceSDK.setRegion(
                        when (regionName) {
                            "cn", "china" -> try {
                                ServerRegion.valueOf("CN")
                            } catch (_: IllegalArgumentException) {
                                ServerRegion.GLOBAL
                            }
                            else -> ServerRegion.GLOBAL
                        }
                    )
                    // Optional: a server standing in for the cloud API; absent, the built-in hosts.
                    TicDeviceSDK.setServerBaseUrl(call.argument<String>("serverBaseUrl"))
                    // A blank token leaves the SDK token as it was.
                    val token = call.argument<String>("authToken")?.trim().orEmpty()
                    if (token.isNotEmpty()) {
                        TicDeviceSDK.setAuthToken(token)
                    }
                    // Listeners are attached only when a manager exists, yet sdkConfigured is set
                    // either way; startScan attaches them again.
                    manager()?.let { m ->
                        m.podsEventListener = podsEventListener
                        m.watchEventListener = watchEventListener
                        m.cardEventListener = cardListener
                    }
                    sdkConfigured = true
                    result.success(null)
                } catch (e: Exception) {
                    result.error("configureSdk", e.message, null)
                }
            }
            "setAuthToken" -> {
                if (!requireSdkConfigured(result)) return
                val token = call.argument<String>("token")?.trim().orEmpty()
                if (token.isNotEmpty()) {
                    try {
                        TicDeviceSDK.setAuthToken(token)
                    } catch (_: Exception) {
                    }
                }
                result.success(null)
            }
            "getCloudDevices" -> {
                if (!requireSdkConfigured(result)) return
                try {
                    // The reply is posted to the main thread from the SDK callback. A non-blank
                    // error wins over any list, and a null list gives an empty one.
                    TicDeviceSDK.getCloudDevices { devices, error ->
                        mainHandler.post {
                            val err = error?.trim().orEmpty()
                            if (err.isNotEmpty()) {
                                result.error("cloud", err, null)
                            } else {
                                val list = devices.orEmpty().map { cd ->
                                    toFlutterChannelValue(cd) as Map<String, Any?>
                                }
                                result.success(list)
                            }
                        }
                    }
                } catch (e: Exception) {
                    result.error("cloud", e.message, null)
                }
            }
            "startScan" -> {
                if (!requireSdkConfigured(result)) return
                // Caches and signatures are emptied first, so connect calls accept only devices
                // seen in this scan and every rediscovery is emitted again.
                discoveredByMac.clear()
                discoveredPodsByMac.clear()
                discoveredWatchByMac.clear()
                lastCardDiscoverySigByMac.clear()
                lastPodsDiscoverySigByMac.clear()
                lastWatchDiscoverySigByMac.clear()
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    // The latch resets before scanning so this scan gets its own scanFinished
                    // event.
                    scanFinishedLatch.set(false)
                    // Listeners are attached again before each scan, so discoveries reach this
                    // bridge even if configureSdk found no manager.
                    m.podsEventListener = podsEventListener
                    m.watchEventListener = watchEventListener
                    m.cardEventListener = cardListener
                    val type = parseScanDeviceType(call)
                    robotLog("startScan manager.scan(type=$type, duration=0)")
                    m.scan(type, 0L)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("scan", e.message, null)
                }
            }
            "stopScan" -> {
                if (!requireSdkConfigured(result)) return
                try {
                    // scanFinished is emitted even if stopScan throws, unless a listener already
                    // did so for this scan.
                    manager()?.stopScan()
                } catch (_: Exception) {
                }
                robotLog("stopScan → notifyScanFinishedOnce")
                notifyScanFinishedOnce()
                result.success(null)
            }
            "connectCard" -> {
                if (!requireSdkConfigured(result)) return
                val mac = call.argument<String>("macAddress")?.trim().orEmpty()
                if (mac.isEmpty()) {
                    result.error("arg", "macAddress required", null)
                    return
                }
                // A card not in the current scan cache fails with "device"; the MAC must match
                // exactly as discovered.
                val dev = discoveredByMac[mac] ?: run {
                    result.error("device", "Card not in scan cache, scan again", null)
                    return
                }
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    // Scanning is stopped before connecting; a failing stop is ignored.
                    m.stopScan()
                } catch (_: Exception) {
                }
                val replied = AtomicBoolean(false)
                // No reply is sent here; the callback receives the result and a fresh flag.
                m.connectCard(dev, CardConnectCallback(replied, this, result))
            }
            "connectCardBySerial" -> {
                if (!requireSdkConfigured(result)) return
                val sn = call.argument<String>("serialNumber")?.trim().orEmpty()
                if (sn.isEmpty()) {
                    result.error("arg", "serialNumber required", null)
                    return
                }
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    m.stopScan()
                } catch (_: Exception) {
                }
                robotLog("connectCardBySerial sn=$sn")
                val replied = AtomicBoolean(false)
                // The manager scans for the SN for up to 30 s, then connects (15 s).
                val timeoutMs = 45_000L
                // The timeout is posted before connectCard starts, sharing its flag with the
                // callback.
                mainHandler.postDelayed(BridgeRunnable(replied, this, sn, timeoutMs, result), timeoutMs)
                m.connectCard(sn, CardSnConnectCallback(replied, this, sn, result))
            }
            "bindConnectedCardWithServer" -> {
                if (!requireSdkConfigured(result)) return
                val sn = call.argument<String>("sn")?.trim().orEmpty()
                val displayName = call.argument<String>("name")?.trim().orEmpty()
                val macAddress = call.argument<String>("macAddress")?.trim().orEmpty()
                // The name may be blank; sn and MAC may not.
                if (sn.isEmpty() || macAddress.isEmpty()) {
                    result.error("arg", "sn and macAddress required", null)
                    return
                }
                val dev = connected
                // The card MAC is compared exactly, with case, unlike the pods bind.
                if (dev == null || dev.macAddress != macAddress) {
                    result.error("state", "No connected card or mac mismatch", null)
                    return
                }
                if (pendingCardBindServerResult != null) {
                    result.error("state", "bindConnectedCardWithServer already in progress", null)
                    return
                }
                try {
                    // Pending fields are set before the call so a completion callback that comes
                    // during it finds them, and cleared again if the call throws.
                    pendingCardBindServerMac = macAddress
                    pendingCardBindServerResult = result
                    // A blank name falls back to a fixed default.
                    val name = displayName.ifEmpty { "TicNote" }
                    dev.bindDeviceWithServer(sn, name, macAddress)
                } catch (e: Exception) {
                    pendingCardBindServerMac = null
                    pendingCardBindServerResult = null
                    result.error("bind", e.message, null)
                }
            }
            "unbindConnectedCard" -> {
                if (!requireSdkConfigured(result)) return
                val dev = connected
                if (dev == null) {
                    result.error("state", "No connected card", null)
                    return
                }
                try {
                    // The unbindCardResult event is sent alongside the reply in both outcomes,
                    // with the exception message on failure.
                    dev.unbindDevice()
                    emit(mapOf("type" to "unbindCardResult", "success" to true, "message" to ""))
                    result.success(null)
                } catch (e: Exception) {
                    emit(mapOf("type" to "unbindCardResult", "success" to false, "message" to (e.message ?: "")))
                    result.error("unbind", e.message, null)
                }
            }
            "unbindCardWithServer" -> {
                if (!requireSdkConfigured(result)) return
                val dev = connected
                if (dev == null) {
                    result.error("state", "No connected card", null)
                    return
                }
                val sn = call.argument<String>("sn")?.trim().orEmpty()
                // clearHistory is true only when Dart sends true; absent or null gives false.
                // Success means the request was sent.
                val clearHistory = call.argument<Boolean>("clearHistory") == true
                if (sn.isEmpty()) {
                    result.error("arg", "sn required", null)
                    return
                }
                try {
                    dev.unbindDeviceWithServer(sn, clearHistory)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("unbind", e.message, null)
                }
            }
            "disconnect" -> {
                if (!requireSdkConfigured(result)) return
                // Drops each connected device in turn: card, pods after failing any pending pods
                // bind, then watch; SDK errors are ignored, fields cleared anyway, and success is
                // replied even when nothing was connected.
                connected?.let {
                    try {
                        manager()?.disconnectCard(it)
                    } catch (_: Exception) {
                    }
                    resetCardAutoSyncState()
                    connected = null
                }
                connectedPods?.let {
                    abortPendingPodsBind("Disconnected during bind")
                    try {
                        manager()?.disconnectPods(it)
                    } catch (_: Exception) {
                    }
                    connectedPods = null
                    clearPodsSnHints()
                }
                connectedWatch?.let {
                    try {
                        manager()?.disconnectWatch(it)
                    } catch (_: Exception) {
                    }
                    connectedWatch = null
                }
                result.success(null)
            }
            "connectPodsFromScan", "connectPods" -> {
                if (!requireSdkConfigured(result)) return
                val mac = call.argument<String>("macAddress")?.trim().orEmpty()
                if (mac.isEmpty()) {
                    result.error("arg", "macAddress required", null)
                    return
                }
                // isFirstTimeBind defaults to true when absent.
                val isFirstTimeBind = call.argument<Boolean>("isFirstTimeBind") ?: true
                // Pods must be in the current scan cache, matched exactly, or the call fails with
                // "device".
                val dev = discoveredPodsByMac[mac] ?: run {
                    result.error("device", "Pods not in scan cache, scan again", null)
                    return
                }
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    m.stopScan()
                } catch (_: Exception) {
                }
                robotLog("connectPodsFromScan mac=$mac name=${dev.deviceName} isFirstTimeBind=$isFirstTimeBind")
                // Reply and 15 s timeout are handled by connectPodsWithGuardedReply.
                connectPodsWithGuardedReply(mac, isFirstTimeBind, result) { cb ->
                    m.connectPods(dev, cb)
                }
            }
            "connectPodsByMac" -> {
                if (!requireSdkConfigured(result)) return
                val mac = call.argument<String>("macAddress")?.trim().orEmpty()
                if (mac.isEmpty()) {
                    result.error("arg", "macAddress required", null)
                    return
                }
                val isFirstTimeBind = call.argument<Boolean>("isFirstTimeBind") ?: true
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    m.stopScan()
                } catch (_: Exception) {
                }
                robotLog("connectPodsByMac mac=$mac isFirstTimeBind=$isFirstTimeBind")
                // Connects by MAC string, so the scan cache is not needed here.
                connectPodsWithGuardedReply(mac, isFirstTimeBind, result) { cb ->
                    m.connectPods(mac, cb)
                }
            }
            "switchPodsWifi" -> {
                if (!requireSdkConfigured(result)) return
                val dev = connectedPods
                if (dev == null) {
                    result.error("state", "No connected pods", null)
                    return
                }
                // Wi-Fi is switched on only when Dart sends true.
                val on = call.argument<Boolean>("on") == true
                try {
                    dev.switchWifi(on)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("wifi", e.message, null)
                }
            }
            "unbindPodsLocal" -> {
                if (!requireSdkConfigured(result)) return
                val dev = connectedPods
                if (dev == null) {
                    result.error("state", "No connected pods", null)
                    return
                }
                // cleanParams defaults to true unless Dart sends false; formatFlash only when it
                // sends true.
                val cleanParams = call.argument<Boolean>("cleanParams") != false
                val formatFlash = call.argument<Boolean>("formatFlash") == true
                try {
                    dev.unbindDevice(cleanParams, formatFlash)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("unbind", e.message, null)
                }
            }
            "uploadLocalFileToOss" -> {
                if (!requireSdkConfigured(result)) return
                val fileId = call.argument<String>("fileId")?.trim().orEmpty()
                val localPath = call.argument<String>("localPath")?.trim().orEmpty()
                if (fileId.isEmpty() || localPath.isEmpty()) {
                    result.error("arg", "fileId and localPath required", null)
                    return
                }
                // Pods file number: a numeric podsFileSn argument, else fileId parsed as Int, else
                // 0; e.g. fileId "12" without podsFileSn gives 12, and "a1" gives 0.
                val podsFileSn = call.argument<Any?>("podsFileSn")
                    ?.let {
                        when (it) {
                            is Int -> it
                            is Long -> it.toInt()
                            is Number -> it.toInt()
                            else -> null
                        }
                    }
                    ?: fileId.toIntOrNull()
                    ?: 0
                val cardConn = connected
                val podsConn = connectedPods
                try {
                    // The card wins if both card and pods are connected; a connected watch alone
                    // is refused.
                    when {
                        cardConn != null -> {
                            val adapter = sdkCardAdapter()
                            if (adapter == null) {
                                result.error("upload", "Card adapter unavailable", null)
                                return
                            }
                            adapter.uploadLocalFileToOss(localPath, fileId)
                            result.success(null)
                        }
                        podsConn != null -> {
                            // invokePodsUploadLocalToOss has already replied when it returns
                            // false.
                            if (!invokePodsUploadLocalToOss(podsFileSn, localPath, result)) return
                            result.success(null)
                        }
                        else -> {
                            result.error("state", "No connected card or pods", null)
                        }
                    }
                } catch (e: Exception) {
                    result.error("upload", e.message, null)
                }
            }
            "requestFileList" -> {
                if (!requireSdkConfigured(result)) return
                val cardConn = connected
                val podsConn = connectedPods
                val watchConn = connectedWatch
                if (cardConn == null && podsConn == null && watchConn == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    // Every connected device is asked; lists come back later as fileList events,
                    // and success only means the requests were sent.
                    cardConn?.getFileList()
                    podsConn?.getFileList()
                    watchConn?.getFileList()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("fileList", e.message, null)
                }
            }
            "downloadFile" -> {
                if (!requireSdkConfigured(result)) return
                val fileId = call.argument<String>("fileId")?.trim().orEmpty()
                if (fileId.isEmpty()) {
                    result.error("arg", "fileId required", null)
                    return
                }
                val useWifi = call.argument<Boolean>("useWifi") == true
                val cardConn = connected
                val podsConn = connectedPods
                val watchConn = connectedWatch
                if (cardConn == null && podsConn == null && watchConn == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    // A single device downloads, chosen in the order card, watch, pods.
                    when {
                        cardConn != null -> {
                            if (useWifi) cardConn.downloadFileViaWiFi(fileId) else cardConn.downloadFile(fileId)
                        }
                        watchConn != null -> {
                            if (useWifi) watchConn.downloadFileViaWiFi(fileId) else watchConn.downloadFile(fileId)
                        }
                        podsConn != null -> {
                            // Pods take the Wi-Fi flag as an argument instead of a separate
                            // method.
                            podsConn.downloadFile(fileId, useWifi, emptyFileUploadResumeState())
                        }
                    }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("download", e.message, null)
                }
            }
            "requestOtaCheck" -> {
                if (!requireSdkConfigured(result)) return
                val cardConn = connected
                val podsConn = connectedPods
                if (cardConn == null && podsConn == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    cardConn?.checkOtaUpdate()
                    podsConn?.checkOtaUpdate()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ota", e.message, null)
                }
            }
            "startOtaFromCheckResult" -> {
                if (!requireSdkConfigured(result)) return
                val cardConn = connected
                val podsConn = connectedPods
                if (cardConn == null && podsConn == null) {
                    result.error("state", "No connected card or pods", null)
                    return
                }
                try {
                    cardConn?.startOtaFromCheckResult()
                    // Pods OTA needs the pods adapter's last check result with hasUpdate; without
                    // one the call fails with "ota" after any card OTA above has been started.
                    if (podsConn != null) {
                        val check = sdkPodsAdapter()?.getLastOtaCheckResult()
                        if (check == null || !check.hasUpdate) {
                            result.error("ota", "No OTA update pending for pods", null)
                            return
                        }
                        podsConn.startUnifiedOta(check)
                    }
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ota", e.message, null)
                }
            }
            "cancelOta" -> {
                if (!requireSdkConfigured(result)) return
                try {
                    connected?.cancelOta()
                    connectedWatch?.cancelOta()
                    connectedPods?.cancelUnifiedOta()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("ota", e.message, null)
                }
            }
            "unbindPodsWithServer" -> {
                if (!requireSdkConfigured(result)) return
                val dev = connectedPods
                if (dev == null) {
                    result.error("state", "No connected pods", null)
                    return
                }
                val sn = call.argument<String>("sn")?.trim().orEmpty()
                val clearHistory = call.argument<Boolean>("clearHistory") == true
                if (sn.isEmpty()) {
                    result.error("arg", "sn required", null)
                    return
                }
                try {
                    // The MAC is recorded before the request, so a completion that comes during
                    // the call can be matched; it is cleared again if the call throws.
                    pendingPodsServerUnbindMac = dev.macAddress
                    dev.unbindDeviceWithServer(sn, clearHistory)
                    result.success(null)
                } catch (e: Exception) {
                    pendingPodsServerUnbindMac = null
                    result.error("unbind", e.message, null)
                }
            }
            "bindConnectedPodsWithServer" -> {
                if (!requireSdkConfigured(result)) return
                val sn = call.argument<String>("sn")?.trim().orEmpty()
                val displayName = call.argument<String>("name")?.trim().orEmpty()
                val macAddress = call.argument<String>("macAddress")?.trim().orEmpty()
                val tzRaw = call.argument<Any?>("timeZoneHours")
                // The time zone may arrive as any number type and is truncated to Int, e.g. 5.5
                // gives 5.
                val timeZoneHours = when (tzRaw) {
                    is Int -> tzRaw
                    is Long -> tzRaw.toInt()
                    is Number -> tzRaw.toInt()
                    else -> null
                }
                if (macAddress.isEmpty() || timeZoneHours == null) {
                    result.error("arg", "macAddress, timeZoneHours required", null)
                    return
                }
                val dev = connectedPods
                // Pods MACs are compared ignoring case.
                if (dev == null || !dev.macAddress.equals(macAddress, ignoreCase = true)) {
                    result.error("state", "No connected pods or mac mismatch", null)
                    return
                }
                if (pendingPodsBindServerResult != null) {
                    result.error("state", "bindConnectedPodsWithServer already in progress", null)
                    return
                }
                // Name falls back from the Dart value to the device name, then to a fixed default.
                val name = displayName.ifEmpty { dev.deviceName.trim() }.ifEmpty { "TicNote" }
                val bindSn = resolvePodsServerBindSn(dev, sn)
                // With an SN available, bind at once and park the reply, as for the card.
                if (bindSn.isNotEmpty()) {
                    try {
                        pendingPodsBindServerMac = macAddress
                        pendingPodsBindServerResult = result
                        dev.bindDeviceWithServer(bindSn, name, timeZoneHours, macAddress)
                    } catch (e: Exception) {
                        pendingPodsBindServerMac = null
                        pendingPodsBindServerResult = null
                        result.error("bind", e.message, null)
                    }
                    return
                }
                // A Dart SN containing a colon, with no better source, is refused at once rather
                // than waiting for the Auth SN.
                if (sn.isNotEmpty() && looksLikeColonedBleMac(sn)) {
                    result.error(
                        "sn",
                        "Pods server bind requires serialNumber / Auth SN, not BLE MAC (see SDK demo).",
                        null
                    )
                    return
                }
                // No SN yet: query the Auth SN and bind once it arrives, or fail after 30 s.
                try {
                    pendingPodsBindServerMac = macAddress
                    pendingPodsBindServerResult = result
                    pendingPodsBindAfterAuth = PendingPodsBindAfterAuth(name, timeZoneHours, sn)
                    // Fails the bind with "sn" only if it is still pending when the 30 s run out.
                    val timeoutRunnable = Runnable {
                        if (pendingPodsBindAfterAuth != null) {
                            robotLog("bindConnectedPodsWithServer: timeout waiting for Pods SN (queryAuthSN)")
                            pendingPodsBindAfterAuth = null
                            pendingPodsBindServerMac = null
                            podsBindAuthSnTimeoutRunnable = null
                            val r = pendingPodsBindServerResult
                            pendingPodsBindServerResult = null
                            r?.error(
                                "sn",
                                "Pods SN empty: query AuthSN first (SDK demo bindWithServerTapped).",
                                null
                            )
                        }
                    }
                    // Any earlier timer is removed before the new one is stored, so only one can
                    // fire.
                    cancelPodsBindAuthSnTimeout()
                    podsBindAuthSnTimeoutRunnable = timeoutRunnable
                    mainHandler.postDelayed(timeoutRunnable, 30_000L)
                    // The query is sent after the timer and pending state are set, so a fast reply
                    // still finds them.
                    dev.queryAuthSN()
                } catch (e: Exception) {
                    // A throwing query clears the timer and every pending field, then replies
                    // "bind".
                    cancelPodsBindAuthSnTimeout()
                    pendingPodsBindAfterAuth = null
                    pendingPodsBindServerMac = null
                    pendingPodsBindServerResult = null
                    result.error("bind", e.message, null)
                }
            }
            "deleteFile" -> {
                if (!requireSdkConfigured(result)) return
                val fileId = call.argument<String>("fileId")?.trim().orEmpty()
                if (fileId.isEmpty()) {
                    result.error("arg", "fileId required", null)
                    return
                }
                val cardConn = connected
                val podsConn = connectedPods
                val watchConn = connectedWatch
                if (cardConn == null && podsConn == null && watchConn == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    // The delete is sent to every connected device with the same id.
                    cardConn?.deleteFile(fileId)
                    watchConn?.deleteFile(fileId)
                    podsConn?.deleteFile(fileId)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("delete", e.message, null)
                }
            }
            "openSystemBluetoothSettings" -> {
                try {
                    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                        // NEW_TASK is needed because the activity is started from the Application
                        // context, not an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    application.startActivity(intent)
                    result.success(null)
                } catch (e: Exception) {
                    result.error("settings", e.message, null)
                }
            }
            "startRecord" -> {
                if (!requireSdkConfigured(result)) return
                // Pods come first, then watch, then card; only the first connected device records.
                val pods = connectedPods
                if (pods != null) {
                    try {
                        pods.startRecord()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("record", e.message, null)
                    }
                    return
                }
                val watch = connectedWatch
                if (watch != null) {
                    try {
                        watch.startRecord()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("record", e.message, null)
                    }
                    return
                }
                val dev = connected
                if (dev == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    dev.startRecord()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("record", e.message, null)
                }
            }
            "stopRecord" -> {
                if (!requireSdkConfigured(result)) return
                // Same order as startRecord, so the stop goes to the same device while the
                // connections are unchanged.
                val pods = connectedPods
                if (pods != null) {
                    try {
                        pods.stopRecord()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("record", e.message, null)
                    }
                    return
                }
                val watch = connectedWatch
                if (watch != null) {
                    try {
                        watch.stopRecord()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("record", e.message, null)
                    }
                    return
                }
                val dev = connected
                if (dev == null) {
                    result.error("state", "No connected device", null)
                    return
                }
                try {
                    dev.stopRecord()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("record", e.message, null)
                }
            }
            "stopDownloadFile" -> {
                if (!requireSdkConfigured(result)) return
                // Cancels downloads on every connected device; a throw from one skips the ones
                // after it.
                try {
                    connected?.cancelDownload()
                    connectedWatch?.cancelDownload()
                    connectedPods?.stopDownloadFile()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("stopDownload", e.message, null)
                }
            }
            "connectWatch" -> {
                if (!requireSdkConfigured(result)) return
                val mac = call.argument<String>("macAddress")?.trim().orEmpty()
                if (mac.isEmpty()) {
                    result.error("arg", "macAddress required", null)
                    return
                }
                val dev = discoveredWatchByMac[mac] ?: run {
                    result.error("device", "Watch not in scan cache, scan again", null)
                    return
                }
                val m = manager()
                if (m == null) {
                    result.error("sdk", "Device manager unavailable", null)
                    return
                }
                try {
                    m.stopScan()
                } catch (_: Exception) {
                }
                robotLog("connectWatch mac=$mac name=${dev.deviceName}")
                val replied = AtomicBoolean(false)
                m.connectWatch(dev, WatchConnectCallback(replied, this, result))
            }
            else -> result.notImplemented()
        }
    }

    internal fun emit(payload: Map<String, Any?>) {
        // Posted to the main thread, as platform-side channel calls must run there; no reply is
        // requested and invoke errors are swallowed.
        mainHandler.post {
            try {
                channel.invokeMethod("event", payload)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Holds the single bridge so its channel handler and receiver are set up once.
     */
    companion object {
        @Volatile
        private var instance: TicnoteDeviceBridge? = null

        fun register(messenger: BinaryMessenger, application: Application) {
            // Double-checked: the volatile read skips locking once created, and any later register
            // call, even with another messenger, is ignored.
            if (instance != null) return
            synchronized(TicnoteDeviceBridge::class.java) {
                if (instance != null) return
                instance = TicnoteDeviceBridge(messenger, application)
            }
        }
    }
}

/**
 * A value as Flutter's StandardMessageCodec carries it: enums by name, maps and lists converted
 * item by item, numbers, strings, booleans and byte arrays as they are, anything else as text.
 */
fun toFlutterChannelValue(value: Any?): Any? = when (value) {
    // Types the codec carries as they are pass through; other numbers such as Float or Short
    // become Double, e.g. 0.5f gives 0.5. Map keys become strings.
    null, is String, is Boolean, is Int, is Long, is Double, is ByteArray -> value
    is Number -> value.toDouble()
    is Enum<*> -> value.name
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toFlutterChannelValue(v) }
    is Iterable<*> -> value.map { toFlutterChannelValue(it) }
    is Array<*> -> value.map { toFlutterChannelValue(it) }
    else -> value.toString()
}

/** The details a Flutter error carries for an SDK error: its code by name and value, its message. */
fun flutterErrorDetails(error: TicDeviceError): Any? =
    mapOf("code" to error.code.name, "codeValue" to error.code.value, "message" to error.message)
