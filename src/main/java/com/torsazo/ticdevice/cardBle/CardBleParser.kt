/*
 * Turns little-endian notification chunks from the card device into typed command replies and
 * voice packets. addData appends each chunk to one buffer held in the object and runs parseRaw,
 * which reads the first byte: 1 starts a command reply, 2 starts a voice frame, and anything else
 * is skipped. A reply waits in the buffer until its declared length is present. It is then decoded
 * by parseCommand through the read helpers, which consume bytes from the front, and handed to the
 * ParseCallback. Every caller shares the buffer, and clearBuffer resets it.
 */
package com.torsazo.ticdevice.cardBle

import com.torsazo.ticdevice.util.TicLogger

/**
 * 数据解析器
 * 
 * 解析接收到的二进制数据
 */
object CardBleParser {
    
    private const val TAG = "CardBleParser"
    
    /**
     * 解析回调接口
     */
    interface ParseCallback {
        /** 命令回复 */
        fun onCommand(command: Int, response: Any)
        
        /** 语音数据 */
        fun onVoiceData(packet: VoiceDataPacket)
        
        /** 音频数据 */
        fun onAudioDataReceived(data: ByteArray)
        
        /** 解析错误 */
        fun onError(message: String)
    }
    
    /**
     * Holds received bytes as values 0..255, with the front of the list as the next unread byte.
     * The read helpers remove from index 0, while the peek helpers look ahead without consuming.
     */
    private val buf = mutableListOf<Int>()
    
    private val bufSize: Int get() = buf.size
    
    /**
     * Consumes the front byte and throws IndexOutOfBoundsException when the buffer is empty.
     * parseRaw catches that exception and turns it into onError or a cleared buffer.
     */
    private fun readByte(): Int = buf.removeAt(0) and 0xFF
    
    /**
     * Reads without consuming, and offset counts from the frame's type byte. parseRaw uses it to
     * check lengths before committing to a frame.
     */
    private fun peekByte(offset: Int = 0): Int = buf[offset] and 0xFF
    
    private fun readBytes(n: Int): ByteArray {
        val result = ByteArray(n)
        for (i in 0 until n) result[i] = (buf.removeAt(0) and 0xFF).toByte()
        return result
    }
    
    private fun readShort(): Int {
        val b = readBytes(2)
        // Little-endian: the bytes 0x1A 0x00 give 26.
        return ((b[1].toInt() and 0xFF) shl 8) or (b[0].toInt() and 0xFF)
    }
    
    private fun peekShort(offset: Int): Int {
        // Uses the same byte order as readShort but leaves the bytes in place, so the length
        // checks in parseRaw can read header fields ahead.
        return ((buf[offset] and 0xFF) or ((buf[offset + 1] and 0xFF) shl 8))
    }
    
    private fun readInt(): Int {
        val b = readBytes(4)
        // Little-endian 32-bit: 0x01 0x00 0x00 0x00 gives 1. A top byte of 0xFF makes the result
        // negative, so four 0xFF bytes give -1.
        return ((b[3].toInt() and 0xFF) shl 24) or ((b[2].toInt() and 0xFF) shl 16) or ((b[1].toInt() and 0xFF) shl 8) or (b[0].toInt() and 0xFF)
    }
    
    /**
     * Maps the byte value 0..255 to the Char with the same code.
     */
    private fun readChar(): Char = readByte().toChar()
    
    /** 读取定长字符串，跳过其中的 0 字节 */
    private fun readFixedString(n: Int): String {
        val b = readBytes(n)
        val sb = StringBuilder()
        // Zero bytes are dropped wherever they appear, not only at the end. Each other byte
        // becomes one Char with the same code value.
        for (i in b) { if (i.toInt() and 0xFF != 0) sb.append((i.toInt() and 0xFF).toChar()) }
        return sb.toString()
    }
    
