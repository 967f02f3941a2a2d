/*
 * Decodes a stream of MPEG Layer III chunks into 16-bit PCM with an Android MediaCodec decoder and
 * passes each batch to the session callback as a map of type pcm. The public calls only post work
 * to one HandlerThread, so the codec, the byte accumulator and every counter change on that thread
 * alone, in posting order. While unsynced, feedInternal accumulates bytes until it finds two
 * consecutive headers, records their sample rate and frame size, and creates the codec with a few
 * warmup frames. feedCompleteFrames then walks whole frames, skipping invalid or mismatched
 * headers, queues the frames and drains output, and drainOutput keeps only accepted formats and
 * decimates integer-multiple rates to 16 kHz. Codec failures are checked with isCodecAlive and
 * counted against a budget of 30 per session; a failure is answered by releasing the codec and
 * rebuilding it later.
 */
package com.torsazo.ticaudio.realtime

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Mp3MediaCodecDecoder {

    companion object {
        private const val TAG = "Mp3MediaCodecDecoder"
        private const val MIME_MP3 = "audio/mpeg"
        /**
         * Output rate handed to the callback. drainOutput keeps PCM only at this rate, or at a
         * detected input rate that is an integer multiple of it, which it then decimates.
         */
        private const val TARGET_SAMPLE_RATE = 16000
        /**
         * Error budget per session, counted in codecErrorCount. start resets the count, and once
         * it reaches 30 no codec is created or rebuilt until the next start.
         */
        private const val MAX_CODEC_ERRORS = 30
        /**
         * Each dequeue of an input or output buffer waits at most 10,000 µs, which is 10 ms.
         */
        private const val DEQUEUE_TIMEOUT_US = 10_000L

        // MediaCodec 创建后前 N 帧作为 warmup，其 PCM 不发给 ASR
        private const val SKIP_INITIAL = 3

        private const val CHANNELS = 1

        /**
         * Layer III bitrates in kbps, indexed by the 4-bit bitrate index. parseFrameHeader rejects
         * indexes 0 and 15, so their zero entries are never read, and MPEG2.5 shares the second
         * table.
         */
        private val MPEG1_BR_L3 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        private val MPEG2_BR_L3 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
        /**
         * Sample rates indexed by the 2-bit rate index. Index 3 is rejected before any lookup.
         */
        private val MPEG1_SR = intArrayOf(44100, 48000, 32000)
        private val MPEG2_SR = intArrayOf(22050, 24000, 16000)
        private val MPEG25_SR = intArrayOf(11025, 12000, 8000)

        private const val DEBUG_DUMP_PCM = false
        private const val DEBUG_PCM_DIR = "/sdcard/Download/"
    }

    /**
     * Non-null only between a successful createCodec and releaseCodecOnly; feedCompleteFrames
     * rebuilds the codec when it finds this null.
     */
    private var codec: MediaCodec? = null
    private var callback: ((Map<String, Any>) -> Unit)? = null

    private var sessionId: String? = null
    private var isStarted = false

    /**
     * Holds input bytes not yet consumed. After each pass it keeps only the tail starting where
     * the frame walk stopped.
     */
    private val accBuffer = ByteArrayOutputStream()
    /**
     * Set once findFrameSync locks on two consecutive headers, and cleared by every path that
     * drops or realigns the stream.
     */
    private var synced = false
    /**
     * Reference values taken from the header at sync. While either is 0, the matching check
     * against it is skipped.
     */
    private var detectedSampleRate = 0
    private var detectedFrameSize = 0       // 检测到的 MP3 帧大小（字节）
    /**
     * Last output format the codec reported through INFO_OUTPUT_FORMAT_CHANGED; createCodec resets
     * it to 16 kHz mono.
     */
    private var currentOutSampleRate = TARGET_SAMPLE_RATE
    private var currentOutChannels = CHANNELS
    private var codecErrorCount = 0
    /**
     * Frames still to queue as warmup, with their PCM discarded; set to 3 whenever a codec is
     * created.
     */
    private var skipFramesRemaining = 0     // 当前剩余跳过帧数
    /**
     * Used only to throttle logging, and the input and output byte totals are only logged.
     */
    private var feedCount = 0
    private var totalInputBytes = 0L
    private var totalOutputBytes = 0L
    /**
     * Counts skips of invalid or mismatched headers since the last accepted frame. Reaching 5
     * drops the buffer and restarts sync.
     */
    private var consecutiveSkipCount = 0            // 累积跳过计数，5次没同步才重置
    private val MAX_CONSECUTIVE_SKIP = 5

    /**
     * The single thread on which all decoder state changes; ensureWorkThread creates it and
     * destroy clears it.
     */
    private var workThread: HandlerThread? = null
    private var workHandler: Handler? = null
    /**
     * A thread that destroy has quit; the next ensureWorkThread makes its new thread join it
     * first.
     */
    private var retiredThread: HandlerThread? = null

    /**
     * mpegVersion is the raw 2-bit field: 3 for MPEG1, 2 for MPEG2 and 0 for MPEG2.5. bitrate is
     * in kbps, and frameSize is in bytes including padding.
     */
    data class FrameInfo(
        val mpegVersion: Int,
        val bitrate: Int,
        val sampleRate: Int,
        val frameSize: Int
    )

    // ==================== 公共 API ====================

    fun start(sessionId: String, callback: (Map<String, Any>) -> Unit): Boolean {
        ensureWorkThread()
        workHandler?.post {
            this.sessionId = sessionId
            this.callback = callback
            feedCount = 0
            totalInputBytes = 0L
            totalOutputBytes = 0L
            codecErrorCount = 0
            skipFramesRemaining = 0
            synced = false
            detectedSampleRate = 0
            detectedFrameSize = 0
            currentOutSampleRate = TARGET_SAMPLE_RATE
            currentOutChannels = CHANNELS
            consecutiveSkipCount = 0
            accBuffer.reset()

            closeDumpFiles()
        }
        return true
    }

    /**
     * Drops empty chunks and any chunk that arrives while not started. Otherwise it posts the
     * chunk to the work thread, where exceptions from feedInternal are logged and not rethrown.
     */
    fun feedMp3Data(mp3Data: ByteArray) {
        if (!isStarted || mp3Data.isEmpty()) return
        // 所有操作（创建 codec、解码、重建）都在同一个 workThread 上串行执行
        workHandler?.post {
            try {
                feedInternal(mp3Data)
            } catch (e: Exception) {
                Log.e(TAG, "feedMp3Data error", e)
            }
        }
    }

    /**
     * 内部喂数据逻辑。在 workThread 上调用。
     */
    private fun feedInternal(mp3Data: ByteArray) {
        feedCount++
        totalInputBytes += mp3Data.size
        accBuffer.write(mp3Data)

        // buf holds every unconsumed byte, including the new chunk. feedCompleteFrames takes its
        // own snapshot after the sync phase.
        val buf = accBuffer.toByteArray()

        // Phase 1: 同步定位（仅首次或 resync 后）
        if (!synced) {
            // findFrameSync accepts a header only when a second header with the same sample rate
            // follows it, so sync can wait for further chunks even when one header is already
            // present.
            val offset = findFrameSync(buf, 0)
            if (offset < 0) {
                // Without sync, a buffer over 8192 bytes is trimmed to its last 3000 bytes. This
                // bounds memory while keeping a header that straddles into the next chunk; for
                // example, 9000 buffered bytes become bytes 6000 to 8999.
                if (buf.size > 8192) {
                    val keep = buf.copyOfRange(buf.size - 3000, buf.size)
                    accBuffer.reset()
                    accBuffer.write(keep)
                }
                if (feedCount <= 20 || feedCount % 50 == 0) {
                    Log.d(TAG, "feed#$feedCount: waiting for sync (buf=${buf.size}B)")
                }
                return
            }
            // findFrameSync returned this offset only after parseFrameHeader accepted it, so info
            // describes that same header. Its sample rate and frame size become the reference
            // every later header is checked against.
            synced = true
            val info = parseFrameHeader(buf, offset)
            if (info == null) {
                synced = false
                return
            }
            detectedSampleRate = info.sampleRate
            detectedFrameSize = info.frameSize
            Log.d(TAG, "feed#$feedCount: synced at offset $offset, MPEG${if (info.mpegVersion == 3) "1" else "2"} " +
                    "Layer3, ${info.bitrate}kbps, ${info.sampleRate}Hz, frameSize=${info.frameSize}B")
            // Bytes before the sync point are discarded so that accBuffer starts exactly on a
            // frame header.
            accBuffer.reset()
            accBuffer.write(buf, offset, buf.size - offset)

            // 初始 create：跳过前 3 帧
            if (codecErrorCount >= MAX_CODEC_ERRORS) {
                accBuffer.reset()
                synced = false
                return
            }
            // On failure the aligned data stays in accBuffer, and the next feed searches for sync
            // again from its start.
            if (!createCodec(detectedSampleRate)) {
                synced = false
                return  // 创建失败，等下次 feedMp3Data 重新同步
            }
            // 初始创建：跳过前3帧等 reservoir 准备好
            skipFramesRemaining = SKIP_INITIAL
            Log.d(TAG, "initial codec created, warmup $SKIP_INITIAL frames (initial start)")
        }

        // Phase 2: 按完整帧统一处理（跳过 + 喂入 --- 统一路径）
        feedCompleteFrames()
    }

    /**
     * 按完整 MP3 帧边界解析累积 buffer 并处理：
     * - 剩余跳过帧：跳过但保持数据连续性
     * - 跳过时用 queueInputBuffer+按需drain消费PCM（维持reservoir，不做空drain）
     * - 正常帧：校验格式一致性，不一致则跳到下一个有效帧头，一致则送入 codec
     */
    private fun feedCompleteFrames() {
        // Works on a snapshot: pos walks from frame to frame, and at the end everything before pos
        // is removed from accBuffer while the rest is kept for the next feed. The early returns
        // rewrite accBuffer themselves.
        val data = accBuffer.toByteArray()
        if (data.isEmpty()) return

        var pos = 0
        var framesQueued = 0

        // A header needs 4 bytes, so a shorter remainder waits for the next feed.
        while (pos + 4 <= data.size) {
            val header = parseFrameHeader(data, pos)

            if (header == null) {
                // An invalid header is skipped up to the next header that findNextValidHeader
                // confirms. Five skips in a row without an accepted frame drop the whole buffer
                // and force a fresh sync. If no confirmed header exists, the loop stops and the
                // bytes from pos stay buffered.
                val nextSync = findNextValidHeader(data, pos + 1)
                if (nextSync >= 0) {
                    consecutiveSkipCount++
                    if (feedCount <= 30 || consecutiveSkipCount >= MAX_CONSECUTIVE_SKIP) {
                        Log.d(TAG, "resync: skipped ${nextSync - pos}B at offset $pos, consecutive=$consecutiveSkipCount")
                    }
                    if (consecutiveSkipCount >= MAX_CONSECUTIVE_SKIP) {
                        Log.w(TAG, "feed#$feedCount: $MAX_CONSECUTIVE_SKIP consecutive invalid headers → resync stream")
                        accBuffer.reset()
                        synced = false
                        consecutiveSkipCount = 0
                        return
                    }
                    pos = nextSync
                    continue
                }
                break
            }

            // 帧有效但格式可能与检测值不一致
            val sr = detectedSampleRate
            val fs = detectedFrameSize
            // A valid header can still disagree with the synced stream, and frame sizes may differ
            // by one byte because of the padding bit. Example: MPEG1 at 128 kbps and 44100 Hz
            // gives 144000 × 128 / 44100 = 417 bytes, or 418 with padding, and both match a
            // detected size of 417.
            val sampleRateMismatch = sr > 0 && header.sampleRate != sr
            val frameSizeMismatch = fs > 0 && kotlin.math.abs(header.frameSize - fs) > 1  // 允许 1 字节误差

            if (sampleRateMismatch || frameSizeMismatch) {
                val nextSync = findNextValidHeader(data, pos + 1)
                if (nextSync >= 0) {
                    consecutiveSkipCount++
                    if (sampleRateMismatch) {
                        Log.w(TAG, "feed#$feedCount: sampleRate mismatch " +
                                "${header.sampleRate}Hz (expected ${sr}Hz) " +
                                "at offset $pos, skip ${nextSync - pos}B, consecutive=$consecutiveSkipCount")
                    } else {
                        Log.w(TAG, "feed#$feedCount: frameSize mismatch " +
                                "${header.frameSize}B (expected ${fs}B±1) " +
                                "at offset $pos, skip ${nextSync - pos}B, consecutive=$consecutiveSkipCount")
                    }
                    if (consecutiveSkipCount >= MAX_CONSECUTIVE_SKIP) {
                        Log.w(TAG, "feed#$feedCount: $MAX_CONSECUTIVE_SKIP consecutive format mismatches → resync stream")
                        accBuffer.reset()
                        synced = false
                        consecutiveSkipCount = 0
                        return
                    }
                    pos = nextSync
                    continue
                }
                // A mismatched header with no confirmed header after it keeps the bytes from pos
                // and clears sync. The next feed then runs findFrameSync again and can adopt the
                // new format as its reference.
                accBuffer.reset()
                accBuffer.write(data, pos, data.size - pos)
                synced = false
                consecutiveSkipCount = 0
                return
            }

            // 帧完整性校验
            val ninthBytePos = findFrameEnd(data, pos, header)
            if (ninthBytePos < 0) break

            // A complete, matching frame ends any run of skips.
            consecutiveSkipCount = 0
            val frameLen = header.frameSize
            // Only header.frameSize bytes are queued, and any gap that findFrameEnd stepped over
            // up to ninthBytePos is dropped.
            val frame = data.copyOfRange(pos, pos + header.frameSize)

            // The codec can be null here when safeDrainOutput released it without resetting the
            // stream, for instance during a warmup drain or the last drain of a pass. A rebuild
            // needs a detected rate and remaining error budget. When a rebuild is not possible or
            // fails, this frame is consumed without being queued and the pass ends.
            if (codec == null) {
                // codec 被 QUEUE_ERROR 销毁后尝试重建（受 30 次上限保护）
                val sr = detectedSampleRate
                if (sr > 0 && codecErrorCount < MAX_CODEC_ERRORS) {
                    if (createCodec(sr)) {
                        skipFramesRemaining = 3
                        Log.d(TAG, "codec rebuilt, will skip $skipFramesRemaining frames for reservoir warmup")
                    } else {
                        pos = ninthBytePos
                        break
                    }
                } else {
                    pos = ninthBytePos
                    break
                }
            }

            // Warmup 帧：queueInputBuffer + 按需 drain（丢弃 PCM，不发给 ASR）
            if (skipFramesRemaining > 0) {
                // The warmup count drops even when no input buffer frees up within the timeout,
                // and that frame is then lost instead of queued. Any output is drained with
                // discardPcm so it never reaches the callback.
                skipFramesRemaining--
                codec?.let { c ->
                    try {
                        val idx = c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                        if (idx >= 0) {
                            queueFrame(c, idx, frame)
                            framesQueued++
                            safeDrainOutput(c, discardPcm = true)
                        }
                        Log.d(TAG, "warmup frame (remaining=$skipFramesRemaining, len=$frameLen)")
                    } catch (e: Exception) {
                        Log.d(TAG, "warmup frame error (remaining=$skipFramesRemaining): ${e.message}")
                        // warmup 异常也可能是 codec 损坏：已损坏则重置流，否则跳过该帧
                        if (!isCodecAlive(c)) {
                            Log.d(TAG, "codec died during warmup, resetting stream")
                            releaseCodecOnly()
                            accBuffer.reset()
                            synced = false
                            return
                        }
                    }
                }
                pos = ninthBytePos
                continue
            }

            val c = codec
            if (c != null) {
                try {
                    // When every input buffer is busy, draining output frees some. If the codec is
                    // dead, safeDrainOutput has already released it, and the buffer and sync are
                    // cleared. A second miss ends the pass with pos still on this frame, so the
                    // frame is retried on the next feed.
                    var idx = c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (idx < 0) {
                        val alive = safeDrainOutput(c)
                        if (!alive) {
                            accBuffer.reset()
                            synced = false
                            return
                        }
                        idx = c.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                        if (idx < 0) {
                            break
                        }
                    }
                    queueFrame(c, idx, frame)
                    framesQueued++
                    if (framesQueued % 2 == 0) {
                        safeDrainOutput(c)
                    }
                } catch (e: Exception) {
                    // Any exception from dequeue or queue counts against the error budget, and the
                    // log shows the frame's first four bytes as hex.
                    codecErrorCount++

                    val headerHex = if (frame.size >= 4) {
                        String.format("%02X%02X%02X%02X",
                            frame[0], frame[1], frame[2], frame[3])
                    } else "?"
                    Log.w(TAG, "MediaCodec error #$codecErrorCount/$MAX_CODEC_ERRORS: ${e.message} " +
                            "[frameLen=${frame.size}, hdr=$headerHex, framesQueued=$framesQueued]")

                    // QUEUE_ERROR 可能是瞬间抖动，先检测 codec 是否还活着
                    if (!isCodecAlive(c)) {
                        Log.d(TAG, "codec confirmed dead, releasing and resetting stream")
                        releaseCodecOnly()
                        accBuffer.reset()
                        synced = false
                        return
                    }

                    // codec 还活着，跳过这一帧继续处理下一帧
                    Log.d(TAG, "codec still alive after error, skipping this frame")

                    // With a live codec the failing frame is skipped. If the budget is now spent,
                    // the codec is released and all buffered data dropped, and later syncs then
                    // return before creating a codec.
                    if (codecErrorCount >= MAX_CODEC_ERRORS) {
                        Log.e(TAG, "Too many codec errors, giving up until session restart")
                        releaseAndResetStream()
                        return
                    }
                }
            }
            pos = ninthBytePos
        }

        // Keeps only the unconsumed tail, starting where the frame walk stopped.
        accBuffer.reset()
        if (pos < data.size) {
            accBuffer.write(data, pos, data.size - pos)
        }

        // A final drain per pass collects output still pending from frames queued in this pass.
        codec?.let { c ->
            if (framesQueued > 0) safeDrainOutput(c)
        }
    }

    /**
     * 检查 codec 是否还活着：尝试 dequeue 一个 input buffer（无阻塞）
     * 如果返回 -1（暂无可用）说明 codec alive 但 buffer 满，是正常的，不算死亡
     * 如果抛出异常说明 codec 已损坏
     */
    private fun isCodecAlive(c: MediaCodec): Boolean {
        // Polls for an input buffer without waiting and queues any buffer it gets back empty.
        // Getting no buffer still counts as alive. Only IllegalStateException, which covers
        // MediaCodec.CodecException, means dead; other exceptions propagate to the caller.
        return try {
            val idx = c.dequeueInputBuffer(0)  // 无阻塞
            if (idx >= 0) c.queueInputBuffer(idx, 0, 0, 0L, 0)
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    /**
     * 安全版 drainOutput：捕获异常后返回是否成功。
     * 异常时检查 codec 状态，如果 dead 则清理并返回 false。
     */
    private fun safeDrainOutput(c: MediaCodec, discardPcm: Boolean = false): Boolean {
        // Returns false only when the drain threw and the codec turned out dead; the error is then
        // counted and the codec released. A throw on a live codec returns true and leaves the
        // remaining output for the next drain.
        return try {
            drainOutput(c, discardPcm)
            true
        } catch (e: Exception) {
            Log.w(TAG, "drainOutput error: ${e.message}")
            if (!isCodecAlive(c)) {
                codecErrorCount++
                releaseCodecOnly()
                false
            } else {
                true
            }
        }
    }

    /**
     * 找到帧 N 之后的真实边界（协议间隔感知）：
     * 1. 在 expectedEnd 精确位置和 ±1 范围内找已知帧头（首选，最快）
     * 2. 用 parseFrameHeader 扫描 expectedEnd 到 +128 范围，找到第一个有效帧头
     * 3. 边界对齐：如果找到的帧头跳过了间隙，日志记录帮助调试
     */
    private fun findFrameEnd(buf: ByteArray, offset: Int, info: FrameInfo): Int {
        // Returns the offset where the frame after the one at offset begins. The result is -1 if
        // the frame at offset is not fully buffered, and expectedEnd when fewer than 4 bytes
        // follow it. Otherwise it is the first acceptable header near expectedEnd, and every
        // candidate must match the detected sample rate and frame size within one byte.
        val expectedEnd = offset + info.frameSize
        if (expectedEnd > buf.size) return -1
        if (expectedEnd + 4 > buf.size) return expectedEnd // 帧尾数据不完整，但帧本身完整

        // 快速路径：先试已知帧头在 expectedEnd±1 范围内
        val d = intArrayOf(0, 1, -1)
        for (delta in d) {
            val candidate = expectedEnd + delta
            // Candidates are tried at exactly expectedEnd, then one byte later, then one byte
            // earlier. Each must lie past the current header and have its own 4 bytes in the
            // buffer.
            if (candidate < offset + 4 || candidate + 4 > buf.size) continue
            val ni = parseFrameHeader(buf, candidate) ?: continue
            if (detectedSampleRate != 0 && ni.sampleRate != detectedSampleRate) continue
            if (detectedFrameSize != 0 && Math.abs(ni.frameSize - detectedFrameSize) > 1) continue
            return candidate
        }

        // 慢速路径：用 parseFrameHeader 扫描 expectedEnd 到 128 字节范围
        // 处理 [0xFF][0xE0] 在帧数据中误匹配的情况
        val maxGap = 128
        // The scan starts two bytes past expectedEnd because the fast path already tried one byte
        // on either side. Bytes skipped before the header found here are not part of any queued
        // frame, and if endScan is below the start the range is empty.
        val endScan = kotlin.math.min(expectedEnd + maxGap, buf.size - 4)
        for (scan in (expectedEnd + 2)..endScan) {
            if (buf[scan].toInt() and 0xFF != 0xFF) continue
            val hdr = parseFrameHeader(buf, scan) ?: continue
            if (detectedSampleRate != 0 && hdr.sampleRate != detectedSampleRate) continue
            if (detectedFrameSize != 0 && Math.abs(hdr.frameSize - detectedFrameSize) > 1) continue
            Log.d(TAG, "feed#$feedCount: protocol gap ${scan - expectedEnd}B skipped " +
                    "(offset=$offset, frameSize=${info.frameSize})")
            return scan  // 帧边界对齐到实际下一个帧
        }

        // 找不到下一个帧头
        if (feedCount <= 50 || feedCount % 100 == 0) {
            Log.w(TAG, "feed#$feedCount: no next header within ${maxGap}B at expectedEnd=$expectedEnd " +
                    "(buf=${buf.size}B), trusting frameSize=${info.frameSize}")
        }
        // When no header is found within 128 bytes, the declared frame size sets the boundary.
        return expectedEnd
    }

    /**
     * 在缓冲区中找下一个有效的 MP3 帧头（逐字节扫描 0xFF 0xE0 + parseFrameHeader 校验）
     */
    private fun findNextValidHeader(data: ByteArray, startOffset: Int): Int {
        // Returns the first offset from startOffset whose header parses and matches the detected
        // rate and size. That header must also be confirmed by another matching header within 128
        // bytes after its own end; -1 means no such offset exists.
        var offset = startOffset
        while (offset + 4 <= data.size) {
            if (data[offset].toInt() and 0xFF == 0xFF
                && data[offset + 1].toInt() and 0xE0 == 0xE0) {
                val info = parseFrameHeader(data, offset)
                if (info != null) {
                    val sr = detectedSampleRate
                    val fs = detectedFrameSize
                    // 找到的帧头采样率和帧大小都必须匹配
                    if (sr > 0 && info.sampleRate != sr) { offset++; continue }
                    if (fs > 0 && Math.abs(info.frameSize - fs) > 1) { offset++; continue }
                    val nextFrameEnd = offset + info.frameSize
                    // 到了 buffer 末尾，退而求其次返回
                    if (nextFrameEnd + 4 > data.size) {
                        // A candidate whose successor cannot yet be in the buffer is accepted
                        // without confirmation.
                        return offset
                    }
                    // 还要确认：这一帧之后 128 字节内也能找到匹配的帧头（至少下 2 帧对齐）
                    val endScan = kotlin.math.min(nextFrameEnd + 128, data.size - 4)
                    for (scan in nextFrameEnd..endScan) {
                        if (data[scan].toInt() and 0xFF != 0xFF) continue
                        val next = parseFrameHeader(data, scan) ?: continue
                        if (sr != 0 && next.sampleRate != sr) continue
                        if (fs != 0 && Math.abs(next.frameSize - fs) > 1) continue
                        return offset
                    }
                }
            }
            offset++
        }
        return -1
    }

    /**
     * 将完整帧放入 MediaCodec InputBuffer
     */
    private fun queueFrame(codec: MediaCodec, inputIdx: Int, frame: ByteArray) {
        // If getInputBuffer yields null, nothing is queued. Otherwise each frame is queued whole
        // as one buffer with presentation time 0 and no flags.
        val inputBuf = codec.getInputBuffer(inputIdx) ?: return
        inputBuf.clear()
        inputBuf.put(frame)
        codec.queueInputBuffer(inputIdx, 0, frame.size, 0L, 0)
    }

    // ==================== 同步搜索 ====================

    private fun findFrameSync(data: ByteArray, offset: Int): Int {
        // Scans from offset for a header at i whose successor, at i plus its frame size, also
        // parses with the same sample rate. The successor must be fully buffered, so a lone header
        // returns -1 until more data arrives.
        if (data.size < offset + 4) return -1

        val end = data.size - 3  // 保证 offset+3 不越界
        var i = offset
        while (i < end) {
            val b0 = data[i].toInt() and 0xFF

            if (b0 == 0xFF) {
                val hdr = parseFrameHeader(data, i)
                if (hdr != null) {
                    val nextOff = i + hdr.frameSize
                    if (nextOff + 4 <= data.size) {
                        // 用 parseFrameHeader 完整校验第二个帧头，排除误判
                        val nextHdr = parseFrameHeader(data, nextOff)
                        if (nextHdr != null && nextHdr.sampleRate == hdr.sampleRate) {
                            return i
                        }
                    }
                }
            }
            i++
        }
        return -1
    }

    // ==================== 输出处理 ====================

    private fun drainOutput(codec: MediaCodec, discardPcm: Boolean) {
        // Collects every available output buffer until dequeueOutputBuffer returns neither a
        // buffer index nor a format change, then makes at most one callback with all the PCM
        // gathered. With discardPcm, which warmup uses, all output is dropped.
        val bufInfo = MediaCodec.BufferInfo()
        val pcmOut = ByteArrayOutputStream()
        var discardedBytes = 0
        var wrongFormatBytes = 0

        while (true) {
            val outIdx = codec.dequeueOutputBuffer(bufInfo, DEQUEUE_TIMEOUT_US)
            when {
                outIdx >= 0 -> {
                    // The format check uses the last INFO_OUTPUT_FORMAT_CHANGED values. The target
                    // rate, or the detected input rate when it is a multiple of the target, is kept.
                    // PCM from any other rate or channel count is counted and dropped, never passed
                    // to the callback.
                    val fmtOk = ((currentOutSampleRate == TARGET_SAMPLE_RATE
                            || (currentOutSampleRate == detectedSampleRate
                                && detectedSampleRate % TARGET_SAMPLE_RATE == 0))
                            && currentOutChannels == CHANNELS)

                    if (bufInfo.size > 0) {
                        val outBuf = codec.getOutputBuffer(outIdx)
                        if (outBuf != null) {
                            outBuf.order(ByteOrder.LITTLE_ENDIAN)
                            outBuf.position(bufInfo.offset)
                            val pcm = ByteArray(bufInfo.size)
                            outBuf.get(pcm, 0, pcm.size)
                            when {
                                discardPcm -> discardedBytes += pcm.size
                                fmtOk -> pcmOut.write(pcm)
                                else -> wrongFormatBytes += pcm.size
                            }
                        }
                    }
                    // Each output buffer is released whether its PCM was kept, discarded or
                    // rejected for its format.
                    codec.releaseOutputBuffer(outIdx, false)
                }
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The reported rate and channel count decide fmtOk for every buffer that
                    // follows, including those in later drains.
                    val newFmt = codec.outputFormat
                    currentOutSampleRate = newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    currentOutChannels = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    val ok = currentOutSampleRate == TARGET_SAMPLE_RATE && currentOutChannels == CHANNELS
                    Log.d(TAG, "Output format: ${currentOutSampleRate}Hz, ${currentOutChannels}ch" +
                              if (!ok) " ⚠️ WRONG FORMAT, discarding PCM" else "")
                }
                else -> break
            }
        }

        if (discardedBytes > 0) {
            Log.d(TAG, "feed#$feedCount: warmup discarded ${discardedBytes}B PCM (not sent to ASR)")
        }
        if (wrongFormatBytes > 0) {
            Log.w(TAG, "feed#$feedCount: discarded ${wrongFormatBytes}B PCM from wrong format " +
                    "(${currentOutSampleRate}Hz ${currentOutChannels}ch)")
        }

        var pcm = pcmOut.toByteArray()
        if (pcm.isEmpty()) return

        // Decimation follows the rate detected from the MP3 headers. 48000 Hz gives ratio 3 and
        // 32000 Hz gives ratio 2, while 16000 Hz or 44100 Hz pass through unchanged.
        val sr = detectedSampleRate
        if (sr > TARGET_SAMPLE_RATE && sr % TARGET_SAMPLE_RATE == 0) {
            pcm = downsample(pcm, sr / TARGET_SAMPLE_RATE)
        }

        totalOutputBytes += pcm.size
        if (feedCount <= 20 || feedCount % 100 == 0) {
            Log.d(TAG, "feed#$feedCount: PCM ${pcm.size}B " +
                    "(total in=${totalInputBytes}B, out=${totalOutputBytes}B)")
        }

        // No callback is made without a sessionId, and the callback runs on the work thread.
        val sid = sessionId ?: return
        callback?.invoke(mapOf(
            "type" to "pcm",
            "sessionId" to sid,
            "pcm" to pcm
        ))
    }

    /**
     * Keeps every ratio-th 16-bit sample with no filtering, and drops samples that do not fill a
     * whole group as well as a trailing odd byte. Example: 962 bytes at ratio 3 are 481 samples,
     * which give 160 samples, or 320 bytes.
     */
    private fun downsample(pcm: ByteArray, ratio: Int): ByteArray {
        val inSamples = pcm.size / 2
        val outSamples = inSamples / ratio
        val out = ByteArray(outSamples * 2)
        val inBuf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        val outBuf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until outSamples) {
            outBuf.putShort(inBuf.getShort(i * ratio * 2))
        }
        return out
    }

    // ==================== 帧头解析 ====================

    private fun parseFrameHeader(data: ByteArray, offset: Int): FrameInfo? {
        // Checks a Layer III header using its first three bytes, though four must be present, and
        // derives the frame length. Any reserved or unusable field value returns null.
        if (offset + 4 > data.size) return null

        val b0 = data[offset    ].toInt() and 0xFF
        val b1 = data[offset + 1].toInt() and 0xFF
        val b2 = data[offset + 2].toInt() and 0xFF

        if (b0 != 0xFF || (b1 and 0xE0) != 0xE0) return null

        // Layer field value 1 means Layer III, the only layer accepted; version value 1 is
        // reserved and rejected.
        val version   = (b1 shr 3) and 0x03
        val layer     = (b1 shr 1) and 0x03
        val bitRateIdx= (b2 shr 4) and 0x0F
        val srIdx     = (b2 shr 2) and 0x03
        val padding   = (b2 shr 1) and 0x01

        if (version == 1 || layer == 0 || bitRateIdx == 0
            || bitRateIdx == 0x0F || srIdx == 3) return null
        if (layer != 1) return null

        val bitrate = when (version) {
            3 -> MPEG1_BR_L3[bitRateIdx]
            else -> MPEG2_BR_L3[bitRateIdx]
        }

        val sampleRate = when (version) {
            3 -> MPEG1_SR[srIdx]
            2 -> MPEG2_SR[srIdx]
            0 -> MPEG25_SR[srIdx]
            else -> return null
        }

        // Layer III frames hold 1152 samples in MPEG1 and 576 otherwise, which gives the factor of
        // 144000 versus 72000 with the bitrate in kbps. Example: MPEG2 at 32 kbps and 16000 Hz
        // gives 72000 × 32 / 16000 = 144 bytes, or 145 with padding.
        val frameSize = if (version == 3) {
            (144_000 * bitrate / sampleRate) + padding
        } else {
            (72_000 * bitrate / sampleRate) + padding
        }

        // Lengths outside 24 to 2048 bytes are rejected as false headers.
        if (frameSize < 24 || frameSize > 2048) return null

        return FrameInfo(version, bitrate, sampleRate, frameSize)
    }

    // ==================== Debug Dump（WAV 格式）====================

    private var dumpAllFile: RandomAccessFile? = null
    private var dumpAsrFile: RandomAccessFile? = null
    private var dumpAllBytes = 0L
    private var dumpAsrBytes = 0L

    private fun openWavFile(file: File): RandomAccessFile {
        // Writes a 44-byte WAV header for 16 kHz mono 16-bit PCM with both size fields left at 0;
        // finalizeWav fills them in.
        val raf = RandomAccessFile(file, "rw")
        raf.setLength(0)
        val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        hdr.put("RIFF".toByteArray())
        hdr.putInt(0) // 占位：total file size - 8
        hdr.put("WAVE".toByteArray())
        hdr.put("fmt ".toByteArray())
        hdr.putInt(16)
        hdr.putShort(1)      // PCM
        hdr.putShort(1)      // mono
        hdr.putInt(16000)
        hdr.putInt(16000 * 2)
        hdr.putShort(2)
        hdr.putShort(16)
        hdr.put("data".toByteArray())
        hdr.putInt(0)        // 占位：data size
        raf.write(hdr.array())
        return raf
    }

    /**
     * RandomAccessFile.writeInt writes big-endian, so the sizes are byte-reversed into the
     * little-endian order WAV uses. Example: 32000 data bytes give a RIFF size of 32036 and log as
     * 1 s.
     */
    private fun finalizeWav(raf: RandomAccessFile?, dataBytes: Long) {
        raf ?: return
        try {
            raf.seek(4)
            raf.writeInt(Integer.reverseBytes((36 + dataBytes).toInt())) // RIFF size
            raf.seek(40)
            raf.writeInt(Integer.reverseBytes(dataBytes.toInt()))        // data size
            raf.close()
            Log.i(TAG, "WAV finalized: ${dataBytes}B PCM, ${dataBytes / 2 / 16000}s")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to finalize WAV: ${e.message}")
        }
    }

    private fun closeDumpFiles() {
        // finalizeWav returns at once for a null file, so this runs whether or not dump files
        // exist.
        finalizeWav(dumpAllFile, dumpAllBytes)
        finalizeWav(dumpAsrFile, dumpAsrBytes)
        dumpAllFile = null
        dumpAsrFile = null
    }

    /**
     * Clears isStarted on the calling thread so that later feeds are dropped at once. Feeds
     * already posted still run before the posted release, and the work thread stays alive for the
     * next start.
     */
    fun stop() {
        isStarted = false
        workHandler?.post {
            releaseAndResetStream()
            closeDumpFiles()
            Log.i(TAG, "stopped, PCM dump files closed")
        }
    }

    /**
     * 只释放 codec 对象，不清缓冲也不清 synced 状态。
     * 在 workThread 上调用。
     */
    private fun releaseCodecOnly() {
        // Each step swallows its own exception, so a broken codec still ends up null.
        try { codec?.stop() }    catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
    }

    /**
     * 完全清理：释放 codec + 清缓冲 + 重置同步状态。
     * 在 workThread 上调用。
     */
    private fun releaseAndResetStream() {
        releaseCodecOnly()
        accBuffer.reset()
        synced = false
    }

    /**
     * 创建 MediaCodec 并配置为解码模式。
     * 不做任何 dequeue 操作。
     * 在 workThread 上调用。
     */
    private fun createCodec(sampleRate: Int): Boolean {
        // Releases any previous codec, then configures an audio/mpeg decoder for the given rate
        // and one channel. On failure the partly built codec is released, codec stays null and
        // false is returned.
        return try {
            releaseCodecOnly()
            val fmt = MediaFormat.createAudioFormat(MIME_MP3, sampleRate, CHANNELS)
            codec = MediaCodec.createDecoderByType(MIME_MP3)
            codec!!.configure(fmt, null, null, 0)
            codec!!.start()
            currentOutSampleRate = TARGET_SAMPLE_RATE  // 假设新 codec 输出先为目标格式，drainOutput 会覆盖
            currentOutChannels = CHANNELS
            Log.d(TAG, "MediaCodec created: sampleRate=$sampleRate, sessionId=$sessionId")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create MediaCodec", e)
            releaseCodecOnly()
            false
        }
    }

    /**
     * Posts the release and a safe quit to the current thread, then drops the references at once.
     * That thread becomes retiredThread, or the earlier one is kept when there is no current
     * thread, so the next ensureWorkThread has its new thread join it before new work runs.
     */
    fun destroy() {
        isStarted = false
        val thread = workThread
        workHandler?.post {
            releaseAndResetStream()
            closeDumpFiles()
            thread?.quitSafely()
        }
        // Clearing these lets a later start create a fresh thread.
        retiredThread = thread ?: retiredThread
        workThread = null
        workHandler = null
    }

    private fun ensureWorkThread() {
        if (workThread == null) {
            val t = HandlerThread("$TAG").apply { start() }
            workThread = t
            workHandler = Handler(t.looper)
            // Work on the new thread waits until a thread retired by destroy has drained its queue.
            retiredThread?.let { old -> workHandler?.post { old.join() } }
            retiredThread = null
        }
        // Marks the decoder started on every call, even when the thread already exists.
        isStarted = true
    }
}
