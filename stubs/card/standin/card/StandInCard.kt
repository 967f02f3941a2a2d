// Stand-in for the recording card, a BLE device that is not rebuilt here. It advertises like a
// card and answers the card protocol from its own state (recordings as real Opus bytes, battery,
// storage, settings, Wi-Fi, OTA), on Robolectric's Bluetooth shadows: test scope. Once its hotspot
// is open it connects to the phone's WifiPlugin socket server as the card's Wi-Fi side does.
package standin.card

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusMode
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

class StandInCard(
    val macAddress: String,
    val serialNumber: String,
    /** [flag char, b1, b2, b3], shown by the app as "flag.b3.b2.b1". */
    @Volatile var version: ByteArray = byteArrayOf('V'.code.toByte(), 3, 0, 1),
    @Volatile var isBound: Boolean = false,
) {
    companion object {
        private const val COMPANY_ID = 0x0259
        private val SERVICE: UUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")
        private val WRITE_CHAR: UUID = UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb")
        private val NOTIFY_CHAR: UUID = UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val STATE_IDLE = 0x1001
        private const val STATE_RECORDING = 0x1003
        private const val STATE_PAUSED = 0x1004
        const val TOTAL_KB = 8 * 1024 * 1024
        private const val WIFI_PORT = 8081
    }

    /** New cards record 80-byte mono packets (4000 B/s), old ones 160-byte stereo (8000 B/s). */
    val isNewCard: Boolean get() = serialNumber == "S02509YCY1RY0047" || (serialNumber.startsWith("C") && serialNumber.contains("YCY"))
    private val packetBytes get() = if (isNewCard) 80 else 160

    // ---- state ----
    /** Finished recordings by session id (the start time in unix seconds), in order. */
    val recordings = LinkedHashMap<Int, ByteArray>()
    @Volatile var batteryLevel = 87
    @Volatile var charging = false
    @Volatile var usbMode = 0
    @Volatile var wifiSsid: String? = null
    @Volatile var wifiPassword: String? = null
    @Volatile var hotspotOpen = false
    @Volatile var appToken: String? = null
    @Volatile private var wifiLink: WifiLink? = null
    @Volatile var lastSyncedTime = 0L
    /** led, scene, mode, raw, dmic */
    val generalSetting = intArrayOf(1, 0, 0, 0, 0x40)
    @Volatile var connected = false
    val commandsSeen: MutableList<Int> = java.util.concurrent.CopyOnWriteArrayList()
    /** Commands the card leaves unanswered, as a card that has stopped responding to them. */
    val ignores: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** The status the card answers an open-hotspot command with (0: opened). */
    @Volatile var hotspotOpenStatus = 0

    private var recordingSession = 0
    private var recordingScene = 0
    private var recordingStart = 0
    private var recordingPaused = false
    private val recordingBytes = ByteArrayOutputStream()
    private var recordingTask: ScheduledFuture<*>? = null
    private var encoder: OpusEncoder? = null
    private var tonePhase = 0

    private var otaUid = 0
    private var otaSize = 0
    private var otaCrc = 0
    private var otaTo = ByteArray(4)
    private var otaData = ByteArray(0)
    /** Firmware images the card accepted, newest last. */
    val installedFirmware = mutableListOf<ByteArray>()

    @Volatile private var streamingSession = 0

    /** One thread answers everything, in order, as the card's radio would. */
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCard-$serialNumber").apply { isDaemon = true } }
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    fun addRecording(sessionId: Int, bytes: ByteArray) = synchronized(this) { recordings[sessionId] = bytes }

    /** [seconds] of Opus packets in this card's format. */
    fun makeAudio(seconds: Int): ByteArray = synchronized(this) {
        val out = ByteArrayOutputStream()
        repeat(seconds * 50) { out.write(nextPacket()) }
        out.toByteArray()
    }

    // ---- advertising and GATT ----

    /** Makes the card visible to scans on [adapter] and ready to accept a GATT connection. */
    fun install(adapter: BluetoothAdapter) {
        val device = adapter.getRemoteDevice(macAddress)
        shadowOf(device).setName("TicNote-" + serialNumber.takeLast(4))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -52, System.nanoTime()))
        shadowOf(device).setGattConnectionInterceptor { g -> attach(g) }
    }

    private fun advertisement(): ByteArray {
        val sn = serialNumber.toByteArray(Charsets.US_ASCII)
        val msd = ByteArrayOutputStream()
        msd.write(byteArrayOf(0, 0, 0)); msd.write(version); msd.write(sn.size); msd.write(sn); msd.write(if (isBound) 1 else 0)
        val data = msd.toByteArray()
        val name = ("TicNote-" + serialNumber.takeLast(4)).toByteArray(Charsets.US_ASCII)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        out.write(name.size + 1); out.write(0x09); out.write(name)
        out.write(data.size + 3); out.write(0xFF); out.write(COMPANY_ID and 0xFF); out.write(COMPANY_ID shr 8); out.write(data)
        return out.toByteArray()
    }

    private fun attach(g: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(WRITE_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        gatt = g; appCallback = app; notifyChar = notify
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                connected = newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED
                if (!connected) streamingSession = 0
                app.onConnectionStateChange(gatt, status, newState)
            }
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val frame = characteristic.value?.copyOf()
                if (frame != null) worker.execute { receive(frame) }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        // The app keeps the gatt only once connectGatt returns: report the link after that.
        Handler(Looper.getMainLooper()).post { shadow.notifyConnection(macAddress) }
    }

    /** The card drops the link, as when it is switched off. */
    fun powerOff() {
        val g = gatt ?: return
        Handler(Looper.getMainLooper()).post { Shadow.extract<ShadowBluetoothGatt>(g).notifyDisconnection(macAddress) }
    }

    private fun send(frame: ByteArray) {
        val g = gatt ?: return
        val c = notifyChar ?: return
        if (!connected) return
        appCallback?.onCharacteristicChanged(g, c, frame)
    }

    private fun reply(cmd: Int, build: ByteBuffer.() -> Unit) {
        val b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        b.put(1).putShort(cmd.toShort())
        b.build()
        send(b.array().copyOf(b.position()))
    }

    // ---- the protocol ----

    private fun receive(frame: ByteArray) {
        val b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
        when (b.get().toInt()) {
            1 -> command(b.short.toInt() and 0xFFFF, b)
            3 -> otaData(b)
        }
    }

    @Synchronized
    private fun command(cmd: Int, b: ByteBuffer) {
        commandsSeen += cmd
        if (cmd in ignores) return
        when (cmd) {
            1 -> {
                b.get(); b.get()
                if (b.get().toInt() == 0) {
                    // Handshake: the card names itself (SSN), then waits for the app's token.
                    reply(2) {
                        put(serialNumber.toByteArray(Charsets.US_ASCII).copyOf(56))
                        put(version[0]); put(version, 1, 3); put(if (isBound) 1 else 0)
                    }
                } else {
                    isBound = true
                    appToken = fixedString(b, 16)
                    reply(1) { put(0); putShort(2); put(8); put(0); put(1); put(1) }
                }
            }
            3 -> reply(3) {
                putInt(if (recordingSession == 0) STATE_IDLE else if (recordingPaused) STATE_PAUSED else STATE_RECORDING)
                put(usbMode.toByte()); put(0); put(0); put(0)
            }
            4 -> {
                lastSyncedTime = b.int.toLong() and 0xFFFFFFFFL
                reply(4) { putInt(lastSyncedTime.toInt()); put(1) }
            }
            5 -> {
                isBound = false
                if (b.get().toInt() == 1) recordings.clear()
            }
            6 -> {
                val usedKb = (recordings.values.sumOf { it.size.toLong() } / 1024).toInt()
                reply(6) { putInt(TOTAL_KB); putInt(TOTAL_KB - usedKb); putInt(usedKb * 100 / TOTAL_KB); put(0) }
            }
            8 -> {
                if (b.get().toInt() == 2) for (i in 0 until 5) generalSetting[i] = b.get().toInt() and 0xFF
                reply(8) { generalSetting.forEach { put(it.toByte()) } }
            }
            9 -> reply(9) { put(if (charging) 1 else 0); put(batteryLevel.toByte()) }
            10 -> if (hotspotOpenStatus != 0) reply(10) { put(hotspotOpenStatus.toByte()) } else { hotspotOpen = true; reply(10) { put(0) }; serveHotspot() }
            11 -> { hotspotOpen = false; reply(11) { put(0) }; wifiLink?.close() }
            12 -> { usbMode = b.get().toInt(); reply(12) { put(0) } }
            14 -> {
                wifiSsid = fixedString(b, 33); wifiPassword = fixedString(b, 33)
                reply(14) { put(0) }
            }
            20 -> {
                b.get()
                val scene = b.get().toInt()
                if (recordingSession == 0) startRecording(scene)
                reply(20) { putInt(recordingSession); put(recordingScene.toByte()); putInt(recordingStart); put(0) }
            }
            24 -> reply(24) {
                putInt(recordingSession); put(recordingScene.toByte()); putInt(recordingStart); put(if (recordingSession == 0) 1 else 0)
            }
            21, 22 -> {
                val sid = b.int
                val ok = sid == recordingSession && recordingSession != 0
                if (ok) recordingPaused = cmd == 21
                reply(cmd) { putInt(sid); put(if (ok) 0 else 1); putInt(recordingBytes.size()) }
            }
            23 -> {
                val sid = recordingSession
                val bytes = stopRecording()
                reply(23) { putInt(sid); put(if (sid == 0) 1 else 0); put(1); putInt(bytes) }
            }
            26 -> fileList(b.int)
            28 -> {
                val sid = b.int; val start = b.int; val end = b.int
                streamingSession = sid
                worker.execute { stream(sid, start, end) }
            }
            29 -> streamingSession = 0
            30 -> {
                val sid = b.int
                val status = if (sid == recordingSession && sid != 0) 1 else if (recordings.remove(sid) != null) 0 else 5
                reply(30) { putInt(sid); put(status.toByte()) }
                reply(31) { putInt(sid); put(status.toByte()) }
            }
            50 -> {
                otaUid = b.int
                b.get(ByteArray(4)); b.get(otaTo)
                otaSize = b.int; otaCrc = b.short.toInt() and 0xFFFF
                otaData = ByteArray(otaSize)
                reply(50) { putInt(otaUid); put(0) }
                reply(52) { putInt(otaUid); putInt(0); putInt(otaSize) }
            }
            51 -> {
                val uid = b.int
                val ok = uid == otaUid && b.get().toInt() == 0 && crc16(otaData) == otaCrc
                if (ok) { installedFirmware += otaData; version = otaTo.copyOf() }
                reply(51) { putInt(uid); put(if (ok) 0 else 1) }
            }
            104 -> recordings.clear()
        }
    }

    private fun otaData(b: ByteBuffer) = synchronized(this) {
        val offset = b.int
        val len = b.get().toInt() and 0xFF
        if (offset + len <= otaData.size) b.get(otaData, offset, len)
    }

    private fun fixedString(b: ByteBuffer, n: Int): String {
        val bytes = ByteArray(n).also { b.get(it) }
        return String(bytes, Charsets.UTF_8).trimEnd('\u0000')
    }

    /** Streams the whole list in pages of seven, as the card does for one request. */
    private fun fileList(uid: Int) {
        val files = recordings.entries.toList()
        var start = 0
        do {
            val page = files.drop(start).take(7)
            reply(26) {
                putInt(uid); putShort(files.size.toShort()); putShort(start.toShort())
                page.forEach { putInt(it.key); putInt(it.value.size); putShort(0) }
            }
            start += 7
        } while (start < files.size)
    }

    private fun stream(sid: Int, start: Int, end: Int) {
        val data = synchronized(this) { recordings[sid] ?: if (sid == recordingSession && sid != 0) recordingBytes.toByteArray() else null }
        var at = start
        if (data != null) {
            while (at < minOf(end, data.size) && streamingSession == sid && connected) {
                val n = minOf(255, minOf(end, data.size) - at)
                val frame = ByteBuffer.allocate(10 + n).order(ByteOrder.LITTLE_ENDIAN)
                frame.put(2).putInt(sid).putInt(at).put(n.toByte()).put(data, at, n)
                send(frame.array())
                at += n
            }
        }
        if (streamingSession == sid) {
            send(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put(2).putInt(sid).putInt(-1).put(0).array())
        }
    }

    // ---- recording ----

    private fun startRecording(scene: Int) {
        val now = (System.currentTimeMillis() / 1000).toInt()
        recordingSession = if (recordings.containsKey(now)) now + 1 else now
        recordingScene = scene
        recordingStart = now
        recordingPaused = false
        recordingBytes.reset()
        // Grows in real time: five 20 ms packets every 100 ms while not paused.
        recordingTask = worker.scheduleAtFixedRate({
            synchronized(this) { if (!recordingPaused && recordingSession != 0) repeat(5) { recordingBytes.write(nextPacket()) } }
        }, 100, 100, TimeUnit.MILLISECONDS)
    }

    private fun stopRecording(): Int {
        recordingTask?.cancel(false)
        recordingTask = null
        val sid = recordingSession
        if (sid == 0) return 0
        val bytes = recordingBytes.toByteArray()
        recordings[sid] = bytes
        recordingSession = 0
        return bytes.size
    }

    /** One 20 ms packet of a 440 Hz tone in this card's format. */
    private fun nextPacket(): ByteArray {
        val channels = if (isNewCard) 1 else 2
        val enc = encoder ?: OpusEncoder(16000, channels, OpusApplication.OPUS_APPLICATION_AUDIO).apply {
            bitrate = packetBytes * 400
            useVBR = false
            if (channels == 2) forceMode = OpusMode.MODE_CELT_ONLY
        }.also { encoder = it }
        val pcm = ShortArray(320 * channels) { (6000 * sin(2 * PI * 440 * (tonePhase + it / channels) / 16000)).toInt().toShort() }
        tonePhase += 320
        val out = ByteArray(packetBytes)
        val n = enc.encode(pcm, 0, 320, out, 0, packetBytes)
        return out.copyOf(n).copyOf(packetBytes)
    }

    /** CRC-16/CCITT-FALSE (init 0xFFFF), as the OTA start command carries it. */
    private fun crc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (byte in data) {
            crc = crc xor ((byte.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            crc = crc and 0xFFFF
        }
        return crc
    }

    // ---- Wi-Fi side: the hotspot and the WebSocket client the phone's WifiPlugin serves ----

    /** Once the phone has joined the hotspot (AccessPoints), connects to its socket server. */
    private fun serveHotspot() = Thread({
        val end = System.currentTimeMillis() + 20_000
        while (hotspotOpen && System.currentTimeMillis() < end) {
            val link = WifiLink(URI("ws://127.0.0.1:$WIFI_PORT/"))
            if (link.connectBlocking(1, TimeUnit.SECONDS)) { wifiLink = link; return@Thread }
            Thread.sleep(100)
        }
    }, "StandInCard-hotspot").apply { isDaemon = true }.start()

    private inner class WifiLink(uri: URI) : WebSocketClient(uri) {
        override fun onOpen(handshake: ServerHandshake) = frame(2, "{}")
        override fun onMessage(message: String) {}
        override fun onClose(code: Int, reason: String?, remote: Boolean) { if (wifiLink === this) wifiLink = null }
        override fun onError(ex: Exception) {}

        override fun onMessage(bytes: ByteBuffer) {
            val b = bytes.order(ByteOrder.LITTLE_ENDIAN)
            val total = (b.get().toInt() and 0xFF) or ((b.get().toInt() and 0xFF) shl 8) or ((b.get().toInt() and 0xFF) shl 16)
            b.get()
            val cmd = b.short.toInt() and 0xFFFF
            val json = if (total > 6 && b.remaining() >= 2) {
                val n = b.short.toInt() and 0xFFFF
                String(ByteArray(n).also { b.get(it) }, Charsets.UTF_8)
            } else ""
            fun num(key: String) = Regex("\"$key\":\"?(-?\\d+)").find(json)?.groupValues?.get(1)?.toLong() ?: 0L
            when (cmd) {
                1 -> if (json.contains("\"token\":\"$appToken\"")) frame(1, "{\"status\":0}") else close()
                12 -> {
                    val session = num("session").toInt()
                    val data = synchronized(this@StandInCard) { recordings[session] }
                    frame(12, "{\"status\":${if (data == null) 1 else 0}}")
                    if (data != null) {
                        var offset = num("start").toInt()
                        val end = minOf(num("end").toInt(), data.size)
                        while (offset < end && isOpen) {
                            val n = minOf(1280, end - offset)
                            frame(13, "{\"offset\":$offset,\"length\":$n,\"session\":$session}", data.copyOfRange(offset, offset + n))
                            offset += n
                        }
                    }
                }
                4 -> { frame(4, "{\"status\":0}"); hotspotOpen = false }
            }
        }

        /** A frame as WifiPlugin reads it: LE24 total length, version 1, LE16 command, LE16 JSON length, JSON, data. */
        fun frame(cmd: Int, json: String, data: ByteArray = ByteArray(0)) {
            val j = json.toByteArray(Charsets.UTF_8)
            val total = 8 + j.size + data.size
            val out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
            out.put(total.toByte()).put((total shr 8).toByte()).put((total shr 16).toByte()).put(1)
            out.putShort(cmd.toShort()).putShort(j.size.toShort()).put(j).put(data)
            send(out.array())
        }
    }
}