    /** 追加数据：原始报文（小端序）直接追加到缓冲，然后解析 */
    fun addData(data: ByteArray, callback: ParseCallback) {
        // Masking keeps each stored value in 0..255, so peekByte results compare directly against
        // 0xFF.
        data.forEach { buf.add(it.toInt() and 0xFF) }
        parseRaw(callback)
    }

    /** 清空缓冲 */
    fun clearBuffer() { buf.clear() }
    
    private fun parseRaw(callback: ParseCallback) {
        try {
            // Counts only skipped unknown type bytes. After 10 of them the loop stops, and the
            // rest waits in the buffer for the next addData.
            var loop = 0
            while (loop < 10 && bufSize > 0) {
                val type = peekByte(0)
                when (type) {
                    1 -> {
                        // The type byte and the two-byte command id must both be present before
                        // peekShort(1) can read the id.
                        if (bufSize < 3) return
                        val cmd = peekShort(1)
                        // Replies longer than one 20-byte notification wait for their full
                        // length: the SSN reply is 3 header + 56 + 1 + 3 + 1 = 64 bytes, the WiFi
                        // search 3 + 33 + 1, the file lists 11 bytes plus their entries and the
                        // mark data 11 plus dl × 4. A short frame for any other command throws
                        // inside parseCommand and is reported through onError.
                        if (cmd == 0x02) { if (bufSize < 64) return }
                        if (cmd == 15 && bufSize < 37) return
                        // List and mark replies need their 11-byte header before the offsets
                        // peeked below exist.
                        if ((cmd == 26 || cmd == 27 || cmd == 35) && bufSize < 11) return
                        // Offsets 7 and 9 hold total and start, after the 1-byte type, 2-byte id
                        // and 4-byte uid. For example, total 12 and start 10 give 2 entries, so 11
                        // + 2 × 10 = 31 bytes are needed. A negative difference counts as 0 and
                        // more than 7 counts as 7, the same limits parseCommand applies.
                        if (cmd == 26 && bufSize < 11 + minOf(peekShort(7) - peekShort(9), 7).coerceAtLeast(0) * 10) return
                        // Same header with 16-byte entries capped at 5: total 9 and start 0 need
                        // 11 + 5 × 16 = 91 bytes.
                        if (cmd == 27 && bufSize < 11 + minOf(peekShort(7) - peekShort(9), 5).coerceAtLeast(0) * 16) return
                        // Offset 10 is dl, the last header byte after uid, status, total and
                        // index; dl 3 needs 11 + 12 = 23 bytes.
                        if (cmd == 35 && bufSize < 11 + peekByte(10) * 4) return
                        // Drops the type and command id so parseCommand starts at the payload.
                        readBytes(3)
                        // A null result, which parseCommand returns for an unknown command,
                        // produces no onCommand call.
                        try { parseCommand(cmd)?.let { callback.onCommand(cmd, it) } }
                        catch (e: Exception) { TicLogger.e("解析命令 $cmd 失败: ${e.message}"); callback.onError("Parse command $cmd failed: ${e.message}") }
                        // Any bytes after the decoded reply, including a following frame in the
                        // same chunk, are discarded, so one call delivers at most one frame.
                        buf.clear(); return
                    }
                    2 -> {
                        // A voice frame whose payload has not fully arrived stays in the buffer
                        // until a later addData completes it.
                        if (bufSize >= 10 && (5..8).any { peekByte(it) != 0xFF } && bufSize < 10 + peekByte(9)) return
                        // Consumes the type byte; the frame then holds two 4-byte ints, a length
                        // byte and the payload.
                        readByte()
                        val ssn1 = readInt(); val ssn2 = readInt()
                        // Four 0xFF bytes read as -1, and 0xFFFFFFFF.toInt() is also -1, so both
                        // tests match the same value. This value marks an empty packet, and the
                        // length check above does not wait for these frames.
                        if (ssn2 == 0xFFFFFFFF.toInt() || ssn2 == -1) {
                            val fileId = readByte()
                            // Skips the fileId bytes only when all of them are present; otherwise
                            // they stay until the clear below.
                            if (bufSize >= fileId) readBytes(fileId)
                            // The empty packet carries no audio, so onAudioDataReceived is not
                            // called for it.
                            callback.onVoiceData(VoiceDataPacket(ssn1, ssn2, true, byteArrayOf()))
                        } else {
                            val dataLen = readByte()
                            // A frame missing payload bytes returns above before this point. A
                            // zero dataLen gives empty data, and onAudioDataReceived then gets no call.
                            val voiceData = if (bufSize >= dataLen) readBytes(dataLen) else byteArrayOf()
                            callback.onVoiceData(VoiceDataPacket(ssn1, ssn2, false, voiceData))
                            if (voiceData.isNotEmpty()) callback.onAudioDataReceived(voiceData)
                        }
                        buf.clear(); return
                    }
                    else -> { readByte(); TicLogger.w("未知 type: $type, 跳过"); loop++ }
                }
            }
        } catch (e: Exception) { TicLogger.e("parseRaw 异常: ${e.message}"); buf.clear() }
    }
    
