package com.torsazo.ticaudio.codec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Opus encoders and decoders behind numeric handles (a handle is always >= 0), on the
 * pure-Java Concentus codec.
 */
public class OpusUtils {

    private static final OpusUtils INSTANCE = new OpusUtils();

    /**
     * Encoded packets are written back to back with no framing, so the encoder is constant
     * bitrate: 32 kbps gives the 80-byte 20 ms packets that the Pods / new card readers expect.
     */
    private static final int ENCODER_BITRATE = 32000;

    private final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private final Map<Long, OpusEncoder> encoders = new ConcurrentHashMap<>();
    private final Map<Long, Integer> channelsByHandle = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong();

    public static OpusUtils getInstance() {
        return INSTANCE;
    }

    /** Returns a decoder handle, or -1 when the rate or channel count is not supported. */
    public long createDecoder(int sampleRate, int channels) {
        try {
            long handle = nextHandle.getAndIncrement();
            decoders.put(handle, new OpusDecoder(sampleRate, channels));
            channelsByHandle.put(handle, channels);
            return handle;
        } catch (OpusException e) {
            return -1;
        }
    }

    /**
     * Decodes one packet into pcmOut (interleaved when stereo) and returns the samples per
     * channel, or a negative value on error.
     */
    public int decode(long handle, byte[] packet, short[] pcmOut) {
        OpusDecoder decoder = decoders.get(handle);
        if (decoder == null) {
            return -1;
        }
        try {
            int maxPerChannel = pcmOut.length / channelsByHandle.get(handle);
            return decoder.decode(packet, 0, packet.length, pcmOut, 0, maxPerChannel, false);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public void destroyDecoder(long handle) {
        decoders.remove(handle);
        channelsByHandle.remove(handle);
    }

    /** Returns an encoder handle, or -1 on error; complexity is 0 to 10. */
    public long createEncoder(int sampleRate, int channels, int complexity) {
        try {
            OpusEncoder encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBitrate(ENCODER_BITRATE);
            encoder.setUseVBR(false);
            encoder.setComplexity(complexity);
            long handle = nextHandle.getAndIncrement();
            encoders.put(handle, encoder);
            channelsByHandle.put(handle, channels);
            return handle;
        } catch (OpusException e) {
            return -1;
        }
    }

    /**
     * Encodes one 20 ms frame of pcm from offset into out and returns the bytes written, or a
     * negative value on error.
     */
    public int encode(long handle, short[] pcm, int offset, byte[] out) {
        OpusEncoder encoder = encoders.get(handle);
        if (encoder == null) {
            return -1;
        }
        try {
            int frameSize = encoder.getSampleRate() / 50;
            return encoder.encode(pcm, offset, frameSize, out, 0, out.length);
        } catch (OpusException | RuntimeException e) {
            return -1;
        }
    }

    public void destroyEncoder(long handle) {
        encoders.remove(handle);
        channelsByHandle.remove(handle);
    }
}
