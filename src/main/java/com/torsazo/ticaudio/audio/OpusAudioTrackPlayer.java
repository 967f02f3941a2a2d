/*
 * Plays a file of back-to-back 80-byte Opus frames as 16 kHz mono PCM through a streaming
 * AudioTrack, optionally passing the decoded audio through a denoiser, and can also build a
 * min/max waveform summary of such a file. The constructor stores path, speed and noise level,
 * init builds the track, and playRandom takes audio focus, starts the track and hands the reading,
 * decoding, writing and progress reporting to a pooled worker thread. That worker shares the
 * volatile status, the seek flag and position, and the duration fields with caller threads and the
 * focus callback, so pause, resume and seek work only by changing those fields. destroy stops the
 * worker's loop and releases the track, and synchronized writes keep a release from overlapping a
 * write.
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpusAudioTrackPlayer {

    private static final String TAG = "TicpodsAudioTrackPlayer";


    /**
     * Each playRandom call hands one more playback worker to this pool.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    //频率
    public static final int AUDIO_SAMPLE_RATE = 16000;
    //录音的声道，单声道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    //编码
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Created by init and set back to null by releaseAudioTrack; the write methods check it for
     * null.
     */
    private AudioTrack audioTrack;

    /**
     * File length in bits (bytes times 8), the divisor used when turning milliseconds into a
     * position and back.
     */
    private long totalSize;
    /**
     * Whole seconds, the millisecond duration divided by 1000 and rounded down.
     */
    private int mTotalDuration;
    /**
     * Duration in milliseconds; 0 until playRandom or generateWaveformForAudioFile measures the
     * file, and seekTo refuses to seek while it is 0.
     */
    private int mTotalDurationMills;

    /**
     * Reused 480-sample input and output buffers for the denoiser. Only the playback worker fills
     * them, and audioTrackWriteData writes ret.
     */
    short[] originalInput = new short[480];
    short[] ret = new short[480];
    /**
     * Bytes per file read, set by init to 1200, which is 15 frames of 80 bytes.
     */
    private int bufferSizeInBytes = 0;
    private String mFilePath;

    /**
     * Playback status: -1 released or never initialized, 0 initialized, 1 playing, 2 paused, 3
     * reached end of file.
     */
    private volatile int mCurStatus = -1;

    /**
     * Set by seekTo and cleared by the worker once it has moved the file pointer to seekPosition.
     */
    private volatile boolean resetProgress = false;
    /**
     * The worker loops while this is true; destroy clears it.
     */
    private volatile boolean taskRunning = true;
    /**
     * Byte offset for the next seek, always a multiple of 80 so reads start on a frame.
     */
    private long seekPosition;

    /**
     * Time of the last progress report; 0 means none has been sent yet, so the first read always
     * reports.
     */
    private long lastTimeMills = 0L;
    private float mSpeed = 1.0f;
    private float mNoiseLevel = 0.2f;


    private OnAudioTrackPlayStateChangeListener changeListener;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Status at the moment focus was lost, kept so that regaining focus resumes only playback that
     * the loss interrupted; -1 means no loss is pending.
     */
    private volatile int beforePauseStatus = -1;

    /**
     * Both kinds of loss call pause, which acts only while status is 1. A gain calls resume only
     * if the recorded status was 1, then clears the record.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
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
            case AudioManager.AUDIOFOCUS_LOSS:
                // 长时间失去焦点，暂停播放
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "长时间失去焦点，停止播放");
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // 暂时失去焦点，比如利用设备要通知的时候，暂停操作
                beforePauseStatus = mCurStatus;
                Log.d(TAG, "暂时失去焦点，暂停播放");
                pause();
                break;
            default:
                break;
        }
    };

    /**
     * Builds a media focus request that accepts delayed gain, keeps it for abandonAudioFocus, and
     * reports whether focus was granted at once. A delayed grant or a refusal returns false, and
     * playRandom only logs that case and plays anyway.
     */
    private boolean requestAudioFocus() {
        // 设定音频属性
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // 创建 AudioFocusRequest
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
        // 请求音频焦点
        int result = audioManager.requestAudioFocus(focusRequest);
        Log.d(TAG, "requestAudioFocus result");
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Does nothing if focus was never requested.
     */
    private void abandonAudioFocus() {
        if (focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }


    /**
     * @param filePath 需要加载的文件路径
     */
    public OpusAudioTrackPlayer(String filePath, float speed, float noiseLevel, Context context) {
        // 验证并设置播放速度
        if (speed >= 0.75f && speed <= 2.0f) {
            mSpeed = speed;
        }
        // 验证并设置降噪等级
        if (noiseLevel >= 0.2f && noiseLevel <= 4.0f) {
            mNoiseLevel = noiseLevel;
        }
        mFilePath = filePath;
        // Only the AudioManager is taken from the context; it is needed for focus requests.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Log.d(TAG, "AudioTrackPlayer init, mSpeed = " + mSpeed
                + ", mNoiseLevel = " + mNoiseLevel
                + ", mFilePath = " + mFilePath);
    }

    public void setChangeListener(OnAudioTrackPlayStateChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The denoiser used by the playback worker; init calls its init before building each track.
     */
    private DenoiseHelper denoiseHelper = DenoiseHelper.getInstance();


    /**
     * Must run before playRandom, which returns without playing while the track is null. It builds
     * a stream-mode 16 kHz mono 16-bit output track, applies the stored speed and sets the status
     * to 0.
     */
    public void init() {
        denoiseHelper.init();

        taskRunning = true;
        // The recording-side minimum buffer size is used here only as a lower bound for the output
        // buffer size.
        int i = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        Log.d(TAG, "init minBufferSize = " + i);
        // 640 * 3 * 5 / 8 = 1200 bytes, the block read per loop pass and 15 frames of 80 bytes.
        bufferSizeInBytes = 640 * 3 * 5 / 8;
        // The track buffer is the larger of twice that minimum and 12 reads: with a minimum of
        // 1280 bytes it is max(2560, 14400) = 14400 bytes.
        int audioTrackBufferSize = Math.max(i * 2, bufferSizeInBytes * 12);
        Log.d(TAG, "AudioTrack buffer size: " + audioTrackBufferSize);
        
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(AUDIO_SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();
        audioTrack = new AudioTrack(
                audioAttributes,
                audioFormat,
                audioTrackBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        
        // 应用之前设置的播放速度
        setSpeed(mSpeed);
        
        mCurStatus = 0;
    }

    /**
     * The new level is stored and the worker reads it on its next block, so a change applies while
     * playing. The map echoes the level given.
     */
    public HashMap<String, Object> setNoiseLevel(float noiseLevel) {
        mNoiseLevel = noiseLevel;
        HashMap<String, Object> result = new HashMap<>();
        result.put("status", "noise_level_updated");
        result.put("level", noiseLevel);
        return result;
    }

    /**
     * Stores the speed and, when a track exists, applies it through PlaybackParams. A rejected
     * value or a track in the wrong state is only logged, and the map still reports the requested
     * speed.
     */
    public HashMap<String, Object> setSpeed(float speed) {
        Log.d(TAG, "setSpeed speed: " + speed);
        mSpeed = speed;
        
        // 如果audioTrack已初始化，立即应用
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


    /**
     * Turns a time in ms into a byte offset on an 80-byte frame start. Returns null below 0, past
     * the total duration, or while that is 0. It is only known once playRandom or
     * generateWaveformForAudioFile has measured the player's file.
     */
    public HashMap<String, Object> seekTo(int millisecond) {
        Log.d(TAG, "seekTo millisecond: " + millisecond);
        if (millisecond > mTotalDurationMills || millisecond < 0 || mTotalDurationMills == 0) {
            return null;
        }
        // The worker polls this flag before each read, so the seek takes effect on the next block
        // rather than in the middle of the current one.
        resetProgress = true;
        // 目标位置（单位bit）
        int seekPos = (int) (millisecond * totalSize / mTotalDurationMills);
        // Worked example for a 100000-byte file (800000 bits, 25000 ms): seekTo(1010) gives 32320
        // bits; 32320 % 640 = 320, so num = 50 and seekPos becomes 50 * 80 = 4000 bytes.
        // An exact boundary such as 1000 ms gives 32000 bits, num 50, 4000 bytes.
        int num = seekPos / 640;
        // num * 640 / 8 equals num * 80, so this turns whole 640-bit frames back into a byte
        // offset.
        seekPos = num * 640 / 8;
        // 对齐到80字节的帧边界
        int m = seekPos / 80;
        if ((seekPos % 80) > 0) {
            seekPosition = m * 80;
        } else {
            seekPosition = seekPos;
        }
        Log.d(TAG, "seekTo seekPosition: " + seekPosition + ", resetProgress = " + resetProgress);
        HashMap<String, Object> map = new HashMap<>();
        map.put("status", "seeked");
        map.put("currentTime", millisecond);
        return map;
    }


    /**
     * Only a playing track (status 1) is paused; the worker then waits in its spin loop until the
     * status changes.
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
     * Only a paused track (status 2) resumes; status 0, 3 or -1 is left unchanged.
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
     * Toggles between playing and paused, and after completion (status 3) restarts from 0 through
     * seekTo. The new status is returned, and status 0 or -1 is returned unchanged. If the
     * duration is still 0, seekTo(0) returns null without seeking, yet the status still becomes 1.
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
     * Starts the track and one worker. The worker measures the file, reports onPrepared and
     * onPlaying, then loops reading 1200-byte blocks, decoding each 80-byte frame, writing the PCM
     * raw or denoised, and reporting throttled progress.
     */
    public void playRandom() {
        if (audioTrack == null) {
            Log.e(TAG, "audioTrack not init, please call initAudioPlayer first");
            return;
        }
        // 请求音频焦点
        if (!requestAudioFocus()) {
            Log.e(TAG, "Failed to get audio focus");
        }

        // The track is started and the status set to 1 before the worker has opened the file.
        audioTrack.play();
        mCurStatus = 1;
        Log.e(TAG, "playRandom mCurStatus = " + mCurStatus);

        cachedThreadPool.execute(() -> {
            RandomAccessFile accessFile = null;
            try {
                accessFile = new RandomAccessFile(mFilePath, "r");
                long l = accessFile.length();
                // bits = bytes * 8; at 32000 bits per second each 80-byte frame lasts 20 ms.
                totalSize = l * 8;
                // bytes * 8 * 1000 / 32000 is bytes / 4 ms, so a 100000-byte file lasts 25000 ms,
                // that is 25 s.
                mTotalDuration = (int) (l * 8 * 1000 / 32000);
                mTotalDurationMills = mTotalDuration;
                mTotalDuration = mTotalDuration / 1000;
                Log.d(TAG, "totalSize = " + totalSize + ", duration = " + mTotalDuration + ", mills = " + mTotalDurationMills);

                if (changeListener != null) {
                    changeListener.onPrepared(mTotalDurationMills);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A file that can't be opened ends the play: the status goes back to initialized
                // and the listener hears of the failure.
                if (accessFile == null) {
                    mCurStatus = 0;
                    if (changeListener != null) {
                        changeListener.onPlayError();
                    }
                }
            }
            // Sized from bufferSizeInBytes, so init must have run to give this 1200 bytes.
            byte[] buffer = new byte[bufferSizeInBytes];
            int bufferReadResult;
            if (accessFile != null && changeListener != null) {
                changeListener.onPlaying();
            }
            // Each worker has its own decoder, destroyed once the loop ends.
            OpusDecode opusDecode = OpusDecode.newDecode(1);
            byte[] decodeBuf = new byte[80];
            // If the file could not be opened, accessFile stays null and the thread ends without
            // onPlaying, after the onPlayError above.
            while (taskRunning && accessFile != null) {
                try {
                    // Applied before reading, so the block read right after a seek starts at the
                    // new frame.
                    if (resetProgress) {
                        Log.d(TAG, "拖动进度条 = " + seekPosition);
                        accessFile.seek(seekPosition);
                        resetProgress = false;
                    }
                    // 每次最多读取 bufferSizeInBytes 个字节的 Opus 数据
                    bufferReadResult = accessFile.read(buffer, 0, bufferSizeInBytes);
                    if (bufferReadResult == AudioTrack.ERROR_INVALID_OPERATION || bufferReadResult == AudioTrack.ERROR_BAD_VALUE) {
                        continue;  //ERROR_INVALID_OPERATION -3 ERROR_BAD_VALUE -2
                    }
                    // At end of file, read returns -1. Completion is reported once with progress
                    // at the full duration; the loop then keeps reading and skipping until a seek
                    // moves the pointer back.
                    if (bufferReadResult == 0 || bufferReadResult == -1) {
                        if (mCurStatus != 3) {   // 避免多次发送连续播放完成消息
                            mCurStatus = 3;
                            if (changeListener != null) {
                                changeListener.onProgress(false, mTotalDurationMills, mTotalDurationMills);
                                changeListener.onPlayComplete();
                            }
                        }
                        // 线程继续运行，以便重新从头播放
                        continue;
                    }
                    // 每80个字节是一帧 Opus 数据
                    int size = bufferReadResult / 80;
                    // Integer division drops a trailing partial frame: a 1000-byte read gives 12
                    // frames and leaves 40 bytes unused.
                    for (int j = 0; j < size; j++) {
                        System.arraycopy(buffer, j * 80, decodeBuf, 0, 80);
                        if (j == 0) {
                            pcmData1 = opusDecode.decode(decodeBuf);
                        } else if (j == 1) {
                            pcmData2 = opusDecode.decode(decodeBuf);
                        } else if (j == 2) {
                            pcmData3 = opusDecode.decode(decodeBuf);
                        } else if (j == 3) {
                            pcmData4 = opusDecode.decode(decodeBuf);
                        } else if (j == 4) {
                            pcmData5 = opusDecode.decode(decodeBuf);
                        } else if (j == 5) {
                            pcmData6 = opusDecode.decode(decodeBuf);
                        } else if (j == 6) {
                            pcmData7 = opusDecode.decode(decodeBuf);
                        } else if (j == 7) {
                            pcmData8 = opusDecode.decode(decodeBuf);
                        } else if (j == 8) {
                            pcmData9 = opusDecode.decode(decodeBuf);
                        } else if (j == 9) {
                            pcmData10 = opusDecode.decode(decodeBuf);
                        } else if (j == 10) {
                            pcmData11 = opusDecode.decode(decodeBuf);
                        } else if (j == 11) {
                            pcmData12 = opusDecode.decode(decodeBuf);
                        } else if (j == 12) {
                            pcmData13 = opusDecode.decode(decodeBuf);
                        } else if (j == 13) {
                            pcmData14 = opusDecode.decode(decodeBuf);
                        } else if (j == 14) {
                            pcmData15 = opusDecode.decode(decodeBuf);
                        }
                    }
                    // Only the frames decoded from this read are played.
                    short[] pcmDataTotal = DataConvertUtil.concatAll(new short[0], Arrays.copyOf(new short[][]{pcmData1, pcmData2, pcmData3, pcmData4, pcmData5,
                            pcmData6, pcmData7, pcmData8, pcmData9, pcmData10,
                            pcmData11, pcmData12, pcmData13, pcmData14, pcmData15}, size));
                    // 根据降噪等级决定是否使用原始数据
                    if (mNoiseLevel == 0.2f) {
                        // 最低等级：直接写入原始数据
                        audioTrackWriteOriginData(pcmDataTotal);
                    } else {
                        // 使用降噪处理
                        int index = pcmDataTotal.length / 480;
                        Log.d(TAG, "pcmDataTotal = " + pcmDataTotal.length + ", index = " + index);
                        for (int i = 0; i < index; i++) {
                            for (int j = 0; j < 480; j++) {
                                originalInput[j] = pcmDataTotal[(i * 480) + j];
                            }
                            // 传入降噪等级进行数据处理
                            denoiseHelper.process(originalInput, mNoiseLevel, ret);
                            audioTrackWriteData();
                        }
                    }
                    if (changeListener != null) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Progress is sent at most once every 100 ms.
                        if ((lastTimeMills == 0) || ((currentTimeMillis - lastTimeMills) >= 100)) {
                            lastTimeMills = currentTimeMillis;
                            long curPos = accessFile.getFilePointer();
                            // The pointer after this read maps back to time: 50000 bytes into a
                            // 100000-byte, 25000 ms file gives 8 * 50000 * 25000 / 800000 = 12500
                            // ms. The 8L keeps the product in long range.
                            int millisecond = (int) (8L * curPos * mTotalDurationMills / totalSize);
                            // Skipped while paused or with a seek pending, so a stale position
                            // cannot overwrite the time the seek reported.
                            if (mCurStatus == 1 && !resetProgress) {
                                changeListener.onProgress(false, millisecond, mTotalDurationMills);
                            } else {
                                Log.d(TAG, "暂停了，不发送onProgress");
                            }
                        }
                    }
                    // Busy-waits while paused; resume, playOrPause or releaseAudioTrack changing
                    // the status lets the loop go on.
                    while (mCurStatus == 2) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs only after taskRunning is false, or at once when the file never opened.
            opusDecode.destroy();
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "线程结束");
        });
    }


    /**
     * Decoded PCM of frame j of the current block, kept in fields; concatAll uses only the first
     * size of them.
     */
    short[] pcmData1;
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
     * Synchronized with releaseAudioTrack, so a release never runs in the middle of a write; once
     * the track is null, writes are dropped.
     */
    public synchronized void audioTrackWriteOriginData(short[] pcmDataTotal) {
        if (audioTrack != null) {
            audioTrack.write(pcmDataTotal, 0, pcmDataTotal.length);
        }
    }

    /**
     * Writes the whole denoiser output buffer ret, one 480-sample chunk per call.
     */
    public synchronized void audioTrackWriteData() {
        if (audioTrack != null) {
            audioTrack.write(ret, 0, ret.length);
        }
    }


    /**
     * Returns at once if init never ran. Clearing taskRunning lets the worker leave its loop after
     * the current pass, and releaseAudioTrack then sets the status to -1, which also ends a paused
     * worker's wait.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        if(audioTrack == null){
            return;
        }
        seekPosition = 0;
        taskRunning = false;
        if (mCurStatus == 1) {
            mCurStatus = 2;
        }
        // 释放音频焦点
        abandonAudioFocus();
        releaseAudioTrack();
    }

    /**
     * Stops the track if it is not already stopped, then pauses, releases and drops it, all under
     * the same lock the write methods hold.
     */
    private synchronized void releaseAudioTrack(){
        Log.d(TAG, "releaseAudioTrack");
        mCurStatus = -1;
        if (audioTrack != null) {
            if(audioTrack.getPlayState()!=AudioTrack.PLAYSTATE_STOPPED){
                audioTrack.stop();
            }
            audioTrack.pause();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * On a new thread, splits the file into size equal segments aligned to 80 bytes and decodes
     * the first frame of each. It records that frame's peak and trough, scaled to about -1..1, and
     * passes the listener a map with status, duration in ms and a list of size max/min pairs. A
     * size of 0 makes length / size throw, and the catch turns that into the error map.
     */
    public void generateWaveformForAudioFile(String filePath, final int size, WaveformResultListener listener) {
        int times = 80;
        double[] arrayMax = new double[size];
        double[] arrayMin = new double[size];
        new Thread(() -> {
            Log.d(TAG, "开始解析文件");
            byte[] temp = new byte[2];
            byte[] frames = new byte[80];
            RandomAccessFile randomAccessFile = null;
            OpusDecode opusDecode = OpusDecode.newDecode(1);
            try {
                randomAccessFile = new RandomAccessFile(filePath, "r");
                long length = randomAccessFile.length();
                long totalSize = length * 8;
                // Same formula as playback: bytes / 4 gives milliseconds.
                int totalDuration = (int) (length * 8 * 1000 / 32000);
                int totalDurationMills = totalDuration;
                totalDuration = totalDuration / 1000;
                // Only the player's own file sets the duration that seekTo and progress use.
                if (filePath.equals(mFilePath)) {
                    this.totalSize = totalSize;
                    this.mTotalDurationMills = totalDurationMills;
                    this.mTotalDuration = totalDuration;
                }

                length = randomAccessFile.length();
                // Example: 100000 bytes in 100 parts gives 1000 bytes; 1000 % 80 = 40, so it
                // rounds down to 12 * 80 = 960.
                int partLen = (int) (length / size);
                if ((partLen % times) != 0) {   // 不能被80整除
                    int roundCount = partLen / times;
                    partLen = roundCount * times;     // 向下取整
                }
                // With that example, 100000 - 960 * 100 leaves 4000 bytes at the end.
                long lastPartLen = length - (partLen * size);   // 结尾剩余长度
                // 结尾剩余不足一帧时，缩小每段的长度
                if (lastPartLen < times) {
                    Log.i(TAG, "endLength: " + lastPartLen + ", 小于" + times);
                    // Example: 8000 bytes in 100 parts gives 80 with nothing left over, so each
                    // part drops to 0 and every seek lands on offset 0.
                    partLen -= times;
                    lastPartLen = length - (partLen * size);
                    Log.i(TAG, "recalculate segmentLength: " + partLen + ", endLength: " + lastPartLen);
                }

                Log.i(TAG, "分成: " + partLen + "个字节, 一共需要读取" + size + "次, 结尾还剩" + lastPartLen + "字节");
                int tempPartMax = 0;
                int tempPartMin = 0;
                int tempMax = 0;
                int tempMin = 0;

                for (int j = 0; j < size; j++) {

                    {
                        // Segment j starts at j * partLen, a multiple of 80, so each read begins
                        // on a frame boundary.
                        randomAccessFile.seek(j * partLen);
                        int r = randomAccessFile.read(frames, 0, times);
                        if (r == AudioTrack.ERROR_INVALID_OPERATION || r == AudioTrack.ERROR_BAD_VALUE) {
                            continue;  //ERROR_INVALID_OPERATION -3 ERROR_BAD_VALUE -2
                        } else if (r == 0 || r == -1) {
                            // A segment whose read gets no bytes keeps its default 0.0 max and
                            // min.
                            continue;
                        } else {
                            short[] pcm = opusDecode.decode(frames);
                            byte[] data = DataConvertUtil.shorts2Bytes(pcm);

                            // At most 320 samples of the decoded frame are scanned.
                            int min = Math.min(320, data.length / 2);

                            for (int i = 0; i < min; i++) {
                                System.arraycopy(data, i * 2, temp, 0, 2);
                                // The same sample is checked against both the running peak and the
                                // running trough.
                                tempMax = readInt(temp);
                                if (tempPartMax < tempMax) {
                                    tempPartMax = tempMax;      // 这个片段的最高点
                                }
                                tempMin = readInt(temp);
                                if (tempPartMin > tempMin) {
                                    tempPartMin = tempMin;
                                }
                            }
                            if (j < size) {
                                // Peak is scaled by 32767 and trough by 32768, each rounded to two
                                // decimals: 16384 gives 0.5 and -8192 gives -0.25. Both are reset
                                // for the next segment.
                                arrayMax[j] = Math.round((tempPartMax * 1.0 / 32767) * 100) / 100.0;
                                arrayMin[j] = Math.round((tempPartMin * 1.0 / 32768) * 100) / 100.0;
                                tempPartMax = 0;
                                tempPartMin = 0;
                            }
                        }

                    }

                }

                // Success map: "status", "duration" in ms, and "waveform" as a list of maps with
                // "max" and "min" keys.
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("status", "success");
                resultMap.put("duration", totalDurationMills);
                List<HashMap<String, Double>> waveform = new ArrayList<>();
                for (int k = 0; k < size; k++) {
                    HashMap<String, Double> wf = new HashMap<>();
                    wf.put("max", arrayMax[k]);
                    wf.put("min", arrayMin[k]);
                    waveform.add(wf);
                }
                resultMap.put("waveform", waveform);
                if (listener != null) {
                    listener.onWaveFromResult(resultMap);
                }
            } catch (Exception e) {
                Log.e(TAG, "波形解析异常: " + e.getMessage(), e);
                HashMap<String, Object> errorResult = new HashMap<>();
                errorResult.put("status", "error");
                errorResult.put("message", "文件读取失败");
                if (listener != null) {
                    listener.onWaveFromResult(errorResult);
                }
            } finally {
                // Closes the file and frees the decoder whether parsing succeeded or failed.
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                opusDecode.destroy();
                Log.d(TAG, "结束解析文件");
            }
        }).start();
    }

    private int readInt(byte[] buf) {   // 按小端方式组装成低位在前高位在后
        // The low byte is masked to 0..255 and the high byte keeps its sign after the shift: bytes
        // 0x34 and 0xFF give 0xFFFFFF34, which is -204.
        return (buf[0] & 0xff) | (buf[1] << 8);

    }


}
