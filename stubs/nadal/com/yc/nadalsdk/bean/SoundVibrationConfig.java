// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class SoundVibrationConfig {
    private int mediaAudioEnable;
    private int callAudioEnable;
    private int mediaVibrationEnable;
    private int callVibrationEnable;

    public SoundVibrationConfig() {
    }

    public int getMediaAudioEnable() {
        return mediaAudioEnable;
    }

    public void setMediaAudioEnable(int mediaAudioEnable) {
        this.mediaAudioEnable = mediaAudioEnable;
    }

    public int getCallAudioEnable() {
        return callAudioEnable;
    }

    public void setCallAudioEnable(int callAudioEnable) {
        this.callAudioEnable = callAudioEnable;
    }

    public int getMediaVibrationEnable() {
        return mediaVibrationEnable;
    }

    public void setMediaVibrationEnable(int mediaVibrationEnable) {
        this.mediaVibrationEnable = mediaVibrationEnable;
    }

    public int getCallVibrationEnable() {
        return callVibrationEnable;
    }

    public void setCallVibrationEnable(int callVibrationEnable) {
        this.callVibrationEnable = callVibrationEnable;
    }
}
