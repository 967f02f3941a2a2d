/*
 * Turns Opus data that arrives in chunks of any size into 16-bit little-endian PCM by cutting the
 * bytes into fixed 160-byte packets. The first decodeChunk creates a one-channel decoder through
 * ensureDecoder. Each call then puts the bytes left over from the previous call in front of the
 * new chunk, decodes every whole packet, keeps the new remainder and passes the PCM to the
 * listener before returning it. The chunks of one stream must reach one instance in order, and
 * reset or release ends a session.
 */
package com.torsazo.ticaudio.convert

import android.util.Log
import com.torsazo.ticaudio.codec.OpusDecode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * AVO/Opus 流式解码器，将压缩数据解码为 PCM
 */
class AvoToPcmDecoder {

    companion object {
        private const val TAG = "AvoToPcmDecoder"
    }

    /**
     * Made on first use by ensureDecoder. decoderInitFailed records a failed creation, so every
     * later chunk returns null without a retry until reset clears the flag; release does not clear
     * it.
     */
    private var decoder: OpusDecode? = null
    private var decoderInitFailed = false

    var listener: OnPcmDecodedListener? = null

    /**
     * Holds bytes too few to make a packet. A 500-byte chunk yields three packets and keeps 20
     * bytes here, so a following 300-byte chunk decodes two packets and leaves nothing over.
     */
    private var residual: ByteArray? = null
    private val frameSize = 160

    private fun ensureDecoder(): OpusDecode? {
        decoder?.let { return it }
        if (decoderInitFailed) {
            Log.w(TAG, "ensureDecoder: 跳过，之前已初始化失败")
            return null
        }
        Log.d(TAG, "ensureDecoder: 首次初始化OpusDecode...")
        System.gc()
        return try {
            decoder = OpusDecode.newDecode(1)
            Log.d(TAG, "ensureDecoder: OpusDecode初始化成功! decoder=$decoder")
            decoder
        } catch (e: Throwable) {
            Log.e(TAG, "ensureDecoder: OpusDecode初始化失败: ${e.javaClass.name}: ${e.message}", e)
            decoderInitFailed = true
            null
        }
    }

    /**
     * 解码单个 chunk
     * @return 解码后的完整 PCM 数据
     */
    @Throws(IOException::class)
    fun decodeChunk(chunkData: ByteArray): ByteArray? {
        // An empty chunk returns null and leaves the remainder untouched, and so does a missing
        // decoder, in which case the chunk is dropped.
        if (chunkData.isEmpty()) return null
        val dec = ensureDecoder() ?: return null

        var processData = chunkData
        residual?.let {
            if (it.isNotEmpty()) {
                processData = it + chunkData
                residual = null
            }
        }

        val out = ByteArrayOutputStream()
        var offset = 0
        val buffer = ByteArray(frameSize)

        while (offset + frameSize <= processData.size) {
            System.arraycopy(processData, offset, buffer, 0, frameSize)
            val pcmShorts = dec.decode(buffer)
            if (pcmShorts.isNotEmpty()) {
                out.write(shortsToBytes(pcmShorts))
            }
            offset += frameSize
        }

        if (offset < processData.size) {
            residual = processData.copyOfRange(offset, processData.size)
        }

        val result = out.toByteArray()
        if (result.isNotEmpty()) {
            listener?.onPcmDecoded(result, 16000, 1, 16)
        }
        return if (result.isEmpty()) null else result
    }

    /**
     * 重置解码器状态，准备新的解码会话
     * 清除 residual 和旧 decoder，下次 decodeChunk 会重新初始化
     */
    fun reset() {
        residual = null
        decoder?.destroy()
        decoder = null
        decoderInitFailed = false
    }

    fun release() {
        residual = null
        decoder?.destroy()
        decoder = null
    }

    private fun shortsToBytes(shorts: ShortArray): ByteArray {
        val bb = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in shorts) bb.putShort(s)
        return bb.array()
    }
}