    /**
     * Decodes the payload after the 3 header bytes are removed, consuming fields in order, and
     * returns null for unknown ids. Some ids share a response type: 10/11, 12/14, 20/24, 21/22 and
     * 33/34.
     */
    private fun parseCommand(command: Int): Any? {
        return when (command) {
            1 -> HandshakeResponse(readByte(), readShort(), readByte(), readByte(), readByte(), readByte())
            2 -> SSNResponse(readFixedString(56), readChar(), readBytes(3), readByte())
            3 -> StatusResponse(readInt(), readByte(), readByte(), readByte(), readByte())
            4 -> SyncTimeResponse(readInt(), readByte())
            6 -> StorageResponse(readInt(), readInt(), readInt(), readByte())
            7 -> PasswordResponse(readFixedString(3))
            8 -> GeneralSettingResponse(readByte(), readByte(), readByte(), readByte(), readByte())
            9 -> BatteryResponse(readByte(), readByte())
            10 -> WifiStatusResponse(readByte())
            11 -> WifiStatusResponse(readByte())
            12 -> StatusOnlyResponse(readByte())
            13 -> VersionResponse(readBytes(3))
            14 -> StatusOnlyResponse(readByte())
            15 -> WifiSearchResponse(readFixedString(33), readByte())
            20 -> RecordStartResponse(readInt(), readByte(), readInt(), readByte())
            21 -> RecordPauseResumeResponse(readInt(), readByte(), readInt())
            22 -> RecordPauseResumeResponse(readInt(), readByte(), readInt())
            23 -> RecordStopResponse(readInt(), readByte(), readByte(), readInt())
            24 -> RecordStartResponse(readInt(), readByte(), readInt(), readByte())
            26 -> {
                val s = readInt(); val t = readShort(); val st = readShort()
                val list = mutableListOf<FileInfo>()
                val max = minOf(t - st, 7).coerceAtLeast(0)
                // An entry is skipped silently when fewer than 10 bytes remain, so files can hold
                // fewer than max entries.
                repeat(max) { if (bufSize >= 10) list.add(FileInfo(readInt(), readInt(), readShort())) }
                FileListResponse(s, t, st, list)
            }
            27 -> {
                val s = readInt(); val t = readShort(); val st = readShort()
                val list = mutableListOf<FileInfoV2>()
                val max = minOf(t - st, 5).coerceAtLeast(0)
                // Each V2 entry takes 16 bytes (4 + 4 + 2 + 4 + 2); entries that do not fit are
                // skipped the same way.
                repeat(max) { if (bufSize >= 16) list.add(FileInfoV2(readInt(), readInt(), readShort(), readInt(), readShort())) }
                FileListV2Response(s, t, st, list)
            }
            28 -> SyncFileHeaderResponse(readInt(), readByte())
            29 -> SyncFileTailResponse(readInt(), readShort())
            // Accepts short payloads. With 5 or more bytes it reads id and status, with 1 to 4 it
            // gives id 0 and takes the first byte as status, and with none it gives status -1.
            30 -> if (bufSize >= 5) DeleteRecordResponse(readInt(), readByte()) else if (bufSize >= 1) DeleteRecordResponse(0, readByte()) else DeleteRecordResponse(0, -1)
            // A missing status byte is reported as -1.
            31 -> DeleteConfirmResponse(readInt(), if (bufSize > 0) readByte() else -1)
            33 -> RecLedResponse(readByte())
            34 -> RecLedResponse(readByte())
            35 -> {
                val s = readInt(); val st = readByte(); val t = readByte(); val i = readByte(); val dl = readByte()
                // If fewer than dl × 4 bytes remain, data is empty while dataLen still reports dl.
                val data = if (bufSize >= dl * 4) readBytes(dl * 4) else byteArrayOf()
                RecMarkDataResponse(s, st, t, i, dl, data)
            }
            // Four trailing bytes, when present, are read and dropped.
            50 -> { val s = readInt(); val st = readByte(); if (bufSize >= 4) { readByte(); readBytes(3) }; OtaResponse(s, st) }
            51 -> OtaResponse(readInt(), readByte())
            52 -> OtaProgressResponse(readInt(), readInt(), readInt())
            61 -> {
                val cd = readInt()
                // With cdate 0, the next byte plus 1 becomes errorCode, so 0 gives 1. Otherwise
                // errorCode is 0 and two bytes fill total and index.
                if (cd == 0) OperDataResponse(cd, readByte() + 1) else OperDataResponse(cd, 0, readByte(), readByte())
            }
            103 -> PrivacyConfirmResponse(readByte())
            // Reads no payload, and the status is fixed at 0.
            104 -> StatusOnlyResponse(0)
            // No payload is read.
            110 -> HeartbeatResponse()
            else -> { TicLogger.w("未知命令: $command"); null }
        }
    }
    
