/*
 * Native entry points of the denoise library, which is loaded when the class is first initialized.
 */
package com.torsazo.ticaudio.denoise;

public class TorsazoDenoiseJNI {
    static {
        System.loadLibrary("denoise");
    }
    public static native void Init();

    public static native void Process(short[] pcmData, float agcGain, short[] outData);

    public static native void Cleanup();
}
