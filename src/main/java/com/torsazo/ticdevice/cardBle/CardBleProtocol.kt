/*
 * Builds the outgoing command frames for the device as byte arrays. Every builder method starts a
 * new CommandBuilder and writes a one-byte frame type. Command frames then write a two-byte
 * command id and a fixed layout of little-endian fields, and finish with build(). The object holds
 * only constants and each call uses its own builder, so calls share no state and can be made in
 * any order. OTA data frames are the one kind that carries no command id.
 */
package com.torsazo.ticdevice.cardBle

import java.nio.charset.StandardCharsets

object CardBleProtocol {
    const val PLATFORM_IOS: Int = 1
    const val PLATFORM_ANDROID: Int = 2

    /**
     * Frame type values, written as the first byte of every frame built here.
     */
    const val TYPE_COMMAND: Int = 1
    const val TYPE_AUDIO: Int = 2
    const val TYPE_OTA_DATA: Int = 3

    /**
     * Values for the fileType byte that buildSyncFileV2 appends.
     */
    const val FILE_TYPE_MIC: Int = 0
    const val FILE_TYPE_BONE: Int = 1

    /**
     * Command ids are written as two little-endian bytes, so ids above 255, such as HEARTBEAT at
     * 110 or CLEAR_DATA at 104, still fit.
     */
    object Command {
        const val HANDSHAKE = 1
        const val READ_SSN = 2
        const val READ_STATUS = 3
        const val SYNC_TIME = 4
        const val UNBIND = 5
        const val GET_STORAGE = 6
        const val RESET_PASSWORD = 7
        const val GENERAL_SETTING = 8
        const val GET_BATTERY = 9
        const val OPEN_WIFI = 10
        const val CLOSE_WIFI = 11
        const val SET_USB_MODE = 12
        const val GET_VERSION = 13
        const val CONFIG_WIFI = 14
        const val SEARCH_WIFI = 15
        const val RECORD_START = 20
        const val RECORD_PAUSE = 21
        const val RECORD_RESUME = 22
        const val RECORD_STOP = 23
        const val GET_LIGHT_STATUS = 24
        const val SET_LED_STATUS = 25
        const val GET_FILE_LIST = 26
        const val GET_FILE_LIST_V2 = 27
        const val SYNC_FILE = 28
        const val SYNC_FILE_STOP = 29
        const val DELETE_RECORD = 30
        const val DELETE_CONFIRM = 31
        const val GET_REC_LED = 33
        const val SET_REC_LED = 34
        const val REC_MARK_DATA = 35
        const val HEARTBEAT = 110
        const val PRIVACY_CONFIRM = 103
        const val REQ_OPER_DATA = 61
        const val CLEAR_DATA = 104

        /**
         * OTA 命令
         */
        const val OTA_START = 50
        const val OTA_FINISH = 51
        const val OTA_PROGRESS = 52
    }

    /**
     * Groups three command ids so a caller can look one up by membership; nothing in this object
     * reads the set.
     */
    val WRITE_WITH_RESPONSE_COMMANDS =
        setOf(
            Command.UNBIND,
            Command.OPEN_WIFI,
            Command.SYNC_FILE_STOP,
        )

    /**
     * Accumulates bytes as Ints masked to 0..255, then converts them once in build(). Each builder
     * instance owns its own list, and every write method returns the same instance so calls can be
     * chained.
     */
    class CommandBuilder {
        private val data = mutableListOf<Int>()

        fun writeByte(value: Int): CommandBuilder {
            data.add(value and 0xFF)
            return this
        }

        // Writes the low 16 bits low byte first, so 0x0102 becomes 0x02 then 0x01, and any higher
        // bits are dropped.
        fun writeShort(value: Int): CommandBuilder {
            data.add(value and 0xFF)
            data.add((value shr 8) and 0xFF)
            return this
        }

        // Writes four bytes little-endian; -1 becomes four 0xFF bytes because masking keeps the
        // two's-complement bits.
        fun writeInt(value: Int): CommandBuilder {
            data.add(value and 0xFF)
            data.add((value shr 8) and 0xFF)
            data.add((value shr 16) and 0xFF)
            data.add((value shr 24) and 0xFF)
            return this
        }

