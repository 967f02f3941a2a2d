/*
 * Streams a WAV file's sample data through an AudioTrack, optionally passes each 480-sample frame
 * through the denoiser first, and separately builds peak data for drawing a waveform. init reads
 * the header and builds the track, so it must run before setSpeed and playRandom. playRandom then
 * starts one background task that reads chunks, writes them and reports progress. pause, resume,
 * playOrPause, seekTo, the audio focus listener and destroy steer that task only through shared
 * fields: mCurStatus, resetProgress with seekPosition, and taskRunning. The waveform thread reuses
 * mWavHeader and, for the player's own file, fills in the size and duration totals.
 */
package com.torsazo.ticaudio.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.util.Log;

import com.torsazo.ticaudio.denoise.DenoiseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one file's playback state, and assumes a 44-byte header followed by 16-bit mono samples.
 */
public class WavAudioTrackPlayer {

    private static final String TAG = "AudioTrackPlayer";
    /**
     * Sample-rate constants; the rate actually used always comes from the header or its fallback
     * in init.
     */
    public static final int AUDIO_SAMPLE_RATE = 16000;
    public static final int AUDIO_24K_SAMPLE_RATE = 24000;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    /**
     * Neither this nor AUDIO_CHANNEL feeds the track; init builds its own 16-bit mono output
     * format.
     */
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * The cached pool runs each playRandom task; destroy ends the task through taskRunning and
     * leaves the pool as it is.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * originalInput holds one 480-sample frame copied from the chunk just read, and ret receives
     * the denoiser's output for it. Both are reused for every frame, so a frame must be written
     * out before the next one is copied in.
     */
    short[] originalInput = new short[480];
    short[] ret = new short[480];

    /**
     * 默认的文件路径
     */
    private String mFilePath;
    /**
     * 每次读取并写入AudioTrack的字节数，按采样率确定
     */
    private int bufferSizeInBytes = 0;

    /**
     * Created in init and set to null in releaseAudioTrack; every write to it is guarded by a null
     * check under this object's monitor.
     */
    private AudioTrack audioTrack;
    /**
     * 当前播放的状态-1 未初始化  0-已初始化  1-playing 2-pause 3-complete
     */
    private volatile int mCurStatus = -1;

    /**
     * 进行seek的地址
     */
    private long seekPosition;

    /**
     * Fetched once in the constructor; used for requesting and abandoning focus.
     */
    private AudioManager audioManager;
    /**
     * 是否需要重置进度条
     */
    private volatile boolean resetProgress = false;

    /**
     * Cleared by destroy to end the playback loop, and set again by init.
     */
    private volatile boolean taskRunning = true;
    /**
     * 文件总大小，字节
     */
    private long totalSize;

    /**
     * Time of the last progress report, where 0 means none has been sent yet, so the first chunk
     * reports at once.
     */
    private long lastTimeMills = 0;
    /**
     * 总时长，秒
     */
    private int mTotalDuration;
    /**
     * 总时长，毫秒
     */
    private int mTotalDurationMills;


    /**
     * 播放速度：0.75x～2x.
     */
    private float mSpeed = 1f;
    /**
     * 去噪音强度：0.2～4.0，0.2时不降噪
     */
    private float mNoiseLevel = 0.2f;

    /**
     * Set by init, or lazily by the waveform thread when init has not run; both fall back to 16000
     * Hz, 16 bits and format code 2 if the header can't be read.
     */
    private WavHeader mWavHeader;