    /** 握手应答 (0x01) */
    data class HandshakeResponse(
        val status: Int,
        val protVersion: Int,
        val timezone: Int,
        val timezoneMinutes: Int,
        val channels: Int,
        val supportWifi: Int
    )
    
    /** SSN 应答 (0x02) */
    data class SSNResponse(
        val ssn: String,
        val versionFlag: Char,
        val version: ByteArray,
        val isBind: Int
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as SSNResponse
            // Compares version by contents, since arrays in the generated equals would compare by
            // identity.
            return ssn == other.ssn && versionFlag == other.versionFlag && 
                   version.contentEquals(other.version) && isBind == other.isBind
        }
        
        /**
         * Hashes ssn only, which stays consistent with equals because equal objects share the same
         * ssn.
         */
        override fun hashCode(): Int = ssn.hashCode()
    }
    
    /** 状态查询应答 (0x03) */
    data class StatusResponse(
        val state: Int,
        val udisk: Int,
        val privacy: Int,
        val privacy1: Int,
        val keyState: Int
    )
    
    /** 密码查询应答 (0x07) */
    data class PasswordResponse(
        val password: String
    )
    
    /** 录音开始应答 (0x14) */
    data class RecordStartResponse(
        val sessionId: Int,
        val scene: Int,
        val startTime: Int,
        val status: Int
    )
    
    /** 录音暂停/恢复应答 (0x15/0x16) */
    data class RecordPauseResumeResponse(
        val sessionId: Int,
        val status: Int,
        val size: Int
    )
    
    /** 录音停止应答 (0x17) */
    data class RecordStopResponse(
        val sessionId: Int,
        val status: Int,
        val isSave: Int,
        val fileSize: Int
    )
    
    /** 语音数据包 (0x02) */
    data class VoiceDataPacket(
        val sessionId: Int,
        val offset: Int,
        val isEmpty: Boolean,
        val data: ByteArray
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as VoiceDataPacket
            // Equality ignores isEmpty and data, so two packets with the same session and offset
            // compare equal whatever their payload.
            return sessionId == other.sessionId && offset == other.offset
        }
        
        override fun hashCode(): Int = sessionId.hashCode() + offset
    }
    
    /** 文件列表应答 (0x1a) */
    data class FileListResponse(
        val uid: Int,
        val totals: Int,
        val start: Int,
        val files: List<FileInfo>
    )
    
    /** 文件信息 - V1 */
    data class FileInfo(
        val sessionId: Int,
        val fileSize: Int,
        val attr: Int
    )
    
    /** 文件信息列表应答 V2 (0x1b) */
    data class FileListV2Response(
        val uid: Int,
        val totals: Int,
        val start: Int,
        val files: List<FileInfoV2>
    )
    
    /** 文件信息 - V2（双路录音） */
    data class FileInfoV2(
        val sessionId: Int,
        val micFileSize: Int,
        val micAttr: Int,
        val boneFileSize: Int,
        val boneAttr: Int
    )
    
    /** 仅含状态的应答 (0x0c/0x0e) */
    data class StatusOnlyResponse(val status: Int)
    
    /** 获取版本应答 (0x0d) */
    data class VersionResponse(val version: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as VersionResponse
            // Compares array contents, so two replies decoded from the same bytes are equal.
            return version.contentEquals(other.version)
        }
        
        override fun hashCode(): Int = version.contentHashCode()
        
        /**
         * Prints each byte as a signed Byte: the bytes 1, 2, 3 give "1.2.3".
         */
        fun getVersionString(): String {
            return if (version.size >= 3) {
                "${version[0]}.${version[1]}.${version[2]}"
            } else {
                "Unknown"
            }
        }
    }
    
    /** 读取存储空间/状态信息应答 (0x06) */
    data class StorageResponse(val totalSpace: Int, val freeSpace: Int, val useRate: Int, val isFull: Int)
    
    /** 普通设置应答 (0x08) */
    data class GeneralSettingResponse(
        val recLedStatus: Int,   // 灯指示
        val recScene: Int,       // 场景模式
        val recMode: Int,        // 录音模式
        val rawData: Int,        // 保存原始数据
        val dmicMode: Int        // 差分麦模式
    )
    
    /** 电量查询应答 (0x09) */
    data class BatteryResponse(val charging: Int, val level: Int)
    
    /** 录音LED灯设置应答 (0x21/0x22) */
    data class RecLedResponse(val onOff: Int)
    
    /** 隐私确认应答 (0x67) */
    data class PrivacyConfirmResponse(val privacy: Int)
    /**
     * A plain class with no fields, so two instances compare by identity.
     */
    class HeartbeatResponse
    data class WifiStatusResponse(val status: Int)
    /**
     * The name comes from readFixedString(33), so zero bytes are already removed.
     */
    data class WifiSearchResponse(val ssid: String, val status: Int)
    data class DeleteRecordResponse(val sessionId: Int, val status: Int)
    data class DeleteConfirmResponse(val sessionId: Int, val status: Int = -1)
    data class SyncFileTailResponse(val sessionId: Int, val crc: Int)
    data class SyncTimeResponse(val timestamp: Int, val hasStat: Int)
    data class SyncFileHeaderResponse(val sessionId: Int, val status: Int)
    class SyncFileStopResponse
    data class FileSyncProgressResponse(val sessionId: Int, val offset: Int, val totalSize: Int)
    /**
     * parseCommand never passes progress, so decoded OTA replies always carry 0.
     */
    data class OtaResponse(val uid: Int, val status: Int, val progress: Int = 0)
    data class OtaProgressResponse(val uid: Int, val start: Int, val end: Int)
    data class OperDataResponse(val cdate: Int, val errorCode: Int, val total: Int = 0, val index: Int = 0)
    data class RecMarkDataResponse(val sessionId: Int, val status: Int, val total: Int, val index: Int, val dataLen: Int, val data: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RecMarkDataResponse
            // Compares sessionId and data contents only; status, total, index and dataLen are
            // ignored.
            return sessionId == other.sessionId && data.contentEquals(other.data)
        }
        override fun hashCode(): Int = sessionId.hashCode()
    }
}
