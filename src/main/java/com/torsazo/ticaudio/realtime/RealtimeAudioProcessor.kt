/*
 * Decodes a byte stream of fixed-length Opus frames into 16-bit little-endian mono PCM and passes
 * it to a callback as maps of type pcm. startProcessing, processAudioChunk, stopProcessing and
 * destroy post their work to one HandlerThread, so the decoder, the byte buffer and the device
 * settings change only there and in posting order. Each chunk is appended to bleBuffer and
 * realigned by dropping leading bytes until a 0xBC header (CARD) or an accepted Opus TOC byte
 * (NEWCARD, WATCH). processBatchFrames then cuts frameSize-byte frames, decodes them and emits PCM
 * in groups of eight frames, plus any remainder at the end of each chunk.
 */
package com.torsazo.ticaudio.realtime

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.torsazo.ticaudio.codec.OpusDecode
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RealtimeAudioProcessor {
    
    companion object {
        private const val TAG = "RealtimeAudioProcessor"
        /**
         * Every CARD frame must begin with this byte, and both the chunk alignment and
         * processBatchFrames check for it.
         */
        private const val FRAME_HEADER: Byte = 0xBC.toByte()
        private const val CHANNELS = 1
        /**
         * processBatchFrames calls back once eight frames have decoded, and any smaller group is
         * flushed at the end of each chunk.
         */
        private const val FRAMES_PER_BATCH = 8
        private const val MAX_FRAMES_IN_BUFFER = 15
    }
    
    private var sessionId: String? = null
    /**
     * processAudioChunk reads this on the caller's thread. It is set only inside posted work, so
     * chunks sent before startProcessing's task has run are dropped.
     */
    @Volatile
    private var isProcessing = false
    private var deviceType: AudioDeviceType = AudioDeviceType.CARD
    /**
     * Bytes per encoded frame, taken from the device type: 160 for CARD and NEWCARD, 80 for
     * TICPODS and WATCH.
     */
    private var frameSize = 160
    
    @Volatile
    private var opusDecode: OpusDecode? = null
    
    /**
     * Holds unconsumed stream bytes between chunks and is used only on the worker thread.
     */
    private val bleBuffer = ByteArrayOutputStream()
    
    private var audioProcessThread: HandlerThread? = null
    private var audioProcessHandler: Handler? = null
    private var retiredThread: HandlerThread? = null
    
    private val pcmDataArrays: Array<ShortArray?> = Array(MAX_FRAMES_IN_BUFFER) { null }
    
    /**
     * Scratch buffer for shortArrayToByteArray, allocated at twice the needed size and reused
     * while it is large enough.
     */
    private var reusableByteBuffer: ByteBuffer? = null
    
    /**
     * Reallocated to frameSize at every start, because the whole array is passed to decode.
     */
    private var frameBuffer: ByteArray = ByteArray(frameSize)
    private val tempBuffer = ByteArray(4096)
    
    /**
     * Posts the setup to the worker thread and reports success or error through callback from that
     * thread.
     */
    fun startProcessing(options: Map<String, Any>, callback: (Map<String, Any>) -> Unit) {
        ensureWorkThread()
        audioProcessHandler?.post {
        try {
            // A second start while processing destroys the old decoder before a new one is made.
            if (isProcessing) {
                opusDecode?.let { decoder ->
                    decoder.destroy()
                    opusDecode = null
                }
            }
            
            // Matching ignores case, and a missing, non-string or unknown deviceType falls back to
            // CARD.
            val deviceTypeStr = (options["deviceType"] as? String)?.lowercase() ?: "card"
            deviceType = when (deviceTypeStr) {
                "card" -> AudioDeviceType.CARD
                "newcard" -> AudioDeviceType.NEWCARD
                "ticpods" -> AudioDeviceType.TICPODS
                "watch" -> AudioDeviceType.WATCH
                else -> AudioDeviceType.CARD
            }
            
            frameSize = deviceType.frameSize
            frameBuffer = ByteArray(frameSize)
            
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] 实时处理已启动:")
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5]   - 设备类型: ${deviceType.name} (${when(deviceType) {
                AudioDeviceType.CARD -> "有0xBC帧头，单声道"
                AudioDeviceType.NEWCARD -> "无0xBC帧头，单声道解码(libopus自动下混)"
                AudioDeviceType.TICPODS -> "无帧头，TicPods已上线逻辑"
                AudioDeviceType.WATCH -> "无帧头，需要Opus TOC对齐"
            }})")
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5]   - 帧大小: $frameSize bytes")
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5]   - 采样率: 16000 Hz, 解码声道数: 1 (所有设备统一单声道)")
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5]   - 需要帧头对齐: ${deviceType.needsFrameHeaderAlignment()}")
            Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5]   - 需要Opus TOC对齐: ${deviceType.needsOpusTocAlignment()}")
            
            opusDecode = OpusDecode.newDecode(CHANNELS)
            
            // On failure isProcessing is left as it was, but processAudioChunk also drops chunks
            // while opusDecode is null.
            if (opusDecode == null) {
                callback(mapOf("status" to "error", "message" to "Opus解码器初始化失败"))
                return@post
            }
            
            isProcessing = true
            // PCM callbacks do not use this stored sessionId; they carry the sessionId passed to
            // processAudioChunk.
            sessionId = options["sessionId"] as? String
            
            bleBuffer.reset()
            
            Log.d(TAG, "实时处理已启动, deviceType=${deviceType.name}, frameSize=$frameSize")
            callback(mapOf("status" to "success", "message" to "实时处理已启动"))
            
        } catch (e: Exception) {
            Log.e(TAG, "启动实时处理失败", e)
            callback(mapOf("status" to "error", "message" to "启动失败: ${e.message}"))
            }
        }
    }
    
    fun processAudioChunk(audioData: ByteArray, sessionId: String, callback: (Map<String, Any>) -> Unit) {
        // Both checks run on the caller's thread. Decoding runs later on the worker thread, where
        // exceptions are logged and not passed to callback.
        if (!isProcessing || opusDecode == null) return
        if (audioData.isEmpty()) return
        
        audioProcessHandler?.post {
            try {
                processAudioChunkInternal(audioData, sessionId, callback)
            } catch (e: Exception) {
                Log.e(TAG, "处理音频块失败", e)
            }
        }
    }
    
    private fun processAudioChunkInternal(audioData: ByteArray, sessionId: String, callback: (Map<String, Any>) -> Unit) {
        val hexStr = audioData.take(10).joinToString(" ") { "0x%02X".format(it) }
        Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] 收到音频数据: 长度=${audioData.size}, 前10字节=$hexStr")
        
        bleBuffer.write(audioData)
        Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] bleBuffer 当前大小=${bleBuffer.size()}, 需要帧大小=$frameSize")
        
        // Alignment looks only at the start of bleBuffer, and nothing is dropped when the first
        // byte already fits. If no fitting byte exists, offset reaches the end and the whole
        // buffer is cleared. Example: a CARD buffer starting 00 11 BC loses its first two bytes,
        // while TICPODS data is never realigned.
        when (deviceType) {
            AudioDeviceType.CARD -> {
                val currentBuffer = bleBuffer.toByteArray()
                var offset = 0
                
                while (offset < currentBuffer.size && currentBuffer[offset] != FRAME_HEADER) offset++
                
                if (offset > 0) {
                    Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] Card 设备帧头对齐: 跳过 $offset 字节无效数据")
                    val validData = currentBuffer.copyOfRange(offset, currentBuffer.size)
                    bleBuffer.reset()
                    bleBuffer.write(validData)
                } else {
                    Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] Card 设备帧头已对齐")
                }
            }
            AudioDeviceType.NEWCARD -> {
                Log.d(TAG, "[RT_AUDIO] ⚠️ [步骤5] NewCard 设备: 尝试 Opus 帧头对齐（双声道）")
                val currentBuffer = bleBuffer.toByteArray()
                var offset = 0
                
                while (offset < currentBuffer.size && !isValidOpusToc(currentBuffer[offset])) offset++
                
                if (offset > 0) {
                    Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] NewCard Opus 帧头对齐: 跳过 $offset 字节无效数据")
                    val validData = currentBuffer.copyOfRange(offset, currentBuffer.size)
                    bleBuffer.reset()
                    bleBuffer.write(validData)
                } else {
                    Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] NewCard Opus 帧头对齐: 数据已对齐，无需调整")
                }
            }
            AudioDeviceType.TICPODS -> {
                Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] TicPods 设备: 跳过帧头对齐（保持原有稳定逻辑）")
            }
            AudioDeviceType.WATCH -> {
                Log.d(TAG, "[RT_AUDIO] ⚠️ [步骤5] Watch 设备: 尝试 Opus 帧头对齐")
                val currentBuffer = bleBuffer.toByteArray()
                var offset = 0
                
                while (offset < currentBuffer.size && !isValidOpusToc(currentBuffer[offset])) offset++
                
                if (offset > 0) {
                    Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] Opus 帧头对齐: 跳过 $offset 字节无效数据")
                    val validData = currentBuffer.copyOfRange(offset, currentBuffer.size)
                    bleBuffer.reset()
                    bleBuffer.write(validData)
                } else {
                    Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] Opus 帧头对齐: 数据已对齐，无需调整")
                }
            }
        }
        
        processBatchFrames(sessionId, callback)
    }
    
    /**
     * Repeats passes while at least one whole frame is buffered. Each pass decodes up to the
     * number of frames still missing from the current batch of eight, removes the bytes it
     * consumed and calls back when the batch is full. Example with CARD: 1300 buffered bytes give
     * one pass of 8 frames (1280 bytes) and one callback, leaving 20 bytes; 500 bytes give 3
     * frames, sent by the final callback, and again leave 20.
     */
    private fun processBatchFrames(sessionId: String, callback: (Map<String, Any>) -> Unit) {
        val resultPcmStream = ByteArrayOutputStream()
        var totalFramesInResult = 0
        
        while (bleBuffer.size() >= frameSize) {
            val currentBuffer = bleBuffer.toByteArray()
            val framesToProcess = minOf(
                bleBuffer.size() / frameSize,
                minOf(FRAMES_PER_BATCH - totalFramesInResult, MAX_FRAMES_IN_BUFFER)
            )
            
            if (framesToProcess == 0) break
            
            var consumedBytes = 0
            var framesProcessed = 0
            
            for (i in 0 until framesToProcess) {
                if (consumedBytes + frameSize <= currentBuffer.size) {
                    if (deviceType.needsFrameHeaderAlignment()) {
                        // For CARD, a frame start that is not 0xBC consumes one byte and ends the
                        // pass. If that pass decoded nothing, the call ends, and the next chunk's
                        // alignment looks for the following 0xBC.
                        val isHeader = currentBuffer[consumedBytes] == FRAME_HEADER
                        if (!isHeader) {
                            val actualByte = "0x%02X".format(currentBuffer[consumedBytes])
                            Log.w(TAG, "[RT_AUDIO] ❌ [步骤5] 帧头异常: 期望 0xBC, 实际 ${actualByte}, 丢弃1字节重新对齐")
                            // Drop one byte and stop this pass; realignment happens on later data
                            consumedBytes++
                            break
                        } else if (i == 0) {
                            Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] 帧头验证通过: 0xBC")
                        }
                    }
                    
                    if (i == 0) {
                        val frameHexStr = currentBuffer.copyOfRange(consumedBytes, minOf(consumedBytes + 10, currentBuffer.size)).joinToString(" ") { "0x%02X".format(it) }
                        Log.d(TAG, "[RT_AUDIO] 🔍 [步骤5] 提取第1帧数据: 大小=$frameSize, 前10字节=$frameHexStr")
                    }
                    
                    // frameBuffer is exactly frameSize long, so each decode sees one whole frame.
                    System.arraycopy(currentBuffer, consumedBytes, frameBuffer, 0, frameSize)
                    val pcmShortSamples = opusDecode?.decode(frameBuffer)
                    
                    if (pcmShortSamples != null && pcmShortSamples.isNotEmpty()) {
                        if (i == 0) {
                            Log.d(TAG, "[RT_AUDIO] ✅ [步骤5] Opus解码成功: 输出PCM长度=${pcmShortSamples.size} shorts")
                        }
                        val finalPcmBytes = shortArrayToByteArray(pcmShortSamples)
                        resultPcmStream.write(finalPcmBytes)
                        framesProcessed++
                        totalFramesInResult++
                    } else {
                        // A failed decode still consumes the frame's bytes but adds nothing to the
                        // batch.
                        Log.w(TAG, "[RT_AUDIO] ❌ [步骤5] Opus解码失败: 第${i+1}帧, 返回null或空数组")
                    }
                    
                    consumedBytes += frameSize
                } else {
                    break
                }
            }
            
            // Bytes this pass consumed, whether decoded or not, are removed, and the rest stays
            // for the next pass or chunk.
            if (consumedBytes > 0) {
                val remaining = currentBuffer.copyOfRange(consumedBytes, currentBuffer.size)
                bleBuffer.reset()
                bleBuffer.write(remaining)
            }
            
            // A full batch of eight frames is sent at once, and counting restarts for the next
            // batch.
            if (totalFramesInResult >= FRAMES_PER_BATCH) {
                val finalPcmBytes = resultPcmStream.toByteArray()
                Log.d(TAG, "[RT_AUDIO] ✅ [步骤6] 批量解码成功: 累积${totalFramesInResult}帧, PCM数据长度=${finalPcmBytes.size} bytes")
                callback(mapOf(
                    "type" to "pcm",
                    "sessionId" to sessionId,
                    "pcm" to finalPcmBytes
                ))
                
                resultPcmStream.reset()
                totalFramesInResult = 0
            }
            
            // A pass that decoded no frame ends the call, and any whole frames left stay buffered
            // until the next chunk arrives.
            if (framesProcessed == 0) {
                break
            }
        }
        
        // Frames decoded since the last full batch are flushed, so no decoded PCM waits for a
        // later chunk.
        if (totalFramesInResult > 0) {
            val finalPcmBytes = resultPcmStream.toByteArray()
            Log.d(TAG, "[RT_AUDIO] ✅ [步骤6] 回调剩余PCM数据: 累积${totalFramesInResult}帧, 长度=${finalPcmBytes.size} bytes")
            callback(mapOf(
                "type" to "pcm",
                "sessionId" to sessionId,
                "pcm" to finalPcmBytes
            ))
        }
    }
    
    /**
     * Posts the shutdown to the worker thread, releasing the decoder and clearing the buffers but
     * keeping the thread. With no worker thread the handler is null, so nothing runs and callback
     * is never called.
     */
    fun stopProcessing(callback: ((Map<String, Any>) -> Unit)? = null) {
        audioProcessHandler?.post {
        try {
            isProcessing = false
            sessionId = null
            
            opusDecode?.destroy()
            opusDecode = null
            
            bleBuffer.reset()
            
            for (i in pcmDataArrays.indices) {
                pcmDataArrays[i] = null
            }
            
            reusableByteBuffer = null
            
            Log.d(TAG, "实时处理已停止")
            callback?.invoke(mapOf("status" to "success", "message" to "实时处理已停止"))
        } catch (e: Exception) {
            Log.e(TAG, "停止实时处理失败", e)
            callback?.invoke(mapOf("status" to "error", "message" to "停止失败: ${e.message}"))
            }
        }
    }
    
    /**
     * Creates the worker thread only when none exists. Handler(it.looper) waits until the new
     * thread's looper is ready.
     */
    private fun ensureWorkThread() {
        if (audioProcessThread == null) {
            audioProcessThread = HandlerThread("RealtimeAudioProcessor").also {
                it.start()
                audioProcessHandler = Handler(it.looper)
            }
            // Work on the new thread waits until a thread retired by destroy has drained its queue.
            retiredThread?.let { old -> audioProcessHandler?.post { old.join() } }
            retiredThread = null
        }
    }
    
    
    /**
     * Converts samples to little-endian bytes through the reusable buffer. Example: 320 samples
     * need 640 bytes, so the first call allocates 1280, which later calls of up to 640 samples
     * reuse.
     */
    private fun shortArrayToByteArray(shortArray: ShortArray): ByteArray {
        val byteSize = shortArray.size * 2
        
        if (reusableByteBuffer == null || reusableByteBuffer!!.capacity() < byteSize) {
            reusableByteBuffer = ByteBuffer.allocate(byteSize * 2)
                .order(ByteOrder.LITTLE_ENDIAN)
        }
        
        reusableByteBuffer!!.clear()
        
        for (sample in shortArray) {
            reusableByteBuffer!!.putShort(sample)
        }
        
        reusableByteBuffer!!.flip()
        
        val outputArray = ByteArray(byteSize)
        reusableByteBuffer!!.get(outputArray)
        
        return outputArray
    }
    
    /**
     * stopProcessing's task is posted first and a cleanup that quits the old thread safely second,
     * so both run in that order on it. References are cleared at once, so the next startProcessing
     * builds a new thread whose first task joins this one.
     */
    fun destroy() {
        stopProcessing()
        val thread = audioProcessThread
        
        audioProcessHandler?.post {
            for (i in pcmDataArrays.indices) {
                pcmDataArrays[i] = null
            }
            reusableByteBuffer = null
            
            thread?.quitSafely()
        }
        retiredThread = thread ?: retiredThread
        audioProcessThread = null
        audioProcessHandler = null
    }
    
    // Accepts only the TOC byte ranges treated as valid Opus frame starts
    private fun isValidOpusToc(b: Byte): Boolean {
        // Masks to 0..255 so that ranges above 0x7F compare as unsigned values.
        val unsigned = b.toInt() and 0xFF
        
        if (unsigned in 0x4C..0x4F) return true
        
        if (unsigned in 0x78..0x7F) return true  
        
        if (unsigned in 0xF8..0xFF) return true
        
        return false
    }
}
