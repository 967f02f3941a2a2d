/*
 * Runs file conversions on a small shared thread pool and reports each task's outcome through a
 * ConvertResult callback: code 0 with the output path on success, negative codes otherwise.
 * Single-file conversion decodes fixed-size Opus packets into a temporary PCM file, then copies
 * that file behind a WAV header and deletes it. The two merge paths read a stereo mic stream and a
 * mono bone stream side by side. The WAV merge decodes both fully in parallel and interleaves them
 * aligned at their ends. The Opus merge decodes, averages and re-encodes frame by frame. shutdown
 * must come last, because any later request is rejected.
 */
package com.torsazo.ticaudio.convert

import android.util.Log
import com.torsazo.ticaudio.audio.DataConvertUtil
import com.torsazo.ticaudio.codec.OpusDecode
import com.torsazo.ticaudio.codec.OpusUtils
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Tic Audio 文件转换工具类
 *
 * 提供以下转换功能：
 *   convertAvo2Wav       — .avo → .wav
 *   convertPodsOpus2Wav  — Pods .opus → .wav
 *   convertOpus2Wav      — Mic .opus/.avo → .wav
 *   mergeDualOpusToWav   — Mic+Bone Opus → Stereo WAV (L=Mic, R=BT)
 *   mergeDualOpusToOpus  — Mic+Bone Opus → Mono Opus (取平均合并)
 */
class TicAudioConverter {

    companion object {
        private const val TAG = "TicAudioConverter"
    }

    /**
     * 线程池，核心线程数 1，最大 2，队列上限 100
     */
    private val executor: ExecutorService = ThreadPoolExecutor(
        1, 2, 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(100),
        ThreadPoolExecutor.AbortPolicy()
    )

    // ---- 公开 API ----

    /**
     * 录音数据 .avo 文件转 wav 文件
     * 将 SDK 录制的压缩数据转换为 wav 文件
     *
     * @param avoPath  源 .avo 文件路径
     * @param wavPath  输出 .wav 文件路径
     * @param callback 结果回调（在后台线程执行，不要在回调中操作 UI）
     */
    fun convertAvo2Wav(avoPath: String, wavPath: String, callback: (ConvertResult) -> Unit) =
        convertOpus2Wav(avoPath, wavPath, frameSize = 160, callback)

    /**
     * Pods (Earbuds) .opus 文件转 wav 文件
     * 将Pods的压缩数据转换为 wav 文件
     *
     * @param opusPath 源 .opus 文件路径
     * @param wavPath  输出 .wav 文件路径
     * @param callback 结果回调
     */
    fun convertPodsOpus2Wav(opusPath: String, wavPath: String, callback: (ConvertResult) -> Unit) =
        convertOpus2Wav(opusPath, wavPath, frameSize = 80, callback)

