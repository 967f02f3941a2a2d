/*
 * Native entry points of the vad library, loaded when the class is initialized; VadHelper reads a
 * Process result of 1 as true.
 */
package com.torsazo.ticaudio.denoise;

public class TorsazoVadJNI {

    static {
        System.loadLibrary("vad");
    }

    public static native void Init(int frameLen, int hop, float energyThreshold,
                                          float noiseFloor);
    public static native int Process(short[] pcmData);
    public static native void Cleanup();
}
