package com.torsazo.ticdevice.util

/**
 * 字节读取工具
 */
object CBytes {
    /** 小端无符号 32 位（值超出 Int 时为负） */
    fun readU32LE(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8) or
            ((data[offset + 2].toInt() and 0xFF) shl 16) or
            ((data[offset + 3].toInt() and 0xFF) shl 24)
}