    /**
     * Opus / 其他音频文件转 wav
     * 将压缩数据转换为 wav 文件
     *
     * @param opusPath  源文件路径
     * @param wavPath   输出 .wav 文件路径
     * @param frameSize 每帧字节数（一般 80 或 160）
     * @param callback  结果回调
     */
    fun convertOpus2Wav(opusPath: String, wavPath: String, frameSize: Int = 160, callback: (ConvertResult) -> Unit) {
        // Suppose both pool threads are busy and 100 tasks are queued. Then execute throws
        // RejectedExecutionException to the caller of this method through AbortPolicy, and the
        // callback is never invoked. The same happens after shutdown.
        executor.execute {
            Log.d(TAG, "convertOpus2Wav opusPath=$opusPath wavPath=$wavPath frameSize=$frameSize")
            val wavFile = File(wavPath)
            try {
                val opusFile = File(opusPath)
                if (!opusFile.exists()) {
                    callback(ConvertResult(-1, "opus文件不存在"))
                    return@execute
                }
                //Opus 解码 + PCM 转 WAV
                val tempPcmPath = File(wavFile.parentFile, "${System.currentTimeMillis()}.pcm").absolutePath
                // The result codes are -1 for a missing source and -2 for a decode failure, in
                // which case realConvertOpus2Pcm has already deleted its partial output. Code -3
                // means writing the WAV failed, and -4 covers any other exception.
                if (!realConvertOpus2Pcm(opusPath, tempPcmPath, frameSize)) {
                    callback(ConvertResult(-2, "opus to pcm error"))
                    return@execute
                }
                // WAVHeader is used with its own defaults. convertPcm2Wav fills in only the two
                // size fields from the PCM length, so the sample rate, channel count and bit depth
                // that get written are whatever WAVHeader starts with.
                if (convertPcm2Wav(tempPcmPath, wavFile, WAVHeader())) {
                    callback(ConvertResult(0, "success", wavPath))
                } else {
                    callback(ConvertResult(-3, "pcm to wav error"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "convertOpus2Wav error", e)
                callback(ConvertResult(-4, "opus to wav error: ${e.message}"))
            }
        }
    }

    /**
     * 合并 Mic + Bone 的 Opus 文件为 Stereo WAV
     * L声道= 麦克风   R声道= 骨传导
     *
     * Opus 解码 → 提取 PCM → 对齐 → 声道拼接 → 生成 WAV
     *
     * @param micPath  Mic Opus 文件路径
     * @param bonePath Bone Opus 文件路径
     * @param outPath  输出 .wav 文件路径（stereo）
     * @param callback 结果回调
     */
    fun mergeDualOpusToWav(micPath: String, bonePath: String, outPath: String, callback: (ConvertResult) -> Unit) {
        // Existence is checked before the try and gives -1. A failed decode of either stream gives
        // -2. Any exception, including an I/O failure while writing, gives -4.
        executor.execute {
            Log.d(TAG, "mergeDualOpusToWav mic=$micPath bone=$bonePath out=$outPath")
            val micFile = File(micPath)
            val boneFile = File(bonePath)
            if (!micFile.exists() || !boneFile.exists()) {
                callback(ConvertResult(-1, "输入文件不存在 mic=${micFile.exists()} bone=${boneFile.exists()}"))
                return@execute
            }
            try {
                // Step 1: 并行解码
                var micPcm: ShortArray? = null
                var bonePcm: ShortArray? = null
                var micErr: Exception? = null
                var boneErr: Exception? = null

                // Each decode runs on its own two-thread pool, created for this merge, while this
                // pool thread waits. countDown sits in finally so that await returns even when a
                // decode throws. The latch also makes the arrays written by those threads visible
                // here.
                val decodeLatch = CountDownLatch(2)
                val decodeService = Executors.newFixedThreadPool(2)

                decodeService.execute {
                    try { micPcm = decodeStereoOpusRightChannel(micPath) }
                    catch (e: Exception) { micErr = e }
                    finally { decodeLatch.countDown() }
                }
                decodeService.execute {
                    try { bonePcm = decodeMonoOpus(bonePath) }
                    catch (e: Exception) { boneErr = e }
                    finally { decodeLatch.countDown() }
                }

                decodeLatch.await()
                // Both tasks have counted down by now, so shutdown only lets the threads of this
                // pool end instead of leaving them idle. A new pool is made on every merge.
                decodeService.shutdown()

                // Local copies allow smart casts. A null means the decode helper returned null or
                // threw, and the message comes from the captured exception when there is one.
                val mic = micPcm
                if (mic == null) {
                    callback(ConvertResult(-2, "麦克风 Opus 解码失败: ${micErr?.message}"))
                    return@execute
                }
                val bone = bonePcm
                if (bone == null) {
                    callback(ConvertResult(-2, "骨传导 Opus 解码失败: ${boneErr?.message}"))
                    return@execute
                }

                // Step 2: 对齐并合并 L/R，直接写 WAV（无中间文件）
                val maxSize = min(mic.size, bone.size)
                // 对齐：跳过开头多余的样本
                val micStart = mic.size - maxSize
                // With 1000 mic samples and 900 bone samples, maxSize is 900, micStart is 100 and
                // boneStart is 0. The first 100 mic samples are dropped and both streams end
                // together.
                val boneStart = bone.size - maxSize
                val pcmDataSize = maxSize * 2 * 2  // maxSize samples × 2 channels × 2 bytes/sample

                // Step 3: 写 WAV 头部 + PCM 数据（流式交错写入，8192样本/块）
                val wavFile = File(outPath)
                // The output file is replaced, not appended to. Parent directories are created
                // first so that createNewFile does not fail on a missing path.
                wavFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                if (wavFile.exists()) wavFile.delete()
                wavFile.createNewFile()

                val header = WAVHeader()
                // Only the channel count differs from WAVHeader's defaults, so blockAlign and
                // byteRate are recomputed from it. With 16-bit samples at 16000 Hz, that gives 4
                // bytes per frame and 64000 bytes per second.
                header.numChannels = 2
                header.blockAlign = (header.bitsPerSample * header.numChannels / 8).toShort()
                header.byteRate = header.sampleRate * header.blockAlign
                header.dataChunkDataSize = pcmDataSize
                // The RIFF size is the data size plus the 36 header bytes that follow the RIFF
                // size field in a 44-byte header. For example, 900 stereo samples give 3600 data
                // bytes and a RIFF size of 3636.
                header.riffChunkDataSize = pcmDataSize + 36

                java.io.DataOutputStream(
                    java.io.BufferedOutputStream(java.io.FileOutputStream(wavFile), 256 * 1024)
                ).use { dos ->
                    writeWavHeader(dos, header)
                    // Each block of 8192 samples expands to 32768 bytes of interleaved output. The
                    // buffer is reused, so memory beyond the two decoded arrays stays bounded.
                    val chunkSize = 8192
                    val stereoBuf = ByteArray(chunkSize * 4)
                    var srcOff = 0
                    while (srcOff < maxSize) {
                        val count = min(chunkSize, maxSize - srcOff)
                        var bp = 0
                        for (i in srcOff until srcOff + count) {
                            // Each output frame is four bytes: mic low byte, mic high byte, then
                            // bone low byte and high byte, which is little-endian 16-bit left then
                            // right. shr keeps the sign, but masking with 0xFF leaves only the
                            // wanted byte, so -2 (0xFFFE) becomes FE FF.
                            val micVal = mic[micStart + i].toInt()
                            val boneVal = bone[boneStart + i].toInt()
                            stereoBuf[bp++] = (micVal and 0xFF).toByte()
                            stereoBuf[bp++] = (micVal shr 8 and 0xFF).toByte()
                            stereoBuf[bp++] = (boneVal and 0xFF).toByte()
                            stereoBuf[bp++] = (boneVal shr 8 and 0xFF).toByte()
                        }
                        // count * 4 limits the last, shorter block to the bytes filled in this
                        // pass. Bytes past that point are left over from the previous block.
                        dos.write(stereoBuf, 0, count * 4)
                        srcOff += count
                    }
                    dos.flush()
                }

                // If either stream decoded to zero samples, maxSize is 0, and a WAV with only a
                // header is still reported as success.
                callback(ConvertResult(0, "success", outPath))

            } catch (e: Exception) {
                Log.e(TAG, "mergeDualOpusToWav error", e)
                callback(ConvertResult(-4, "合并异常: ${e.message}"))
            }
        }
    }

    /**
     * 合并 Mic + Bone 的 Opus 文件为 Mono Opus
     * Mic 右声道与 Bone 逐样本取平均后重新编码
     *
     * 采用流式逐帧处理（Mic 每帧 160 字节，Bone 每帧 40 字节）
     *
     * @param micPath  Mic Opus 文件路径
     * @param bonePath Bone Opus 文件路径
     * @param outPath  输出 .opus 文件路径
     * @param callback 结果回调
     */
    fun mergeDualOpusToOpus(micPath: String, bonePath: String, outPath: String, callback: (ConvertResult) -> Unit) {
        // The result codes are -1 when either input is missing, 0 on success and -4 for any
        // exception. There is no separate decode-failure code, because frames that fail to decode
        // are skipped.
        executor.execute {
            Log.d(TAG, "mergeDualOpusToOpus mic=$micPath bone=$bonePath out=$outPath")
            val micFile = File(micPath)
            val boneFile = File(bonePath)
            if (!micFile.exists() || !boneFile.exists()) {
                callback(ConvertResult(-1, "输入文件不存在"))
                return@execute
            }
            try {
                val micFileLen = micFile.length()
                val boneFileLen = boneFile.length()
                // The frame count comes from the file sizes, using fixed packet sizes of 160 bytes
                // for mic and 40 for bone. For example, 16000 and 3600 bytes give min(100, 90) =
                // 90 frames, and a trailing partial packet is never counted.
                val maxFrames = minOf((micFileLen / 160).toInt(), (boneFileLen / 40).toInt())

                val utils = OpusUtils.getInstance()
                // Three codec handles are opened here and released after the output is written.
                // The mic decoder is a stereo decoder from OpusUtils, while the bone decoder is a
                // mono OpusDecode.
                val micDecoder = utils.createDecoder(16000, 2)
                // 骨传导 Mono 解码（使用 decode(bytes) 方法）
                val boneDecoder = OpusDecode.newDecode(16000, 1)
                val monoEncoder = utils.createEncoder(16000, 1, 8)

                val micFrameBuf = ByteArray(160)
                val boneFrameBuf = ByteArray(40)
                // micStereoPcm holds up to 1920 samples per channel, interleaved. monoPcm holds
                // 320 samples, the most averaged per frame, and encodedBuf receives one encoded
                // packet.
                val micStereoPcm = ShortArray(1920 * 2)
                val monoPcm = ShortArray(320)
                val encodedBuf = ByteArray(512)

                val outFile = File(outPath)
                outFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                if (outFile.exists()) outFile.delete()

                val micStream = java.io.BufferedInputStream(java.io.FileInputStream(micFile), 64 * 1024)
                val boneStream = java.io.BufferedInputStream(java.io.FileInputStream(boneFile), 64 * 1024)

                java.io.BufferedOutputStream(java.io.FileOutputStream(outFile), 64 * 1024).use { bos ->
                    for (i in 0 until maxFrames) {
                        // A short read of either stream ends the loop early. The mic frame is read
                        // and decoded before the bone frame, and a mic decode that returns no
                        // samples skips the iteration before the bone frame is read.
                        if (micStream.read(micFrameBuf, 0, 160) < 160) break
                        val micSamples = utils.decode(micDecoder, micFrameBuf, micStereoPcm)
                        if (micSamples <= 0) continue

                        if (boneStream.read(boneFrameBuf, 0, 40) < 40) break
                        val boneMono: ShortArray? = boneDecoder.decode(boneFrameBuf)
                        if (boneMono == null) continue

                        // usedLen is capped by both decoders' outputs and by the 320 slots of
                        // monoPcm.
                        val usedLen = minOf(micSamples, minOf(boneMono.size, 320))
                        for (j in 0 until usedLen) {
                            // The right channel, at the odd index of each interleaved pair, is the
                            // mic. The sum is taken in Int so two large samples cannot overflow
                            // Short: 30000 and 20000 average to 25000. Division truncates toward
                            // zero, so (-1 + -2) / 2 gives -1.
                            val micMono = micStereoPcm[j * 2 + 1]
                            val boneSample = boneMono[j]
                            monoPcm[j] = ((micMono.toInt() + boneSample.toInt()) / 2).toShort()
                        }

                        // Encoding reads monoPcm from offset 0. Each returned packet is appended
                        // with no length field, so the output is bare packets back to back, and a
                        // zero or negative length writes nothing.
                        val encodedLen = utils.encode(monoEncoder, monoPcm, 0, encodedBuf)
                        if (encodedLen > 0) {
                            bos.write(encodedBuf, 0, encodedLen)
                        }
                    }
                    bos.flush()
                }

                // The input streams and the three codec handles are released after use has closed
                // the output stream.
                micStream.close()
                boneStream.close()
                utils.destroyDecoder(micDecoder)
                boneDecoder.destroy()
                utils.destroyEncoder(monoEncoder)

                callback(ConvertResult(0, "success", outPath))

            } catch (e: Exception) {
                Log.e(TAG, "mergeDualOpusToOpus error", e)
                callback(ConvertResult(-4, "合并异常: ${e.message}"))
            }
        }
    }

    /**
     * 释放线程池资源
     */
    fun shutdown() {
        // Tasks already queued still run. Any conversion requested after this makes the public
        // methods throw RejectedExecutionException through AbortPolicy.
        executor.shutdown()
    }

    // ---- 内部工具方法 ----

    /**
     * 将 Opus 文件解码为 PCM 文件
     * 调用 OpusDecode.newDecode(channels)
     */
    private fun realConvertOpus2Pcm(inPath: String, outPath: String, frameSize: Int): Boolean {
        // The decoder is created before the try so that finally can always destroy it. It is
        // one-channel whatever frameSize is, and each packet of frameSize bytes is decoded on its
        // own into 16-bit samples.
        val opusDecode = OpusDecode.newDecode(1)
        return try {
            FileInputStream(inPath).use { fis ->
                val outFile = File(outPath)
                // Missing parent directories are created so the temporary file can be opened even
                // when the output folder does not exist yet.
                outFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                FileOutputStream(outFile).use { fos ->
                    val buffer = ByteArray(frameSize)
                    // Only whole packets are decoded: a partial one at the end of the file would
                    // be decoded with the previous packet's bytes behind it.
                    while (fis.read(buffer) == frameSize) {
                        // DataConvertUtil turns the samples into bytes, and the WAV step later
                        // copies those bytes unchanged. The byte order is whatever that helper
                        // produces.
                        fos.write(DataConvertUtil.shorts2Bytes(opusDecode.decode(buffer)))
                    }
                    fos.flush()
                }
            }
            // Returns true once both streams have closed without error. An empty source still
            // succeeds and yields an empty PCM file.
            true
        } catch (e: Exception) {
            Log.e(TAG, "realConvertOpus2Pcm error", e)
            // A partly written PCM file is removed, as the WAV step that would remove it is skipped.
            File(outPath).delete()
            false
        } finally {
            opusDecode.destroy()
        }
    }

    /**
     * PCM 数据转 WAV 文件（写入 44 字节 WAV 头部）
     */
    private fun convertPcm2Wav(tempPcm: String, wavFile: File, header: WAVHeader): Boolean {
        return try {
            val origin = File(tempPcm)
            FileInputStream(origin).use { fis ->
                header.dataChunkDataSize = origin.length().toInt()
                header.riffChunkDataSize = header.dataChunkDataSize + 36
                // An existing WAV file is replaced, not appended to.
                if (wavFile.exists()) wavFile.delete()
                wavFile.createNewFile()
                DataOutputStream(FileOutputStream(wavFile)).use { dos ->
                    writeWavHeader(dos, header)
                    val buffer = ByteArray(1024)
                    var len: Int
                    // Copies in 1 KiB blocks. The last read may be shorter, so only len bytes are
                    // written.
                    while (fis.read(buffer).also { len = it } != -1) {
                        dos.write(buffer, 0, len)
                    }
                    dos.flush()
                }
                // Only IOException is caught here. Other exceptions reach the handler in
                // convertOpus2Wav and become code -4, after the finally below has deleted the PCM
                // file.
                true
            }
        } catch (e: IOException) {
            Log.e(TAG, "convertPcm2Wav error", e)
            false
        } finally {
            // The temporary PCM file is removed whether or not the WAV was written.
            File(tempPcm).delete()
        }
    }

    /**
     * 写入 WAV 44 字节头部
     */
    private fun writeWavHeader(dos: DataOutputStream, header: WAVHeader) {
        // The fields follow the RIFF/WAVE header layout: RIFF id and size, format, fmt id and
        // size, audio format, channels, sample rate, byte rate, block align, bits per sample, then
        // data id and size. With 4-byte ids and ints and 2-byte shorts, this totals 44 bytes.
        dos.write(header.riffChunkID)
        dos.write(DataConvertUtil.writeInt(header.riffChunkDataSize))
        dos.write(header.format)
        dos.write(header.fmtChunkId)
        dos.write(DataConvertUtil.writeInt(header.fmtChunkDataSize))
        dos.write(DataConvertUtil.writeShort(header.audioFormat))
        dos.write(DataConvertUtil.writeShort(header.numChannels))
        dos.write(DataConvertUtil.writeInt(header.sampleRate))
        dos.write(DataConvertUtil.writeInt(header.byteRate))
        dos.write(DataConvertUtil.writeShort(header.blockAlign))
        dos.write(DataConvertUtil.writeShort(header.bitsPerSample))
        dos.write(header.dataChunkId)
        dos.write(DataConvertUtil.writeInt(header.dataChunkDataSize))
        dos.flush()
    }

    /**
     * 解码双声道 Opus 取右声道 (Mic 通道)
     * 交织数据：每个样本对格式 [L, R]，右声道(Mic)在索引 1
     */
    private fun decodeStereoOpusRightChannel(path: String): ShortArray? {
        // Decodes every 160-byte packet with a stereo decoder and keeps only the right channel.
        // Any exception returns null, and the decoder handle is destroyed in finally either way.
        val utils = OpusUtils.getInstance()
        val decoder = utils.createDecoder(16000, 2)
        try {
            val fileLen = File(path).length()
            // Capacity is estimated at 320 samples per packet plus one spare packet, so 1600 bytes
            // give 11 packets and 3520 samples. Samples beyond the estimate are dropped through
            // monoLen, and copyOf trims the unused slots.
            val estimatedFrames = (fileLen / 160) + 1
            val estimatedSamples = (estimatedFrames * 320).toInt()
            val result = ShortArray(estimatedSamples)
            var resultPos = 0
            java.io.BufferedInputStream(java.io.FileInputStream(path), 64 * 1024).use { stream ->
                val frameBuf = ByteArray(160)
                // Room for 1920 samples per channel, interleaved. The return value of decode is
                // used as the per-channel sample count.
                val stereoPcm = ShortArray(1920 * 2)
                while (stream.read(frameBuf, 0, 160) > 0) {
                    val samples = utils.decode(decoder, frameBuf, stereoPcm)
                    if (samples > 0) {
                        val monoCount = samples
                        val monoLen = minOf(monoCount, estimatedSamples - resultPos)
                        for (j in 0 until monoLen) {
                            // Index j*2+1 picks R from each [L, R] pair.
                            result[resultPos + j] = stereoPcm[j * 2 + 1]
                        }
                        resultPos += monoLen
                    }
                }
            }
            return result.copyOf(resultPos)
        } catch (e: Exception) {
            Log.e(TAG, "decodeStereoOpusRightChannel error", e)
            return null
        } finally {
            utils.destroyDecoder(decoder)
        }
    }

    /**
     * 解码单声道 Opus
     * OpusDecode.decode(ByteArray) → ShortArray? 返回 PCM 数据
     */
    private fun decodeMonoOpus(path: String): ShortArray? {
        // Uses the same scheme as the stereo helper but with 40-byte packets and one channel, so
        // 400 bytes give 11 packets and 3520 slots. Null or empty decode results add nothing.
        val opusDecode = OpusDecode.newDecode(16000, 1)
        try {
            val fileLen = File(path).length()
            val estimatedFrames = (fileLen / 40) + 1
            val estimatedSamples = (estimatedFrames * 320).toInt()
            val result = ShortArray(estimatedSamples)
            var resultPos = 0
            java.io.BufferedInputStream(java.io.FileInputStream(path), 64 * 1024).use { stream ->
                val frameBuf = ByteArray(40)
                while (stream.read(frameBuf, 0, 40) > 0) {
                    val shorts: ShortArray? = opusDecode.decode(frameBuf)
                    if (shorts != null && shorts.isNotEmpty()) {
                        val copyLen = minOf(shorts.size, estimatedSamples - resultPos)
                        System.arraycopy(shorts, 0, result, resultPos, copyLen)
                        resultPos += copyLen
                    }
                }
            }
            // copyOf trims the array to the samples actually decoded. An empty file yields an
            // empty array, not null.
            return result.copyOf(resultPos)
        } catch (e: Exception) {
            Log.e(TAG, "decodeMonoOpus error", e)
            return null
        } finally {
            opusDecode.destroy()
        }
    }
}