        fun writeBytes(bytes: ByteArray): CommandBuilder {
            bytes.forEach { data.add(it.toInt() and 0xFF) }
            return this
        }

        // Always emits exactly length bytes: UTF-8 bytes past length are dropped, and a shorter
        // string is padded with zeros. For example "ab" with length 4 gives 61 62 00 00.
        fun writeFixedString(
            str: String,
            length: Int,
        ): CommandBuilder {
            val bytes = str.toByteArray(StandardCharsets.UTF_8)
            for (i in 0 until length) {
                data.add(if (i < bytes.size) bytes[i].toInt() and 0xFF else 0)
            }
            return this
        }

        // Each stored Int is already in 0..255, so toByte maps values 128 to 255 onto the negative
        // byte range without losing bits.
        fun build(): ByteArray = data.map { it.toByte() }.toByteArray()
    }

    /**
     * With the default isFirstTime the frame is 01 01 00 02 01 00: type, command id 1
     * little-endian, the Android platform byte, a constant 1, then 0 for a first-time handshake or
     * 1 otherwise.
     */
    fun buildHandshake(isFirstTime: Boolean = true): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.HANDSHAKE)
            .writeByte(PLATFORM_ANDROID)
            .writeByte(1)
            .writeByte(if (isFirstTime) 0 else 1)
            .build()

    /**
     * Reuses the HANDSHAKE id with the same header as the non-first-time handshake, then adds a
     * token field, a zero byte, eight zero bytes and the device name.
     */
    fun buildSendToken(
        token: String,
        deviceName: String = "背夹 c1 pro",
    ): ByteArray {
        val builder =
            CommandBuilder()
                .writeByte(TYPE_COMMAND)
                .writeShort(Command.HANDSHAKE)
                .writeByte(PLATFORM_ANDROID)
                .writeByte(1)
                .writeByte(1)
                .writeFixedString(token, 16)
                .writeByte(0)
                .writeBytes(ByteArray(8))

        // Device name is length-prefixed
        val deviceNameBytes = deviceName.toByteArray(StandardCharsets.UTF_8)
        // The name length goes in one byte ahead of the raw UTF-8 bytes, so the frame has no fixed
        // size; a 13-byte name adds 14 bytes.
        builder.writeByte(deviceNameBytes.size).writeBytes(deviceNameBytes)

        return builder.build()
    }

    fun buildReadSSN(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.READ_SSN)
            .build()

    fun buildReadStatus(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.READ_STATUS)
            .build()

    /**
     * Only the low 32 bits of the timestamp are kept. The timezone goes in one byte, so -5 is sent
     * as 0xFB.
     */
    fun buildSyncTime(
        timestampSeconds: Long,
        timezoneHours: Int,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SYNC_TIME)
            .writeInt(timestampSeconds.toInt())
            .writeByte(timezoneHours)
            .build()

    fun buildUnbind(cleanType: Int = 0): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.UNBIND)
            .writeByte(cleanType)
            .build()

    fun buildGetStorage(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_STORAGE)
            .build()

    fun buildResetPassword(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.RESET_PASSWORD)
            .build()

    /**
     * Settings bytes are appended raw after the header with no length field, so the caller
     * supplies the full payload layout.
     */
    fun buildGeneralSetting(settings: ByteArray): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GENERAL_SETTING)
            .writeBytes(settings)
            .build()

    fun buildGetBattery(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_BATTERY)
            .build()

    fun buildOpenWifi(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.OPEN_WIFI)
            .build()

    fun buildCloseWifi(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.CLOSE_WIFI)
            .build()

    fun buildSetUsbMode(mode: Int): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SET_USB_MODE)
            .writeByte(mode)
            .build()

    fun buildGetVersion(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_VERSION)
            .build()

    /**
     * SSID and password each take a fixed 33-byte zero-padded field, so the frame is always 1 + 2
     * + 33 + 33 + 1 = 70 bytes long.
     */
    fun buildConfigWifi(
        ssid: String,
        password: String,
        testServer: Int = 0,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.CONFIG_WIFI)
            .writeFixedString(ssid, 33)
            .writeFixedString(password, 33)
            .writeByte(testServer)
            .build()

    fun buildSearchWifi(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SEARCH_WIFI)
            .build()

    /**
     * Layout is type, id, type byte, scene byte, then a four-byte session id, 9 bytes in all.
     */
    fun buildRecordStart(
        type: Int,
        scene: Int,
        sessionId: Int,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.RECORD_START)
            .writeByte(type)
            .writeByte(scene)
            .writeInt(sessionId)
            .build()

    fun buildRecordPause(sessionId: Int): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.RECORD_PAUSE)
            .writeInt(sessionId)
            .build()

    /**
     * The session id comes before scene here, the reverse of the field order in buildRecordStart.
     */
    fun buildRecordResume(
        sessionId: Int,
        scene: Int,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.RECORD_RESUME)
            .writeInt(sessionId)
            .writeByte(scene)
            .build()

    fun buildRecordStop(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.RECORD_STOP)
            .build()

    fun buildGetLightStatus(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_LIGHT_STATUS)
            .build()

    fun buildSetLedStatus(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SET_LED_STATUS)
            .build()

    /**
     * Both file list builders share the same layout (uid, sessionId, onlyOne) and differ only in
     * the command id.
     */
    fun buildGetFileList(
        uid: Int,
        sessionId: Int,
        onlyOne: Int = 0,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_FILE_LIST)
            .writeInt(uid)
            .writeInt(sessionId)
            .writeByte(onlyOne)
            .build()

    fun buildGetFileListV2(
        uid: Int,
        sessionId: Int,
        onlyOne: Int = 0,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.GET_FILE_LIST_V2)
            .writeInt(uid)
            .writeInt(sessionId)
            .writeByte(onlyOne)
            .build()

    /**
     * The start and end values are each sent as four little-endian bytes after the session id,
     * with the header flag byte last.
     */
    fun buildSyncFile(
        sessionId: Int,
        start: Int,
        end: Int,
        noOggHeader: Int = 0,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SYNC_FILE)
            .writeInt(sessionId)
            .writeInt(start)
            .writeInt(end)
            .writeByte(noOggHeader)
            .build()

    /**
     * Uses the same SYNC_FILE id as buildSyncFile and appends one extra fileType byte, so the
     * frame is 17 bytes instead of 16.
     */
    fun buildSyncFileV2(
        sessionId: Int,
        start: Int,
        end: Int,
        noOggHeader: Int = 0,
        fileType: Int = FILE_TYPE_MIC,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SYNC_FILE)
            .writeInt(sessionId)
            .writeInt(start)
            .writeInt(end)
            .writeByte(noOggHeader)
            .writeByte(fileType)
            .build()

    fun buildSyncFileStop(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.SYNC_FILE_STOP)
            .build()

    fun buildDeleteRecord(sessionId: Int): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.DELETE_RECORD)
            .writeInt(sessionId)
            .build()

    /**
     * The version arrays are written raw with no length prefix, so their sizes set the offsets of
     * fileSize and crc. The crc is written as two bytes, keeping only its low 16 bits.
     */
    fun buildOtaStart(
        uid: Int,
        fromVersion: ByteArray,
        toVersion: ByteArray,
        fileSize: Int,
        crc: Int,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.OTA_START)
            .writeInt(uid)
            .writeBytes(fromVersion)
            .writeBytes(toVersion)
            .writeInt(fileSize)
            .writeShort(crc)
            .build()

    fun buildOtaFinish(
        uid: Int,
        status: Int,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.OTA_FINISH)
            .writeInt(uid)
            .writeByte(status)
            .build()

    /**
     * Starts with TYPE_OTA_DATA and no command id: a four-byte offset, a one-byte chunk length,
     * then the chunk. A 20-byte chunk at offset 0 yields 03 00 00 00 00 14 followed by the data.
     */
    fun buildOtaData(
        offset: Int,
        data: ByteArray,
    ): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_OTA_DATA)
            .writeInt(offset)
            .writeByte(data.size)
            .writeBytes(data)
            .build()

    /**
     * Sends a four-byte zero field after the command id as its only payload.
     */
    fun buildReqOperData(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.REQ_OPER_DATA)
            .writeInt(0)
            .build()

    fun buildClearData(): ByteArray =
        CommandBuilder()
            .writeByte(TYPE_COMMAND)
            .writeShort(Command.CLEAR_DATA)
            .build()
}
