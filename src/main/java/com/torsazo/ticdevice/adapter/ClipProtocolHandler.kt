/*
 * Encodes outgoing command frames for a device link and decodes incoming frames into typed
 * responses and audio packets. Every outgoing frame is one type byte, a little-endian 16-bit
 * command id and an optional payload, and buildCmd adds that header while the public builders only
 * lay out payloads. parseResponse reads the first byte to choose command, voice or realtime-audio
 * decoding; for commands it passes the payload to parseCommand, which maps each handled id to one
 * of the nested data classes. Results and errors reach the caller only through a
 * ClipParseCallback, and no state is kept between calls.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.util.TicLogger
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ClipProtocolHandler {

    private const val TAG = "ClipProtocolHandler"

    /**
     * First byte of every frame built here; parseResponse matches the literal 0x01 for command
     * responses.
     */
    const val TYPE_COMMAND = 0x01.toByte()

    /**
     * parseResponse matches the literal 0x02 rather than this constant, so changing the value here
     * does not change decoding.
     */
    const val TYPE_AUDIO = 0x02.toByte()

    /**
     * As with TYPE_AUDIO, decoding matches the literal 0x03, not this constant.
     */
    const val TYPE_REALTIME_AUDIO = 0x03.toByte()

    /**
     * Command ids are written as two little-endian bytes after the type byte, and the same ids
     * select the decoding branch in parseCommand. GET_LIGHT_STATUS, DELETE_CONFIRM,
     * WATCH_REQUEST_RT, REC_MARK_NOTIFY and DISPLAY_MODE_SWITCH have no builder here and are only
     * decoded.
     */
    object Cmd {
        const val READ_STATUS = 0x0003
        const val RECORD_START = 0x0014
        const val RECORD_PAUSE = 0x0015
        const val RECORD_RESUME = 0x0016
        const val RECORD_STOP = 0x0017
        const val GET_LIGHT_STATUS = 0x0018
        const val GET_FILE_LIST = 0x001A
        const val GET_BATTERY = 0x0009
        const val SYNC_FILE = 0x001C
        const val SYNC_FILE_STOP = 0x001D
        const val DELETE_RECORD = 0x001E
        const val DELETE_CONFIRM = 0x001F
        const val CLEAR_DATA = 0x0068
        const val GENERAL_SETTING = 0x0008
        const val SEND_TRANSCRIPTION = 0x0020
        const val SEND_MEETING_SUMMARY = 0x0021
        const val SET_REALTIME_TRANSCRIPTION = 0x0022
        const val WATCH_REQUEST_RT = 0x0023
        const val REC_MARK_NOTIFY = 0x0024
        const val DISPLAY_MODE_SWITCH = 0x0025

        const val OPEN_WIFI = 0x000A
        const val CLOSE_WIFI = 0x000B
    }

    fun buildReadStatus(): ByteArray = buildCmd(Cmd.READ_STATUS)

    fun buildGetBattery(): ByteArray = buildCmd(Cmd.GET_BATTERY)

    /**
     * With query true the frame gets a single 0x01 payload byte, making 4 bytes in all; with false
     * it is the bare 3-byte header.
     */
    fun buildGeneralSetting(query: Boolean = true): ByteArray {
        return if (query) {
            buildCmd(Cmd.GENERAL_SETTING, byteArrayOf(0x01))
        } else {
            buildCmd(Cmd.GENERAL_SETTING)
        }
    }

    /**
     * type and scene keep only their low 8 bits. Example: type 1, scene 2, sessionId 0x12345678
     * gives payload 01 02 78 56 34 12 and the frame 01 14 00 01 02 78 56 34 12.
     */
    fun buildRecordStart(type: Int, scene: Int, sessionId: Int): ByteArray {
        val payload = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(type.toByte())
            .put(scene.toByte())
            .putInt(sessionId)
            .array()
        return buildCmd(Cmd.RECORD_START, payload)
    }

    fun buildRecordPause(sessionId: Int): ByteArray {
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .array()
        return buildCmd(Cmd.RECORD_PAUSE, payload)
    }

    /**
     * The field order is the reverse of buildRecordStart: the 4-byte session id comes first, then
     * the scene byte.
     */
    fun buildRecordResume(sessionId: Int, scene: Int): ByteArray {
        val payload = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .put(scene.toByte())
            .array()
        return buildCmd(Cmd.RECORD_RESUME, payload)
    }

    fun buildRecordStop(): ByteArray = buildCmd(Cmd.RECORD_STOP)

    fun buildGetFileList(
        seq: Int,
        startTime: Int = 0,
        onlyOne: Int = 0,
    ): ByteArray {
        // The 9 bytes are seq and startTime as little-endian ints, then onlyOne truncated to one
        // byte.
        val payload = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(seq)
            .putInt(startTime)
            .put(onlyOne.toByte())
            .array()
        return buildCmd(Cmd.GET_FILE_LIST, payload)
    }

    fun buildSyncFile(sessionId: Int, start: Int, end: Int, noOggHeader: Int = 0): ByteArray {
        // The 13 bytes are three little-endian ints followed by the flag byte, which is truncated
        // to its low 8 bits.
        val payload = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .putInt(start)
            .putInt(end)
            .put(noOggHeader.toByte())
            .array()
        return buildCmd(Cmd.SYNC_FILE, payload)
    }

    fun buildSyncFileStop(): ByteArray = buildCmd(Cmd.SYNC_FILE_STOP)

    fun buildDeleteRecord(sessionId: Int): ByteArray {
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .array()
        return buildCmd(Cmd.DELETE_RECORD, payload)
    }

    fun buildClearData(): ByteArray = buildCmd(Cmd.CLEAR_DATA)

    fun buildSendTranscription(sessionId: Int, timestamp: Int, status: Int, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_8)
        // The header is 11 bytes (4 + 4 + 1 + 2) plus the UTF-8 text. The length field holds only
        // the low 16 bits of the byte count, while the buffer holds every byte. Example: "hi" is 2
        // bytes, giving a 13-byte payload with length field 02 00.
        val payload = ByteBuffer.allocate(11 + textBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .putInt(timestamp)
            .put(status.toByte())
            .putShort(textBytes.size.toShort())
            .put(textBytes)
            .array()
        return buildCmd(Cmd.SEND_TRANSCRIPTION, payload)
    }

    fun buildSendMeetingSummary(sessionId: Int, timestamp: Int, status: Int, text: String): ByteArray {
        val textBytes = text.toByteArray(Charsets.UTF_8)
        // Same layout as buildSendTranscription; only the command id differs.
        val payload = ByteBuffer.allocate(11 + textBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(sessionId)
            .putInt(timestamp)
            .put(status.toByte())
            .putShort(textBytes.size.toShort())
            .put(textBytes)
            .array()
        return buildCmd(Cmd.SEND_MEETING_SUMMARY, payload)
    }

    fun buildSetRealtimeTranscription(enable: Boolean, pageType: Int = 0): ByteArray {
        // Two bytes: the enable flag as 1 or 0, then the low byte of pageType.
        val payload = byteArrayOf(if (enable) 0x01 else 0x00, pageType.toByte())
        return buildCmd(Cmd.SET_REALTIME_TRANSCRIPTION, payload)
    }

    /**
     * The command id is cut to 16 bits and written little-endian, so SYNC_FILE 0x001C becomes 1C
     * 00 after the 0x01 type byte. With the default empty payload the frame is exactly 3 bytes.
     */
    private fun buildCmd(cmdId: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        return ByteBuffer.allocate(3 + payload.size)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put(TYPE_COMMAND)
            .putShort(cmdId.toShort())
            .put(payload)
            .array()
    }

    fun parseResponse(data: ByteArray, callback: ClipParseCallback) {
        // An empty frame is ignored without touching the callback, so the type byte read below
        // cannot underflow.
        if (data.isEmpty()) return

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val type = buffer.get().toInt() and 0xFF

        try {
            when (type) {
                0x01 -> {                   // Command response
                    // Any bytes after the 3-byte header form the payload, which may be empty. When
                    // parseCommand returns null, onCommandResponse is not called.
                    if (data.size < 3) return
                    val cmd = buffer.short.toInt() and 0xFFFF
                    val payloadLen = data.size - 3
                    val payload = ByteArray(payloadLen)
                    buffer.get(payload)

                    val result = parseCommand(cmd, payload)
                    if (result != null) {
                        callback.onCommandResponse(cmd, result)
                    }
                }
                0x02 -> {                   // Voice data packet
                    // 10 bytes cover the type byte, two ints and the length byte, so hasRemaining
                    // below is always true once this check passes.
                    if (data.size < 10) return
                    val session = buffer.int
                    val offset = buffer.int
                    // An offset of 0xFFFFFFFF marks an empty packet
                    val isEmpty = offset == -1
                    val opusLen = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else 0
                    // The Opus bytes are copied only when the full declared length is present. A
                    // short or empty-marked packet is still delivered, keeping its session and
                    // offset but carrying an empty array.
                    val opusData = if (!isEmpty && opusLen > 0 && buffer.remaining() >= opusLen) {
                        ByteArray(opusLen).also { buffer.get(it) }
                    } else {
                        ByteArray(0)
                    }
                    callback.onVoiceData(VoiceDataPacket(session, offset, isEmpty, opusData))
                }
                0x03 -> {                   // Realtime audio downlink
                    // The length byte sits at index 1. Example: a declared length of 20 with only
                    // 5 bytes left gives dataLen 20 and empty data, so dataLen can differ from
                    // data.size.
                    if (data.size < 2) return
                    val audioDataLen = buffer.get().toInt() and 0xFF
                    val audioData = if (audioDataLen > 0 && buffer.remaining() >= audioDataLen) {
                        ByteArray(audioDataLen).also { buffer.get(it) }
                    } else {
                        ByteArray(0)
                    }
                    callback.onRealtimeAudio(RealtimeAudioPacket(audioDataLen, audioData))
                }
                else -> {
                    // Unknown types are only logged; no callback method runs.
                    TicLogger.w("$TAG: Unknown Clip type: $type")
                }
            }
        } catch (e: Exception) {
            // This also catches exceptions thrown from inside the callback methods above,
            // including the declared IOException, and reports them through onError.
            TicLogger.e("$TAG: parseResponse error: ${e.message}")
            callback.onError("Parse error: ${e.message}")
        }
    }

    /**
     * Each branch first checks that the payload holds at least as many bytes as it reads, and
     * returns null when it is short. Null is also returned for unhandled ids and for any
     * exception, so the caller only ever receives fully read objects.
     */
    private fun parseCommand(cmd: Int, payload: ByteArray): Any? {
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)

        return try {
            when (cmd) {
                Cmd.READ_STATUS -> {
                    // 8 bytes: the 4-byte state plus four single bytes.
                    if (payload.size < 8) return null
                    StatusResponse(
                        state = buffer.int,
                        udisk = buffer.get().toInt() and 0xFF,
                        privacy = buffer.get().toInt() and 0xFF,
                        privacy1 = buffer.get().toInt() and 0xFF,
                        keyState = buffer.get().toInt() and 0xFF,
                    )
                }
                // Both ids share one layout: 4 + 1 + 4 + 1 = 10 bytes.
                Cmd.RECORD_START, Cmd.GET_LIGHT_STATUS -> {
                    if (payload.size < 10) return null
                    RecordStartResponse(
                        sessionId = buffer.int,
                        scene = buffer.get().toInt() and 0xFF,
                        startTime = buffer.int,
                        status = buffer.get().toInt() and 0xFF,
                    )
                }
                Cmd.RECORD_PAUSE, Cmd.RECORD_RESUME -> {
                    // 4 + 1 + 4 = 9 bytes: session id, status and size.
                    if (payload.size < 9) return null
                    RecordPauseResumeResponse(
                        sessionId = buffer.int,
                        status = buffer.get().toInt() and 0xFF,
                        size = buffer.int,
                    )
                }
                Cmd.RECORD_STOP -> {
                    // 4 + 1 + 1 + 4 = 10 bytes.
                    if (payload.size < 10) return null
                    RecordStopResponse(
                        sessionId = buffer.int,
                        status = buffer.get().toInt() and 0xFF,
                        isSave = buffer.get().toInt() and 0xFF,
                        fileSize = buffer.int,
                    )
                }
                Cmd.GET_FILE_LIST -> {
                    // The 8-byte header is uid (4), totals (2) and start (2), with both counts
                    // read unsigned.
                    if (payload.size < 8) return null
                    val uid = buffer.int
                    val totals = buffer.short.toInt() and 0xFFFF
                    val start = buffer.short.toInt() and 0xFFFF
                    val files = mutableListOf<FileInfo>()
                    // The entry count is totals minus start, clamped to the range 0..7, and each
                    // entry takes 10 bytes. Example: totals 12 and start 3 give 9, capped to 7,
                    // which needs 70 bytes after the header.
                    val fileCount = minOf((totals - start).coerceAtLeast(0), 7)
                    for (i in 0 until fileCount) {
                        // Entries whose bytes are missing are skipped instead of throwing, so
                        // files can be shorter than the computed count.
                        if (buffer.remaining() >= 10) {
                            files.add(FileInfo(buffer.int, buffer.int, buffer.short.toInt() and 0xFFFF))
                        }
                    }
                    FileListResponse(uid, totals, start, files)
                }
                Cmd.GET_BATTERY -> {
                    // Two bytes: charging first, then level.
                    if (payload.size < 2) return null
                    BatteryResponse(
                        charging = buffer.get().toInt() and 0xFF,
                        level = buffer.get().toInt() and 0xFF,
                    )
                }
                Cmd.SYNC_FILE -> {
                    if (payload.size < 5) return null
                    SyncFileHeaderResponse(
                        sessionId = buffer.int,
                        status = buffer.get().toInt() and 0xFF,
                    )
                }
                Cmd.SYNC_FILE_STOP -> {
                    // 4-byte session id, then a 16-bit CRC read unsigned.
                    if (payload.size < 6) return null
                    SyncFileTailResponse(
                        sessionId = buffer.int,
                        crc = buffer.short.toInt() and 0xFFFF,
                    )
                }
                Cmd.DELETE_RECORD -> {
                    // This branch never returns null. With 5 or more bytes both fields are read;
                    // with 1 to 4 bytes the first byte is taken as status and sessionId is 0; an
                    // empty payload yields status -1.
                    if (payload.size >= 5) {
                        DeleteRecordResponse(
                            sessionId = buffer.int,
                            status = buffer.get().toInt() and 0xFF,
                        )
                    } else if (payload.size >= 1) {
                        DeleteRecordResponse(
                            sessionId = 0,
                            status = buffer.get().toInt() and 0xFF,
                        )
                    } else {
                        DeleteRecordResponse(0, -1)
                    }
                }
                Cmd.DELETE_CONFIRM -> {
                    if (payload.size < 4) return null
                    val uid = buffer.int
                    // The status is -1 when only the uid is present.
                    val result = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else -1
                    DeleteConfirmResponse(uid, result)
                }
                Cmd.GENERAL_SETTING -> {
                    if (payload.size < 5) return null
                    // Five single unsigned bytes, read in this order.
                    GeneralSettingResponse(
                        recLed = buffer.get().toInt() and 0xFF,
                        scene = buffer.get().toInt() and 0xFF,
                        mode = buffer.get().toInt() and 0xFF,
                        rawData = buffer.get().toInt() and 0xFF,
                        dmicMode = buffer.get().toInt() and 0xFF,
                    )
                }
                Cmd.CLEAR_DATA -> {
                    // A field-less placeholder, so onCommandResponse fires for this id whatever
                    // the payload holds.
                    Any()
                }
                Cmd.WATCH_REQUEST_RT -> {
                    if (payload.isEmpty()) return null
                    // Only the byte value 1 means enabled; every other value gives false.
                    val enabled = (buffer.get().toInt() and 0xFF) == 1
                    WatchRequestRTResponse(enable = enabled)
                }
                Cmd.REC_MARK_NOTIFY -> {
                    if (payload.size < 8) return null
                    RecMarkNotifyResponse(
                        sessionId = buffer.int,
                        timestamp = buffer.int,
                    )
                }
                Cmd.DISPLAY_MODE_SWITCH -> {
                    if (payload.isEmpty()) return null
                    DisplayModeSwitchResponse(
                        displayMode = buffer.get().toInt() and 0xFF,
                    )
                }
                else -> {
                    TicLogger.d("$TAG: Unhandled clip cmd: $cmd")
                    null
                }
            }
        } catch (e: Exception) {
            // Underflow and other read errors end here, so parseResponse gets null and skips the
            // callback.
            TicLogger.e("$TAG: parseCommand($cmd) error: ${e.message}")
            null
        }
    }

    /**
     * Every field except state is an unsigned byte in 0..255; state is the signed 4-byte int as
     * read.
     */
    data class StatusResponse(
        val state: Int,
        val udisk: Int,
        val privacy: Int,
        val privacy1: Int,
        val keyState: Int,
    )

    data class RecordStartResponse(
        val sessionId: Int,
        val scene: Int,
        val startTime: Int,
        val status: Int,
    )

    data class RecordPauseResumeResponse(
        val sessionId: Int,
        val status: Int,
        val size: Int,
    )

    data class RecordStopResponse(
        val sessionId: Int,
        val status: Int,
        val isSave: Int,
        val fileSize: Int,
    )

    /**
     * files holds at most 7 entries and may hold fewer than totals minus start.
     */
    data class FileListResponse(
        val uid: Int,
        val totals: Int,
        val start: Int,
        val files: List<FileInfo>,
    )

    data class FileInfo(val sessionId: Int, val fileSize: Int, val attr: Int)

    data class BatteryResponse(val charging: Int, val level: Int)

    data class SyncFileHeaderResponse(val sessionId: Int, val status: Int)

    data class SyncFileTailResponse(val sessionId: Int, val crc: Int)

    /**
     * A status of -1 appears only when the payload was empty.
     */
    data class DeleteRecordResponse(val sessionId: Int, val status: Int)

    data class DeleteConfirmResponse(val sessionId: Int, val status: Int)

    data class GeneralSettingResponse(
        val recLed: Int,
        val scene: Int,
        val mode: Int,
        val rawData: Int,
        val dmicMode: Int,
    )

    data class WatchRequestRTResponse(val enable: Boolean)

    data class RecMarkNotifyResponse(val sessionId: Int, val timestamp: Int)

    data class DisplayModeSwitchResponse(val displayMode: Int)

    /**
     * As a data class holding a ByteArray, equality compares data by array identity, so two
     * packets with equal bytes in separate arrays are not equal.
     */
    data class VoiceDataPacket(val sessionId: Int, val offset: Int, val isEmpty: Boolean, val data: ByteArray)

    /**
     * dataLen is the length the frame declared, not necessarily data.size.
     */
    data class RealtimeAudioPacket(val dataLen: Int, val data: ByteArray)

    /**
     * parseResponse calls these methods on the caller's thread. onError receives only exceptions
     * caught in parseResponse, including any thrown by the other three methods.
     */
    interface ClipParseCallback {
        @Throws(IOException::class)
        fun onCommandResponse(cmd: Int, response: Any)

        @Throws(IOException::class)
        fun onVoiceData(packet: VoiceDataPacket)

        fun onRealtimeAudio(packet: RealtimeAudioPacket)

        fun onError(message: String)
    }
}