    /**
     * Out-of-range values are ignored rather than clamped. A speed of 3 keeps 1x, and a noise
     * level of 5 keeps 0.2, which is the level that skips denoising.
     */
    public WavAudioTrackPlayer(String filePath, float speed, float noiseLevel, Context context) {
        if (speed >= 0.75f && speed <= 2f) {
            this.mSpeed = speed;
        }

        if (noiseLevel >= 0.2f && noiseLevel <= 4f) {
            this.mNoiseLevel = noiseLevel;
        }
        this.mFilePath = filePath;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "AudioTrackPlayer init, mSpeed = " + mSpeed + ", mNoiseLevel = " + mNoiseLevel + ", mFilePath = " + mFilePath);
    }

    /**
     * Called from the playback thread, the focus callback and the waveform thread, so its methods
     * may run off the main thread.
     */
    private OnAudioTrackPlayStateChangeListener changeListener;

    public void setChangeListener(OnAudioTrackPlayStateChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The request object is kept so abandonAudioFocus can hand back exactly the request that was
     * granted.
     */
    private AudioFocusRequest focusRequest;

    private boolean requestAudioFocus() {
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        int res = audioManager.requestAudioFocus(focusRequest);
        Log.d(TAG, "requestAudioFocus result");
        // Only an immediate grant counts. A delayed grant returns false here, and the listener
        // receives the gain later.
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * 释放音频焦点
     */
    private void abandonAudioFocus() {
        // Skipped if focus was never requested, so destroy may call this before any playback.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * 音频焦点监听
     */
    private volatile int beforePauseStatus = -1;
    /**
     * Both kinds of focus loss pause and record the prior status. On regaining focus, playback
     * resumes only if it was playing (1) before the loss. A user pause (2) stays paused, and the
     * record is cleared to -1 either way.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //重新获得焦点
                if (beforePauseStatus == 2) {
                    Log.d(TAG, "重新获得焦点 失去焦点之前是暂停，不用任何处理");
                } else if (beforePauseStatus == 1) {
                    Log.d(TAG, "重新获得焦点 失去焦点之前是播放，恢复播放");
                    resume();
                } else {
                    Log.d(TAG, "重新获得焦点 = " + beforePauseStatus);
                }
                beforePauseStatus = -1;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "暂时失去焦点，暂停播放");
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                //长时间失去焦点，停止播放
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "长时间失去焦点，停止播放");
                pause();
                break;
            default:
                break;
        }

    };

    /**
     * The denoiser is a shared singleton; init prepares it before any frame is processed.
     */
    private DenoiseHelper denoiseHelper = DenoiseHelper.getInstance();
    /**
     * Must be called before setSpeed, playRandom or destroy has anything to act on. It
     * dereferences audioTrack through setSpeed, and a second call replaces the track without
     * releasing the first.
     */
    public void init() {
        denoiseHelper.init();
        taskRunning = true;
        Log.d(TAG, "start init");
        WavHeaderReader wavHeaderReader = new WavHeaderReader(mFilePath);
        if (wavHeaderReader.isSuccess()) {
            Log.d(TAG, "init success");
            WavHeader wavHeader = wavHeaderReader.getWavHeader();
            mWavHeader = wavHeader;
        } else {
            Log.d(TAG, "init failed");
            mWavHeader = new WavHeader();
            mWavHeader.setSamplerate(16000L);
            mWavHeader.setBitspersample(16);
            mWavHeader.setAudioformat(2);
        }
        Log.d(TAG, "wavHeader = " + mWavHeader.toString());
        // The header values only choose the buffer size and the track's sample rate. The track
        // itself is always built as 16-bit mono.
        int sampleRate = (int) mWavHeader.getSamplerate();
        int bitsPerSample = mWavHeader.getBitspersample();
        int audioFormatType = mWavHeader.getAudioformat();
        int audioEncoding = AudioFormat.ENCODING_DEFAULT;
        if (audioFormatType == 2) {
            audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if (audioFormatType == 1) {
            audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
        }
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, bitsPerSample, audioEncoding);
        Log.d(TAG, "init bufferSizeInBytes 1 = " + bufferSizeInBytes + ", sampleRate = " + sampleRate);
        // Whatever getMinBufferSize returned is overwritten. The chunk size is set to a whole
        // number of 480-sample frames. 2880 bytes is 1440 samples, or 3 frames (90 ms at 16 kHz).
        // 3840 bytes is 1920 samples, or 4 frames (80 ms at 24 kHz).
        if (sampleRate <= 16000) {
            bufferSizeInBytes = 2880;
        } else if (sampleRate <= 24000) {
            bufferSizeInBytes = 3840;
        } else {
            bufferSizeInBytes = 2880;
        }

        Log.d(TAG, "init bufferSizeInBytes 2 = " + bufferSizeInBytes);

        AudioAttributes attributes =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
        AudioFormat audioFormat =
                new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build();
        // The track's internal buffer holds four chunks, and MODE_STREAM means data arrives
        // through repeated write calls from the playback task.
        audioTrack = new AudioTrack(attributes,
                audioFormat,
                bufferSizeInBytes * 4, AudioTrack.MODE_STREAM, 0);

        // Applies the speed chosen in the constructor. This must follow track creation because
        // setSpeed writes to the track.
        setSpeed(mSpeed);

        mCurStatus = 0;
    }

    /**
     * 设置降噪等级
     */
    public HashMap<String, Object> setNoiseLevel(float noiseLevel) {
        // No range check here, unlike the constructor. The playback loop bypasses denoising only
        // when the value equals 0.2f exactly, so 0.21 already sends every frame through the
        // denoiser.
        mNoiseLevel = noiseLevel;
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", "noise_level_updated");
        map.put("level", noiseLevel);
        return map;
    }

    /**
     * 设置播放速度
     */
    public HashMap<String, Object> setSpeed(float speed) {
        Log.d(TAG, "setSpeed speed: " + speed);
        mSpeed = speed;
        // The new speed takes effect on the live track. Calling this before init or after destroy
        // dereferences a null audioTrack.
        PlaybackParams params = new PlaybackParams();
        params.setSpeed(mSpeed);
        audioTrack.setPlaybackParams(params);

        HashMap<String, Object> map = new HashMap<>();
        map.put("status", "speed_updated");
        map.put("speed", speed);
        return map;
    }

    /**
     * 设置seek
     */
    public HashMap<String, Object> seekTo(int seconds) {
        Log.d(TAG, "seekTo second: " + seconds);
        // The argument is compared with the total in milliseconds, so it is a millisecond
        // position. Negative values or values past the end return null, and any pending seek stays
        // as it was.
        if (seconds > mTotalDurationMills || seconds < 0) {
            return null;
        }
        // The flag makes the playback loop move to seekPosition before its next read. The byte
        // offset scales the position by size over duration. Example: totalSize 320044, duration
        // 10000 ms and 5000 give 5000 × 320044 / 10000 = 160022, less 44 is 159978.
        resetProgress = true;
        //毫秒转换为实际的字节量
        long seek = (mTotalDurationMills == 0 ? 0
                : (int) (((long) seconds) * totalSize / mTotalDurationMills)) - 44;
        //按480字节对齐
        long left = seek / 480;
        // The result is always 44 plus a multiple of 480. Continuing the example: 159978 / 480 =
        // 333 with remainder 138, so the position is 333 × 480 + 44 = 159884. seekTo(0) gives −44,
        // and −44 / 480 is 0, so the position is 44, the start of the data.
        seekPosition = left * 480 + 44;
        Log.d(TAG, "seekTo seekPosition: " + seekPosition);
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", "seeked");
        // The currentTime entry carries the byte offset, not a time.
        map.put("currentTime", seekPosition);
        return map;
    }


    /**
     * Only the playing state (1) changes. The track is not paused itself; the playback thread
     * spins and stops feeding it, so it drains and goes silent.
     */
    public void pause() {
        if (mCurStatus == 1) {
            mCurStatus = 2;
            if (changeListener != null) {
                changeListener.onPlayPaused();
            }
        }
    }


    /**
     * Only the paused state (2) changes; setting 1 releases the playback thread's spin loop.
     */
    public void resume() {
        if (mCurStatus == 2) {
            mCurStatus = 1;
            if (changeListener != null) {
                changeListener.onPlaying();
            }
        }
    }

    /**
     * Returns the resulting status. From 0 or -1 nothing changes. From complete (3), seekTo(0)
     * queues a jump to offset 44, and the loop, which kept running after the end, starts reading
     * from the first sample again.
     */
    public int playOrPause() {
        if (mCurStatus == 2) {
            mCurStatus = 1;
            if (changeListener != null) {
                changeListener.onPlaying();
            }
        } else if (mCurStatus == 1) {
            mCurStatus = 2;
            if (changeListener != null) {
                changeListener.onPlayPaused();
            }
        } else if (mCurStatus == 3) {
            //播放完了
            seekTo(0);
            mCurStatus = 1;
            if (changeListener != null) {
                changeListener.onPlaying();
            }
        }
        return mCurStatus;
    }


    /**
     * 播放case
     */
    public void playRandom() {
        // Guards against calls before init or after destroy.
        if (audioTrack == null) {
            Log.e(TAG, "audioTrack not init, please call initAudioPlayer first");
            return;
        }
        // A refused focus request is only logged; playback starts anyway.
        if (!requestAudioFocus()) {
            Log.e(TAG, "Failed to get audio focus");
        }
        audioTrack.play();
        mCurStatus = 1;
        cachedThreadPool.execute(() -> {
            RandomAccessFile randomAccessFile = null;
            try {
                //初始化进度相关参数
                randomAccessFile = new RandomAccessFile(mFilePath, "r");
                //设置总秒数和总字节数
                long duration = DataConvertUtil.getDuration(mFilePath);
                // If no duration comes from DataConvertUtil, it is derived from the whole file
                // length, header included. Example: 320044 bytes at 16000 Hz gives 320044000 /
                // 16000 = 20002, halved to 10001 ms.
                totalSize = randomAccessFile.length();
                if (duration <= 0) {
                    //手动计算时长
                    mTotalDurationMills = (int) (totalSize * 1000 / (long) mWavHeader.getSamplerate() / 2);
                    mTotalDuration = mTotalDurationMills / 1000;
                } else {
                    mTotalDurationMills = (int) duration;
                    mTotalDuration = mTotalDurationMills / 1000;
                }
                Log.d(TAG, "totalSize = " + totalSize + ", duration = " + mTotalDuration + ", mills = " + mTotalDurationMills);

                if (changeListener != null) {
                    changeListener.onPrepared(mTotalDurationMills);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A file that can't be opened ends the play: the status goes back to initialized
                // and the listener hears of the failure.
                if (randomAccessFile == null) {
                    // If the file cannot be opened, no header is read and the while loop below
                    // never runs. The task falls straight through and ends.
                    mCurStatus = 0;
                    if (changeListener != null) {
                        changeListener.onPlayError();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] audioData = new byte[bufferSizeInBytes];
            byte[] head = new byte[44];

            if (randomAccessFile != null) {
                //跳过44个字节的文件头
                try {
                    // Reads exactly 44 bytes, which places the file pointer at the first sample;
                    // headers of another length are not handled.
                    int readHeadCount = randomAccessFile.read(head);
                    Log.d(TAG, "readHeadCount = " + readHeadCount);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "changeListener = " + changeListener);
                if (changeListener != null) {
                    changeListener.onPlaying();
                }
            }

            // Frames per full chunk: 2880 / 2 / 480 = 3, or 3840 / 2 / 480 = 4. This caps the
            // denoising loop at the chunk's capacity.
            int count = bufferSizeInBytes / 2 / 480;
            Log.d(TAG, "循环次数 count = " + count);
            while (taskRunning && randomAccessFile != null) {
                try {
                    if (resetProgress) {
                        Log.d(TAG, "拖动进度条 = " + seekPosition);
                        // The seek happens only here, between chunks, so a chunk already written
                        // is never cut off.
                        randomAccessFile.seek(seekPosition);
                        resetProgress = false;
                    }
                    int read = randomAccessFile.read(audioData, 0, bufferSizeInBytes);
                    if (read == -3 || read == -2) {
                        continue;
                    }
                    // At the end, complete is reported once, guarded by status 3. The loop keeps
                    // polling reads that return -1 until a seek or destroy, which is what lets
                    // playOrPause restart from the start.
                    if (read == 0 || read == -1) {
                        //读到文件末尾，播放完成
                        if (mCurStatus != 3) {
                            mCurStatus = 3;
                            if (changeListener != null) {
                                changeListener.onProgress(false, mTotalDurationMills, mTotalDurationMills);
                                changeListener.onPlayComplete();
                            }
                        }
                    } else {
                        // The exact float comparison selects raw passthrough. The lambda's this is
                        // the player, so this lock is the same monitor as audioTrackWriteData and
                        // releaseAudioTrack, and a write cannot overlap the track being released.
                        if (mNoiseLevel == 0.2f) {
                            synchronized (this) {
                                if (audioTrack != null) {
                                    audioTrack.write(audioData, 0, read);
                                }
                            }
                        } else {
                            // Bytes past a short read are zeroed, and only the 480-sample frames
                            // that hold read bytes go through denoising. Each denoised frame is
                            // written on its own through audioTrackWriteData.
                            Arrays.fill(audioData, read, bufferSizeInBytes, (byte) 0);
                            // With a short read of 1500 bytes from 2880, frame 0 (offset 0) and
                            // frame 1 (offset 960) are processed. Frame 1 holds 540 read bytes and
                            // 420 zeros, and frame 2 (offset 1920) is skipped.
                            short[] shorts = DataConvertUtil.byteToShort(audioData, ByteOrder.LITTLE_ENDIAN);
                            for (int i = 0; i < count && i * 960 < read; i++) {
                                for (int j = 0; j < 480; j++) {
                                    short aShort = shorts[i * 480 + j];
                                    originalInput[j] = aShort;
                                }
                                denoiseHelper.process(originalInput, mNoiseLevel, ret);
                                audioTrackWriteData();
                            }
                        }
                        if (changeListener != null) {
                            long curTime = System.currentTimeMillis();
                            //每隔100ms更新一次进度
                            if (lastTimeMills == 0 || curTime - lastTimeMills >= 100) {
                                lastTimeMills = curTime;
                                // Position in milliseconds comes from the file pointer's share of
                                // the file. Example: pointer 160044 of 320044 bytes with 10000 ms
                                // gives 1600440000 / 320044 = 5000. Reports are held back while
                                // paused or while a seek is pending, so the bar does not jump
                                // backward.
                                int progress = (int) (randomAccessFile.getFilePointer() * mTotalDurationMills / totalSize);
                                if (mCurStatus == 1 && !resetProgress) {
                                    changeListener.onProgress(false, progress, mTotalDurationMills);
                                } else {
                                    Log.d(TAG, "暂停了，不发送onProgress");
                                }
                            }
                        }
                    }


                    //暂停了播放的逻辑
                    while (mCurStatus == 2) {
                        //循环点
                    }
                } catch (IOException e) {
                    // A failed read or seek is logged, and the loop goes on with the next
                    // iteration.
                    e.printStackTrace();
                }

            }
            if (randomAccessFile != null) {
                try {
                    // Reached once taskRunning is false, or at once if the file never opened.
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "线程结束");

        });


    }


    /**
     * Synchronized on the player, so it cannot run while releaseAudioTrack is nulling the track.
     * It always writes all 480 denoised samples from ret.
     */
    public synchronized void audioTrackWriteData() {
        if (audioTrack != null)
            audioTrack.write(ret, 0, 480);
    }

    /**
     * 销毁线程方法
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        if (audioTrack == null) {
            return;
        }
        // The order matters. Clearing taskRunning ends the outer loop, and releaseAudioTrack then
        // sets status -1, which also frees a thread spinning in the paused wait.
        taskRunning = false;
        if (mCurStatus == 1) {
            mCurStatus = 2;
        }
        abandonAudioFocus();
        releaseAudioTrack();
    }

    /**
     * Safe to reach twice because the track is nulled under the lock. Status -1 makes pause,
     * resume and playOrPause do nothing until init runs again.
     */
    private synchronized void releaseAudioTrack() {
        Log.d(TAG, "releaseAudioTrack");
        //将AudioTrack置空
        mCurStatus = -1;
        if (audioTrack != null) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.pause();//暂停播放
            audioTrack.release();//释放资源
            audioTrack = null;
        }
    }


    /**
     * 生成音频波形数据点用于UI绘制（采样模式）
     * 基于WAV文件头信息计算时长，然后抽样解析PCM数据
     *
     * @param audioFilePath 音频文件路径
     * @param blockSize     波形数据点个数
     * @param listener      解析结果监听器
     */
    public void generateWaveformForAudioFile(String audioFilePath, int blockSize, WaveformResultListener listener) {
        // Each call runs on its own new thread. Only the player's own file sets the shared
        // totalSize and duration fields. An mWavHeader set by init is reused whatever
        // audioFilePath is.
        new Thread(() -> {
            Log.d(TAG, "开始解析音频波形（采样模式），blockSize: " + blockSize);
            RandomAccessFile fis = null;
            // Arrays are sized before the try, so a negative blockSize fails here and is not
            // reported to the listener.
            double[] maxValues = new double[blockSize];  // 存储正数据的最大值（可设置blockSize个数据点）
            double[] minValues = new double[blockSize];  // 存储负数据的最小值（可设置blockSize个数据点）

            try {
                long size = new File(audioFilePath).length();
                long totalSize = size;
                if (mWavHeader == null) {
                    WavHeaderReader wavHeaderReader = new WavHeaderReader(audioFilePath);
                    if (wavHeaderReader.isSuccess()) {
                        WavHeader wavHeader = wavHeaderReader.getWavHeader();
                        mWavHeader = wavHeader;
                    } else {
                        mWavHeader = new WavHeader();
                        mWavHeader.setSamplerate(16000L);
                        mWavHeader.setBitspersample(16);
                        mWavHeader.setAudioformat(2);
                    }
                }
                //设置总秒数和总字节数
                long duration = DataConvertUtil.getDuration(audioFilePath);
                int totalDurationMills, totalDuration;
                if (duration <= 0) {
                    //手动计算时长
                    totalDurationMills = (int) ((long) (totalSize - 44) / 2 * 1000 / (long) mWavHeader.getSamplerate());
                    totalDuration = totalDurationMills / 1000;
                } else {
                    totalDurationMills = (int) duration;
                    totalDuration = totalDurationMills / 1000;
                }
                // Totals for another file stay local, so playback progress and seeking keep using
                // the player's own file.
                if (audioFilePath.equals(mFilePath)) {
                    this.totalSize = totalSize;
                    this.mTotalDurationMills = totalDurationMills;
                    this.mTotalDuration = totalDuration;
                }

                // 处理 size=0 的边界情况
                if (blockSize == 0) {
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("status", "success");
                    result.put("duration", totalDurationMills);
                    result.put("waveform", new ArrayList<>());

                    if (listener != null) {
                        listener.onWaveFromResult(result);
                    }
                    return;
                }

                // 计算音频参数
                int sampleRate = (int) mWavHeader.getSamplerate();  // 从文件头获取采样率
                int samplesPerSecond = sampleRate;  // 每秒样本数
                // Each point reads about 20 ms. At 16000 Hz that is 320 samples or 640 bytes, and
                // at 24000 Hz it is 960 bytes. The 20-byte floor only matters below 500 Hz.
                int samplesPerBlock = samplesPerSecond * 20 / 1000;  // 每个数据点对应20ms的样本数
                int bytesPerSample = 2;  // 16位PCM，每个采样点2字节
                int bytesPerBlock = samplesPerBlock * bytesPerSample;

                // 边界检查：确保每次读取至少20个字节
                if (bytesPerBlock < 20) {
                    bytesPerBlock = 20;
                }

                // 音频数据大小（去掉44字节的文件头）
                long dataSize = totalSize - 44;

                Log.i(TAG, "文件大小: " + totalSize + ", 音频数据大小: " + dataSize
                        + ", 采样率: " + sampleRate + "Hz"
                        + ", 总时长: " + totalDurationMills + "ms"
                        + ", 每次采样字节数: " + bytesPerBlock + " (约20ms)");

                // 使用RandomAccessFile实现随机读取
                fis = new RandomAccessFile(audioFilePath, "r");

                // 存储读取到的音频数据
                byte[] tempBuffer = new byte[bytesPerBlock];

                // 对每个数据点进行抽样
                for (int i = 0; i < blockSize; i++) {
                    // 根据blockSize对音频数据进行分布式抽样
                    // 确保起始位置偶数对齐
                    long position = (long) i * dataSize / blockSize;
                    // Points are spread evenly over the data and kept on sample boundaries.
                    // Example: dataSize 320000 with 100 points puts point 3 at 3 × 320000 / 100 =
                    // 9600, so offset 9644.
                    position = position / 2 * 2 + 44;

                    // 定位到文件的指定位置
                    fis.seek(position);

                    // 读取一小段音频数据（20ms），长整型，避免整数溢出
                    int read = (int) Math.min(bytesPerBlock, totalSize - position);
                    // 确保每次读取的字节数也是偶数
                    read = read / 2 * 2;

                    // Only possible when the position is at or past the end. The point then
                    // repeats its neighbour so the drawn line has no gap.
                    if (read <= 0) {
                        // 如果没有读取到数据，使用前一个值或默认值
                        if (i > 0) {
                            maxValues[i] = maxValues[i-1];
                            minValues[i] = minValues[i-1];
                        } else {
                            maxValues[i] = 0.0;
                            minValues[i] = 0.0;
                        }
                        continue;
                    }

                    // 读取数据到缓冲区
                    int bytesRead = fis.read(tempBuffer, 0, read);
                    if (bytesRead > 0) {
                        // 按 16位分组，找到片段的最大正值和最小负值
                        int sampleCount = bytesRead / 2;  // 转换为16位采样点数量
                        // Starting at the int extremes means any sample replaces them. min is the
                        // smallest sample and stays positive if every sample in the window is
                        // positive.
                        int max = Integer.MIN_VALUE;  // 初始化为最小的int值
                        int min = Integer.MAX_VALUE;  // 初始化为最大的int值

                        for (int j = 0; j < sampleCount; j++) {
                            // 将两个字节转换为一个16位整数
                            int idx = j * 2;
                            byte[] pcmBytes = new byte[]{tempBuffer[idx], tempBuffer[idx + 1]};
                            int pcmValue = bytesToInt16(pcmBytes);

                            // 更新最大正值和最小负值
                            if (pcmValue > max) {
                                max = pcmValue;
                            }
                            if (pcmValue < min) {
                                min = pcmValue;
                            }
                        }

                        // 归一化到 [-1, 1] 范围并存储
                        // 保留2位小数
                        double maxNormalized = Math.round((max / 32767.0) * 100) / 100.0;  // 正数归一化：除以最大正值
                        // Dividing by each side's full scale maps both extremes to 1. Example: max
                        // 16384 becomes 0.50, and min -32768 becomes -1.0.
                        double minNormalized = Math.round((min / 32768.0) * 100) / 100.0;  // 负数归一化：除以最大负值（绝对值）

                        maxValues[i] = maxNormalized;
                        minValues[i] = minNormalized;
                    } else {
                        // 如果没有读取到数据，使用默认值
                        maxValues[i] = 0.0;
                        minValues[i] = 0.0;
                    }
                }


                // 构建返回结果
                HashMap<String, Object> result = new HashMap<>();
                result.put("status", "success");
                result.put("duration", totalDurationMills);

                // 每个数据点包含该段的最大值和最小值
                ArrayList<HashMap<String, Double>> mixedWaveformData = new ArrayList<>();

                for (int i = 0; i < blockSize; i++) {
                    HashMap<String, Double> point = new HashMap<>();
                    point.put("max", maxValues[i]);
                    point.put("min", minValues[i]);
                    mixedWaveformData.add(point);
                }
                result.put("waveform", mixedWaveformData);

                Log.i(TAG, "波形解析完成（采样模式），共生成 " + mixedWaveformData.size() + " 个波形数据点");

                if (listener != null) {
                    listener.onWaveFromResult(result);
                }

            } catch (Exception e) {
                Log.e(TAG, "波形解析失败", e);
                e.printStackTrace();

                // Every failure inside the try, including a missing file, reaches the listener as
                // an error map instead of ending the thread silently.
                HashMap<String, Object> errorResult = new HashMap<>();
                errorResult.put("status", "error");
                errorResult.put("message", "文件读取失败: " + e.getMessage());

                if (listener != null) {
                    listener.onWaveFromResult(errorResult);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 将两个字节转换为有符号16位整数（小端序）
     *
     * @param bytes 两个字节的数组
     * @return 有符号16位整数值
     */
    private int bytesToInt16(byte[] bytes) {
        // 小端序：低位字节在前
        int byte0 = bytes[0] & 0xFF;
        // Example: bytes 0xFF, 0x7F make 0x7FFF = 32767, and 0x00, 0x80 make 0x8000, which the
        // short cast turns into -32768.
        int byte1 = bytes[1] & 0xFF;
        // 合并成16位整数：高位字节 << 8 | 低位字节
        int value = (byte1 << 8) | byte0;
        // 转换为有符号整数（处理负数）
        return (short) value;
    }

    /**
     * 读取2字节整数（小端序）
     */
    private int readInt(byte[] bytes) {
        // The high byte is not masked, so its sign extends. Example: 0xFF, 0xFF gives 255 | -256 =
        // -1, the same result bytesToInt16 gives.
        return (bytes[0] & 0xFF) |
                (bytes[1] << 8);
    }


}
