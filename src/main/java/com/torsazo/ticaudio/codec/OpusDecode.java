/*
 * Wraps a native Opus decoder held by the shared OpusUtils instance. A factory method creates it
 * with a sample rate (16000 by default) and a channel count. decode turns each packet into 16-bit
 * samples, and destroy frees the decoder, so decode belongs between creation and destroy.
 */
package com.torsazo.ticaudio.codec;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OpusDecode {

    private static final int DEFAULT_AUDIO_SAMPLE_RATE = 16000;
    private static final String TAG = "OpusDecode";

    private OpusUtils opusUtils;
    /**
     * Handle returned by createDecoder and passed back on every decode and destroyDecoder call.
     */
    private long opusId;
    private final int channel;

    /**
     * Lint limits channel arguments to 1 or 2; the annotation is dropped at compile time.
     */
    @IntDef({CHANNEL_SINGLE, CHANNEL_STEREO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }

    public static final int CHANNEL_SINGLE = 1;
    public static final int CHANNEL_STEREO = 2;

    public static OpusDecode newDecode(){
        return new OpusDecode(DEFAULT_AUDIO_SAMPLE_RATE, CHANNEL_SINGLE);
    }

    public static OpusDecode newDecode(@OpusDecode.Channel int channel){
        return new OpusDecode(DEFAULT_AUDIO_SAMPLE_RATE, channel);
    }

    public static OpusDecode newDecode(int audioSampleRate, @OpusDecode.Channel int channel){
        return new OpusDecode(audioSampleRate, channel);
    }

    private OpusDecode(int frequency, int channel) {
        opusUtils = OpusUtils.getInstance();
        this.channel = channel;
        opusId = opusUtils.createDecoder(frequency, channel);
    }

    /**
     * The output buffer is 8 times the packet size, so a 60-byte packet gets room for 480 samples.
     * The result is trimmed to the decoded length: the samples of every channel, interleaved.
     */
    public short[] decode(byte[] opus) {
        //输出缓冲区大小为压缩数据长度的8倍
        short[] shorts = new short[opus.length * 8];
        //返回值需要重新指定长度,不然数组中会有一些空数据
        int length = opusUtils.decode(opusId, opus, shorts) * channel;
        // A zero or negative count gives an empty array instead of a copy.
        if (length > 0) {
            short[] result = new short[length];
            System.arraycopy(shorts, 0, result, 0, length);
            return result;
        }
        return new short[0];
    }

    public void destroy() {
        if (opusUtils != null && opusId >= 0) {
            opusUtils.destroyDecoder(opusId);
        }
        // Clearing the reference makes a second destroy call do nothing.
        opusUtils = null;
    }
}
