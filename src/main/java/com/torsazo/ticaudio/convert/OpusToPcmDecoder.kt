/*
 * Turns Opus data that arrives in chunks of any size into 16-bit little-endian PCM by cutting it
 * into fixed packets of frameSize bytes, 80 unless another size is given. The first decodeChunk
 * creates a one-channel decoder through ensureDecoder. Each call joins the previous call's
 * leftover bytes to the new chunk, decodes the whole packets, keeps the remainder and hands the
 * PCM to the listener before returning it. One instance serves one stream, fed in order, until
 * reset or release.
 */
package com.torsazo.ticaudio.convert

import android.util.Log
import com.torsazo.ticaudio.codec.OpusDecode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Opus 流式解码器，将 Opus 数据分片解码为 PCM 片段
 * @param frameSize 每帧分片大小（字节），默认 80
 */
class OpusToPcmDecoder(private val frameSize: Int = 80) {

    companion object {
        private const val TAG = "OpusToPcmDecoder"
    }

    private var decoder: OpusDecode? = null
    /**
     * Set when creation fails, so later chunks return null at once. Only reset clears it; release
     * frees the decoder but keeps the flag.
     */
    private var decoderInitFailed = false

    var listener: OnPcmDecodedListener? = null

    private var residual: ByteArray? = null

    private fun ensureDecoder(): OpusDecode? {
        decoder?.let { return it }
        if (decoderInitFailed) {
            Log.w(TAG, "ensureDecoder: 跳过，之前已初始化失败")
            return null
        }
        Log.d(TAG, "ensureDecoder: 首次初始化OpusDecode...")
        return try {
            decoder = OpusDecode.newDecode(1)
            Log.d(TAG, "ensureDecoder: OpusDecode初始化成功")
            decoder
        } catch (e: Throwable) {
            Log.e(TAG, "ensureDecoder: OpusDecode初始化失败: ${e.message}", e)
            decoderInitFailed = true
            null
        }
    }

    /**
     * 解码单个 chunk
     * @return 解码后的完整 PCM 数据（16-bit, 16kHz, mono）
     */
    @Throws(IOException::class)
    fun decodeChunk(chunkData: ByteArray): ByteArray? {
        if (chunkData.isEmpty()) return null
        val dec = ensureDecoder() ?: return null

        var processData = chunkData
        // With the default size of 80, 200 bytes after joining give two packets and keep 40 for
        // the next call. An empty chunk or a missing decoder returns null before the remainder is
        // touched.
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
