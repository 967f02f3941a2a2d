/*
 * Plays a file of fixed 160-byte encoded frames through a 16 kHz mono 16-bit AudioTrack, and
 * separately builds a peak waveform for such a file. The caller constructs the player, calls init
 * to create the track, then calls playRandom. That starts a worker on the pool which reads
 * 2400-byte chunks, decodes each frame with OpusDecode, optionally runs DenoiseHelper over
 * 480-sample blocks and writes the PCM to the track. Control calls such as pause, resume, seekTo
 * and destroy only change fields (mCurStatus, resetProgress, seekPosition, taskRunning) that the
 * worker polls between chunks, and audio-focus changes drive pause and resume. Durations assume
 * each encoded byte becomes four PCM bytes, so one 160-byte frame gives 20 ms.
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

import com.torsazo.ticaudio.codec.OpusDecode;
import com.torsazo.ticaudio.denoise.DenoiseHelper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OldAvoAudioTrackPlayer {
    private static final String TAG = "NewAudioTrackPlayer";
    
    /**
     * Each playRandom call submits one worker to this pool; the waveform method starts its own
     * Thread instead.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Created in init, then released and set to null in releaseAudioTrack; the two synchronized
     * write methods check for null, so a worker write after release is skipped.
     */
    private AudioTrack audioTrack;
    /**
     * Block length that DenoiseHelper.process works on; seekTo also rounds positions to whole
     * blocks of it.
     */
    private final static int DENOISE_FRAME_SIZE = 480;
    /**
     * Input and output blocks for the denoiser, reused for every block by the worker;
     * audioTrackWriteData always writes ret.
     */
    short[] originalInput = new short[DENOISE_FRAME_SIZE];
    short[] ret = new short[DENOISE_FRAME_SIZE];
    /**
     * Bytes read from the file per loop of the worker; init fixes it at 2400.
     */
    private int bufferSizeInBytes = 0;
    //本地文件地址
    private String mFilePath;
    public static final int AUDIO_SAMPLE_RATE = 16000;   //Hz
    //数据输入 单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    //数据格式. PCM_16BIT
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Written by the control methods and the focus listener, and by the worker itself on reaching
     * end of file, so it is volatile; the worker spins while it is 2.
     */
    private volatile int mCurStatus = -1;   //播放状态:  -1未初始化， 0已初始化， 1正在播放， 2暂停，3 播放完成
    /**
     * Set by seekTo and cleared by the worker once it has moved the file pointer to seekPosition;
     * progress is not reported while it is set.
     */
    private volatile boolean resetProgress = false;     //是否重新拖动seekBar
    /**
     * Only destroy sets it to false; the worker then finishes its current chunk or leaves the
     * pause spin, closes the file and destroys its decoder.
     */
    private volatile boolean taskRunning = true;    //解码、播放线程是否退出标志
    private int mTotalDuration; //总时长 s
    /**
     * seekTo maps milliseconds to bytes with this value; it stays 0 until the worker or the
     * waveform method works out the duration, and while it is 0 seekTo rejects every positive
     * target.
     */
    private int mTotalDurationMills; //总时长 ms
    /**
     * Estimated decoded size in bytes, four times the file length; seekTo and the progress report
     * use it to convert between bytes and milliseconds.
     */
    private long totalSize; //文件总大小
    /**
     * A file offset; when set by seekTo it is a multiple of 160, so the next read starts on a
     * frame boundary.
     */
    private long seekPosition;  //拖动进度的时候seek的点
    /**
     * Time of the last onProgress report; 0 forces the first report through.
     */
    private long lastTimeMills = 0; //用于节流发送播放进度
    /**
     * The constructor accepts only 0.75 to 2.0, while setSpeed takes any value.
     */
    private float mSpeed = 1.0f;  // 播放倍速，默认1.0
    /**
     * Exactly 0.2 makes the worker skip denoising. The constructor accepts 0.2 to 4.0,
     * setNoiseLevel takes any value, and the worker reads it again for each chunk.
     */
    private float mNoiseLevel = 0.2f;  // 降噪等级, 默认0.2

    //解码后的各帧数据
    short[] pcmData1;
    /**
     * There are fifteen slots because one 2400-byte read holds fifteen 160-byte frames. Slot i
     * holds frame i of the latest read; slots past the current frame count keep data from earlier
     * reads, which the worker excludes through Arrays.copyOf.
     */
    short[] pcmData2;
    short[] pcmData3;
    short[] pcmData4;
    short[] pcmData5;
    short[] pcmData6;
    short[] pcmData7;
    short[] pcmData8;
    short[] pcmData9;
    short[] pcmData10;
    short[] pcmData11;
    short[] pcmData12;
    short[] pcmData13;
    short[] pcmData14;
    short[] pcmData15;

    /**
     * An out-of-range speed or noise level silently keeps 1.0 or 0.2. The context is used only to
     * get the AudioManager, which the focus request later needs.
     */
    public OldAvoAudioTrackPlayer(String filePath, float speed, float noiseLevel, Context context) {
        // 参数校验
        if (speed >= 0.75f && speed <= 2.0f) {
            this.mSpeed = speed;
        }
        if (noiseLevel >= 0.2f && noiseLevel <= 4.0f) {
            this.mNoiseLevel = noiseLevel;
        }
        this.mFilePath = filePath;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "AudioTrackPlayer init, mSpeed = " + mSpeed + ", mNoiseLevel = " + mNoiseLevel + ", mFilePath = " + mFilePath);
    }
    private OnAudioTrackPlayStateChangeListener changeListener;

    public void setChangeListener(OnAudioTrackPlayStateChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Status saved when focus is lost, so that regaining focus resumes only what was playing; -1
     * means nothing is saved.
     */
    private volatile int beforePauseStatus = -1;

    /**
     * Other focus changes, such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, match no case and are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // 重新获得焦点
                if (beforePauseStatus == 2) {
                    // 失去焦点之前是暂停，不用任何处理
                    Log.d(TAG, "重新获得焦点 失去焦点之前是暂停，不用任何处理");
                } else if (beforePauseStatus == 1) {
                    // 失去焦点之前是播放，恢复播放
                    Log.d(TAG, "重新获得焦点 失去焦点之前是播放，恢复播放");
                    resume();
                } else {
                    Log.d(TAG, "重新获得焦点 = " + beforePauseStatus);
                }
                // Cleared so that a later gain with no loss before it, such as the delayed grant
                // of a request, only logs.
                beforePauseStatus = -1;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 暂时失去焦点
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "暂时失去焦点，暂停播放");
                pause();
                break;
            // A permanent loss is handled like a transient one: playback is paused, not released,
            // and resumes if focus comes back.
            case AudioManager.AUDIOFOCUS_LOSS:
                // 长时间失去焦点
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "长时间失去焦点，停止播放");
                pause();
                break;
        }
    };

    /**
     * 请求音频焦点
     */
    private boolean requestAudioFocus() {
        // 创建AudioAttributes
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // 创建AudioFocusRequest
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();

        // 请求焦点
        int result = audioManager.requestAudioFocus(focusRequest);
        // Because delayed gain is accepted, the result can also be AUDIOFOCUS_REQUEST_DELAYED,
        // which returns false here; the later grant arrives as AUDIOFOCUS_GAIN in
        // focusChangeListener.
        Log.d(TAG, "requestAudioFocus result");
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    /**
     * 放弃音频焦点
     */
    private void abandonAudioFocus() {
        // focusRequest exists only after playRandom has asked for focus.
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * Must run before playRandom, which returns at once without a track. It also sets taskRunning
     * back to true, so calling init after destroy prepares a new session.
     */
    public void init() {
        denoiseHelper.init();
        taskRunning = true;
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
        Log.d(TAG, "init bufferSizeInBytes = " + bufferSizeInBytes);
        // The minimum record buffer size is only logged. 2400 bytes are used so that each read
        // holds exactly 15 encoded frames (15 × 160), matching the fifteen pcmData slots.
        bufferSizeInBytes = 2400;
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // 创建AudioFormat
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setEncoding(AUDIO_ENCODING)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

        // The track buffer is 9600 bytes, four times a read, which matches the fourfold growth
        // from file bytes to PCM bytes: one full read decodes to 9600 bytes, or 300 ms at 32000
        // bytes per second.
        audioTrack = new AudioTrack(
                audioAttributes,
                audioFormat,
                bufferSizeInBytes * 4, // Buffer size in bytes
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );

        // 设置播放速度
        setSpeed(mSpeed);

        //初始化
        mCurStatus = 0;
    }

    /**
     * Takes effect on the worker's next chunk; a value of 0.2 turns denoising off.
     */
    public HashMap<String,Object> setNoiseLevel(float noiseLevel) {
        mNoiseLevel = noiseLevel;
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "noise_level_updated");
        result.put("level", noiseLevel);
        return result;
    }

    /**
     * 设置播放倍速
     * @param speed Playback speed multiplier
     */
    public HashMap<String,Object> setSpeed(float speed) {
        // Before init this only stores the value, which init then applies. A value the track
        // rejects is logged but kept in mSpeed, so the returned map reports the requested speed.
        Log.d(TAG, "setSpeed speed: " + speed);
        mSpeed = speed;
        
        if (audioTrack != null) {
            try {
                PlaybackParams params = new PlaybackParams();
                params.setSpeed(mSpeed);
                audioTrack.setPlaybackParams(params);
                Log.d(TAG, "Playback speed set successfully to: " + mSpeed);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to set playback speed: " + e.getMessage(), e);
            } catch (IllegalStateException e) {
                Log.e(TAG, "AudioTrack is in invalid state: " + e.getMessage(), e);
            }
        } else {
            Log.w(TAG, "AudioTrack not initialized, speed will be applied after init");
        }
        
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "speed_updated");
        result.put("speed", mSpeed);
        return result;
    }

    public HashMap<String,Object> seekTo(int millisecond) {
        Log.d(TAG, "seekTo millisecond: " + millisecond);
        // Returns null for targets outside 0 to the duration. Before the duration is known only 0
        // passes this check.
        if (millisecond > mTotalDurationMills || millisecond < 0) {
            return null;
        }
        // seekTo only records the target. The decode thread applies it before its next read and
        // then clears the flag.
        //按毫秒换算出解码后数据中的字节位置
        int total = mTotalDurationMills == 0 ? 0 : (int) (millisecond * totalSize / mTotalDurationMills);  //总字节数
        //换算为降噪帧数
        int endFrame = total / DENOISE_FRAME_SIZE;
        // total is a PCM byte offset. It is rounded down to a whole 480 block and then divided by
        // 4 to get back to a file offset, and that offset is rounded down again to a whole
        // 160-byte frame below.
        int bytePosition = endFrame * DENOISE_FRAME_SIZE / 4;
        int superBand = AUDIO_SAMPLE_RATE / 100;  //一帧opus数据160字节
        // Take an 80000-byte file (500 frames, 10000 ms, totalSize 320000). seekTo(2500) gives
        // total 80000, endFrame 166 and bytePosition 166 × 480 / 4 = 19920. Since 19920 % 160 is
        // 80, it rounds down to 124 frames, so seekPosition is 19840, about 2480 ms.
        if (bytePosition % superBand > 0) {
            endFrame = bytePosition / superBand;
            seekPosition = endFrame * superBand;
        } else {
            seekPosition = bytePosition;
        }
        // Written after seekPosition, so the volatile write publishes the new offset to the
        // worker, which reads this flag first.
        resetProgress = true;
        Log.d(TAG, "seekTo seekPosition: " + seekPosition + ", resetProgress = " + resetProgress);
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "seeked");
        result.put("currentTime", millisecond);
        return result;
    }

    /**
     * Only a playing state changes. The AudioTrack itself is not paused here; the worker enters
     * its spin after finishing the current chunk.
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
     * Works only from the paused state; ending the spin lets the worker go on with its next read.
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
     * Toggles between playing and paused and returns the new status. After completion it restarts
     * from the beginning through seekTo(0), which relies on the worker still looping at end of
     * file. From -1 or 0 nothing changes.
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
            seekTo(0);
            mCurStatus = 1;
            if (changeListener != null) {
                changeListener.onPlaying();
            }
        }

        return mCurStatus;
    }

    /**
     * Shared instance; init initialises it and only the worker uses it for processing.
     */
    private DenoiseHelper denoiseHelper = DenoiseHelper.getInstance();

    /**
     * Needs init first; each call submits another worker, and a failed focus request does not stop
     * playback.
     */
    public void playRandom() {
        if (audioTrack == null) {
            Log.e(TAG, "audioTrack not init, please call initAudioPlayer first");
            return;
        }

        // 请求音频焦点
        if (!requestAudioFocus()) {
            Log.e(TAG, "Failed to get audio focus");
            // 即使失败也继续播放
        }

        // The track starts before any data exists; the worker fills it as it decodes.
        audioTrack.play();
        mCurStatus = 1;
        Log.e(TAG, "playRandom mCurStatus = " + mCurStatus);
        cachedThreadPool.execute(() -> {
            //每一帧大小 字节
            final int avoRawByteSizeBytes = 160; //这个基本上是定死的
            RandomAccessFile rfile = null;
            try {
                rfile = new RandomAccessFile(mFilePath, "r");

                //获取音频文件总时长
                long duration = DataConvertUtil.getDuration(mFilePath);
                long length = rfile.length();
                totalSize = length * 4;
                if (duration <= 0) {
                    // The fallback treats the PCM as length × 4 bytes at 32000 bytes per second:
                    // an 80000-byte file gives 80000 × 4000 / 32000 = 10000 ms.
                    mTotalDurationMills = (int) ((length * 4000) / 32000);  //总时长ms
                    mTotalDuration = mTotalDurationMills / 1000;  //总时长s
                } else {
                    mTotalDuration = (int) duration / 1000;
                    mTotalDurationMills = (int) duration;  //总时长ms
                }
                Log.d(TAG, "totalSize = " + totalSize + ", duration = " + mTotalDuration + ", mills = " + mTotalDurationMills);
                if (changeListener != null) {
                    // Called on the worker thread, like every listener callback here, before any
                    // audio is written.
                    changeListener.onPrepared(mTotalDurationMills);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A file that can't be opened ends the play: the status goes back to initialized
                // and the listener hears of the failure.
                if (rfile == null) {
                    // If the file opened but a later step threw, rfile is set and playback goes on
                    // with whatever duration was worked out.
                    mCurStatus = 0;
                    if (changeListener != null) {
                        changeListener.onPlayError();
                    }
                }
            }
            //给audioTrack塞数据用的
            int size = bufferSizeInBytes;
            byte[] bytes = new byte[size];
            int readNum;
            if (rfile != null) {
                if (changeListener != null) {
                    changeListener.onPlaying();
                }
            }
            // Decoder owned by this worker and destroyed after the loop.
            OpusDecode avoAudioDecode = OpusDecode.newDecode(1);
            //塞给avo解码用的  一次160Byte
            byte[] audioByteArrayData = new byte[avoRawByteSizeBytes];

            // The loop keeps running past end of file and while paused; only destroy or a file
            // that never opened ends it.
            while (taskRunning && rfile != null) {
                try {
                    // The seek is applied at the top of each pass, so a seek made during a chunk
                    // takes effect on the next read; a seek made while paused waits until the spin
                    // ends.
                    if (resetProgress) {
                        Log.d(TAG, "拖动进度条 = " + seekPosition);
                        rfile.seek(seekPosition);
                        resetProgress = false;
                    }
                    // 一次读取size大小，返回实际读取大小或者参数无效
                    readNum = rfile.read(bytes, 0, size);
                    if (readNum == AudioRecord.ERROR_INVALID_OPERATION || readNum == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    // At end of file the worker reports completion once, then keeps reading -1
                    // until a seek or destroy, which lets playOrPause replay without a new worker.
                    if (readNum == 0 || readNum == -1) {
                        if (mCurStatus != 3) {
                            // 播放结束
                            mCurStatus = 3;
                            if (changeListener != null) {
                                changeListener.onProgress(false, mTotalDurationMills, mTotalDurationMills);
                                changeListener.onPlayComplete();
                            }
                        }
                    } else {
                        // A full read gives 15 frames; the last read of a file can give fewer, and
                        // 0 when under 160 bytes remain.
                        int readFrame = readNum / avoRawByteSizeBytes;
                        for (int i = 0; i < readFrame; i++) {
                            System.arraycopy(bytes, i * avoRawByteSizeBytes, audioByteArrayData, 0, avoRawByteSizeBytes);
                            if (i == 0) {
                                pcmData1 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 1) {
                                pcmData2 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 2) {
                                pcmData3 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 3) {
                                pcmData4 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 4) {
                                pcmData5 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 5) {
                                pcmData6 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 6) {
                                pcmData7 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 7) {
                                pcmData8 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 8) {
                                pcmData9 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 9) {
                                pcmData10 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 10) {
                                pcmData11 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 11) {
                                pcmData12 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 12) {
                                pcmData13 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 13) {
                                pcmData14 = avoAudioDecode.decode(audioByteArrayData);
                            } else if (i == 14) {
                                pcmData15 = avoAudioDecode.decode(audioByteArrayData);
                            }
                        }
                        // Only the frames decoded from this read are played.
                        short[] pcmData = DataConvertUtil.concatAll(new short[0], Arrays.copyOf(new short[][]{pcmData1, pcmData2, pcmData3, pcmData4, pcmData5, pcmData6, pcmData7, pcmData8, pcmData9, pcmData10,
                                pcmData11, pcmData12, pcmData13, pcmData14, pcmData15}, readFrame));
                        //降噪等级为默认的0.2时不做降噪
                        if (mNoiseLevel == 0.2f) {
                            // At the default level the decoded PCM goes to the track unchanged.
                            audioTrackWriteOriginData(pcmData);
                        } else {
                            // Only whole 480-sample blocks are denoised and written. With 320
                            // samples per frame, as the fourfold size estimate implies, 15 frames
                            // give 4800 samples, exactly 10 blocks; 7 frames give 2240 samples, 4
                            // blocks, and the last 320 samples are not played.
                            int size1 = pcmData.length / DENOISE_FRAME_SIZE;
                            for (int j = 0; j < size1; j++) {
                                for (int i = 0; i < DENOISE_FRAME_SIZE; i++) {
                                    originalInput[i] = pcmData[j * DENOISE_FRAME_SIZE + i];
                                }
                                // 降噪算法
                                denoiseHelper.process(originalInput, mNoiseLevel, ret);
                                // Must follow process and come before the next block overwrites
                                // originalInput and ret.
                                audioTrackWriteData();
                            }
                        }
                        if (changeListener != null) {
                            //节流发送, 否则太频繁了, 还有就是当前的状态如果是暂停，也不要发送消息
                            long nowTimeMills = System.currentTimeMillis();
                            // At most one report per 100 ms of wall time, checked after each
                            // chunk.
                            if (lastTimeMills == 0 || nowTimeMills - lastTimeMills >= 100) {
                                lastTimeMills = nowTimeMills;
                                //当前播放位置, 毫秒
                                int currentTimeMills = (int) (rfile.getFilePointer() * 4 * mTotalDurationMills / totalSize);
                                // Suppressed while paused or while a seek is pending, when the
                                // pointer does not match the position the user asked for.
                                if (mCurStatus == 1 && !resetProgress) {
                                    changeListener.onProgress(false, currentTimeMills, mTotalDurationMills);
                                } else {
                                    Log.d(TAG, "暂停了，不发送onProgress");
                                }
                            }
                        }
                    }
                    //暂停时在此等待
                    while (mCurStatus == 2) {

                    }
                } catch (IOException e) {
                    // An I/O error in one pass is logged, and the loop tries again.
                    e.printStackTrace();
                }
            }
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            avoAudioDecode.destroy();
            Log.d(TAG, "线程结束");
        });
    }

    /**
     * Synchronized with releaseAudioTrack, so a write never overlaps the release; after the
     * release the null check skips the data.
     */
    public synchronized void audioTrackWriteOriginData(short[] pcmData) {
        if (audioTrack != null) {
            audioTrack.write(pcmData, 0, pcmData.length);
        }
    }

    /**
     * Uses the same lock; writes the block the denoiser last put in ret.
     */
    public synchronized void audioTrackWriteData() {
        if (audioTrack != null) {
            audioTrack.write(ret, 0, DENOISE_FRAME_SIZE);
        }
    }

    /**
     * Does nothing before init or after an earlier destroy. The worker is not joined: it sees
     * taskRunning false after its current chunk and closes the file itself.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        if (audioTrack == null) {
            return;
        }
        // 重头开始播放，避免误解析
        seekPosition = 0;
        // 退出播放任务
        taskRunning = false;
        // Going to paused here and then to -1 in releaseAudioTrack moves the worker out of both
        // its normal path and its pause spin.
        if (mCurStatus == 1) {
            mCurStatus = 2;
        }

        // 释放音频焦点
        abandonAudioFocus();

        // 释放AudioTrack
        releaseAudioTrack();
    }

    /**
     * Setting -1 first also ends the worker's pause spin. stop is skipped for a track that is
     * already stopped, then the track is released and dropped.
     */
    private synchronized void releaseAudioTrack() {
        Log.d(TAG, "releaseAudioTrack");
        mCurStatus = -1;
        if (audioTrack != null) {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.stop();
            }
            audioTrack.pause();
            audioTrack.release();
            audioTrack = null;
        }
    }


    /**
     * 解析音频文件 获取文件时长  以及按指定节点数去赋值音频画面
     *
     * @param resultListener 解析回调
     */
    public void generateWaveformForAudioFile(String filePath, int pointNumber, WaveformResultListener resultListener) {
        // Runs on a new thread for each call and reports through resultListener from that thread.
        // The result is a status map holding the duration and a list of max/min pairs, or an error
        // message. For the player's own file it also sets the duration fields, so seekTo works
        // before playback starts.
        new Thread(() -> {
            double[] maxs = new double[pointNumber];
            double[] mins = new double[pointNumber];
            // Extremes for the current point, reset to 0 after each point, so max is never below 0
            // and min never above 0.
            int max = 0, min = 0;

            byte[] buffer = new byte[2];    //一个采样点两个字节
            byte[] dataBytes = new byte[160];     //塞给opus解码用的
            RandomAccessFile rafile = null;

            Log.d(TAG, "开始解析文件");
            // 初始化解码器
            OpusDecode audioDecode = OpusDecode.newDecode(1);
            try {
                rafile = new RandomAccessFile(filePath, "r");

                //获取音频文件总时长
                long duration = DataConvertUtil.getDuration(filePath);
                long length = rafile.length();
                long totalSize = length * 4;
                int totalDurationMills, totalDuration;
                if (duration > 0) {
                    totalDurationMills = (int) duration;  //总时长ms
                    totalDuration = totalDurationMills / 1000;
                } else {
                    totalDurationMills = (int) ((length * 4000) / 32000);  //总时长ms
                    totalDuration = totalDurationMills / 1000;  //总时长s
                }
                // Only the player's own file sets the duration that seekTo and progress use.
                if (filePath.equals(mFilePath)) {
                    this.totalSize = totalSize;
                    this.mTotalDurationMills = totalDurationMills;
                    this.mTotalDuration = totalDuration;
                }
                // With pointNumber 0 only the duration is returned, with an empty list; the
                // finally block still closes the file.
                if (pointNumber == 0) {
                    HashMap<String, Object> success = new HashMap<>();
                    success.put("status", "success");
                    success.put("duration", totalDurationMills);
                    success.put("waveform", new ArrayList<>());
                    if (resultListener != null) {
                        resultListener.onWaveFromResult(success);
                    }
                    return;
                }
                //解析文件音频数据==========================================================
                long fileLength = rafile.length();
                //定义单个节点需要承载的字节数
                int everyByteSize = (int) (fileLength / pointNumber);
                //最好这个值是160的倍数
                if (everyByteSize % AUDIO_SAMPLE_SECOND_MILLIS != 0) {
                    // Rounds the step down to whole frames, so each seek lands on a frame
                    // boundary: 80000 bytes and 300 points give 266, rounded down to 160.
                    everyByteSize = everyByteSize / AUDIO_SAMPLE_SECOND_MILLIS * AUDIO_SAMPLE_SECOND_MILLIS;
                }
                long endSize = fileLength - pointNumber * everyByteSize;
                // If fewer than 160 bytes would remain, the step shrinks by one frame: 80000 bytes
                // and 100 points give a step of 800 and a remainder of 0, so the step becomes 640
                // and 16000 bytes are left unsampled.
                if (endSize < AUDIO_SAMPLE_SECOND_MILLIS) {
                    Log.i(TAG, "endLength: " + endSize + ", 小于160");
                    everyByteSize = everyByteSize - AUDIO_SAMPLE_SECOND_MILLIS;
                    endSize = fileLength - pointNumber * everyByteSize;
                    Log.i(TAG, "recalculate segmentLength: " + everyByteSize + ", endLength: " + endSize);
                }
                Log.i(TAG, "分成: " + everyByteSize + "个字节, 一共需要读取" + pointNumber + "次, 结尾还剩" + endSize + "字节");

                //按照节点分次读取
                for (int i = 0; i < pointNumber; i++) {
                    // Each point samples only the first 160-byte frame of its segment, not the
                    // whole segment.
                    int sections = i * everyByteSize;
                    rafile.seek(sections);
                    int readNum = rafile.read(dataBytes, 0, AUDIO_SAMPLE_SECOND_MILLIS);
                    if (readNum == AudioRecord.ERROR_INVALID_OPERATION || readNum == AudioRecord.ERROR_BAD_VALUE ||
                            readNum == 0 || readNum == -1) {
                        continue;
                    }
                    short[] re = audioDecode.decode(dataBytes);
                    // A frame that fails to decode leaves its point at 0.0 for both max and min.
                    if (re == null || re.length == 0) {
                        Log.w(TAG, "解码失败 at index " + i + ", 跳过此数据块");
                        continue;
                    }
                    byte[] pcmData = DataConvertUtil.shorts2Bytes(re);
                    // The scan below needs 320 samples, which is 640 bytes, from each decoded
                    // frame.
                    if (pcmData == null || pcmData.length < LEFT_SEGMENT_SIZE * 2) {
                        Log.w(TAG, "shorts2Bytes 转换失败 at index " + i + ", length="
                                + (pcmData != null ? pcmData.length : 0));
                        continue;
                    }
                    for (int l = 0; l < LEFT_SEGMENT_SIZE; l++) {
                        // Samples are little-endian byte pairs, combined by readInt.
                        System.arraycopy(pcmData, l * 2, buffer, 0, 2);
                        int curRecVoiceValue = readInt(buffer);
                        if (max < curRecVoiceValue) {
                            max = curRecVoiceValue;
                        }
                        if (min > curRecVoiceValue) {
                            min = curRecVoiceValue;
                        }
                    }
                    //按16位有符号范围归一化, 保留两位小数, 然后重置最大最小值
                    if (i < pointNumber) {
                        // max is scaled by 32767 and min by 32768, the 16-bit signed limits, then
                        // rounded to two decimals: max 16384 gives 0.5 and min -8192 gives -0.25.
                        maxs[i] = Math.round(max * 1.0 / 0x7FFF * 100.0) / 100.0;
                        mins[i] = Math.round(min * 1.0 / 0x8000 * 100.0) / 100.0;
                        max = 0;
                        min = 0;
                    }
                }
                HashMap<String, Object> success = new HashMap<>();
                success.put("status", "success");
                success.put("duration", totalDurationMills);
                ArrayList<HashMap<String, Object>> params = new ArrayList<>();
                // Points are listed in file order, one map per point.
                for (int i = 0; i < pointNumber; i++) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("max", maxs[i]);
                    hashMap.put("min", mins[i]);
                    params.add(hashMap);
                }
                success.put("waveform", params);
                if (resultListener != null) {
                    resultListener.onWaveFromResult(success);
                }
            } catch (Exception ex) {
                // Any failure gives status "error" instead of a partial waveform.
                ex.printStackTrace();
                HashMap<String, Object> error = new HashMap<>();
                error.put("status", "error");
                error.put("message", "文件读取失败");
                if (resultListener != null) {
                    resultListener.onWaveFromResult(error);
                }
            } finally {
                //关闭文件
                if (rafile != null) {
                    try {
                        rafile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                audioDecode.destroy();
                Log.d(TAG, "结束解析文件");
            }
        }).start();
    }

    //一帧opus数据的字节数
    private static final int AUDIO_SAMPLE_SECOND_MILLIS = 160;

    //一帧解码后参与计算的采样点数
    private static final int LEFT_SEGMENT_SIZE = 320;

    /*
     * 把intBuf转化成int，并返回。
     */
    private int readInt(byte[] buf) {
        // Masking with 0xff keeps the low byte's sign out of the high bits. For example, bytes
        // 0x00, 0x80 combine to 0x8000, which the short cast turns into -32768.
        int s0 = buf[0] & 0xff;
        int s1 = buf[1] & 0xff;
        s1 <<= 8;
        return (short) (s0 | s1);
    }
}
