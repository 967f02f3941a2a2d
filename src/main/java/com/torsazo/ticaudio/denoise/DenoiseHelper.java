/*
 * Lazily created singleton around the native denoiser. init starts it once, process passes frames
 * through it only while it is started, and cleanup stops it so init can start it again.
 */
package com.torsazo.ticaudio.denoise;

public class DenoiseHelper {
    private static volatile DenoiseHelper denoiseHelper = null;
    private volatile boolean hasInit = false;

    private DenoiseHelper() {
    }

    public static DenoiseHelper getInstance() {
        if (denoiseHelper == null) {
            synchronized (DenoiseHelper.class) {
                if (denoiseHelper == null) {
                    denoiseHelper = new DenoiseHelper();
                }
            }
        }
        return denoiseHelper;
    }

    public void init() {
        if (!hasInit) {
            hasInit = true;
            TorsazoDenoiseJNI.Init();
        }
    }

    /**
     * Returns false and leaves outData untouched when init has not run, or when cleanup has run
     * since.
     */
    public boolean process(short[] pcmData, float agcGain, short[] outData) {
        if (hasInit) {
            TorsazoDenoiseJNI.Process(pcmData, agcGain, outData);
            return true;
        }
        return false;
    }

    public void cleanup() {
        if (hasInit) {
            TorsazoDenoiseJNI.Cleanup();
            hasInit = false;
        }
    }
}
