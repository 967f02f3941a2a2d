/*
 * Lazily created singleton around the native voice-activity detector. init sets it up or resets
 * it, process reports whether the native call returns 1 for a frame, and cleanup releases it.
 */
package com.torsazo.ticaudio.denoise;

public class VadHelper {
    private static volatile VadHelper VadHelper = null;
    private volatile boolean hasInit = false;

    private VadHelper() {
    }

    public static VadHelper getInstance() {
        if (VadHelper == null) {
            synchronized (VadHelper.class) {
                if (VadHelper == null) {
                    VadHelper = new VadHelper();
                }
            }
        }
        return VadHelper;
    }

    /**
     * @param samplingRate   波形数据采样率
     * @param frameLen       检测的单位帧长，毫秒单位
     * @param energyThreshol 能量门限
     * @param noiseFloor     噪音地板值
     */
    public synchronized void init(int samplingRate, int frameLen, float energyThreshol, float noiseFloor) {
        // An earlier setup is released first, so init can be called again with new settings.
        if (hasInit) {
            TorsazoVadJNI.Cleanup();
        }
        TorsazoVadJNI.Init(samplingRate, frameLen, energyThreshol, noiseFloor);
        hasInit = true;
    }

    /**
     * Before init, or after cleanup, every frame is reported as false.
     */
    public boolean process(short[] pcmData) {
        if (hasInit) {
            return TorsazoVadJNI.Process(pcmData) == 1;
        } else {
            return false;
        }
    }


    public void cleanup() {
        if (hasInit) {
            TorsazoVadJNI.Cleanup();
            hasInit = false;
        }

    }
}
