// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class ScreenInfoConfig {
    private int brightness;
    private int autoBrightnessEnable;
    private int touchScreenEnable;
    private int coverOffScreenEnable;

    public ScreenInfoConfig() {
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getAutoBrightnessEnable() {
        return autoBrightnessEnable;
    }

    public void setAutoBrightnessEnable(int autoBrightnessEnable) {
        this.autoBrightnessEnable = autoBrightnessEnable;
    }

    public int getTouchScreenEnable() {
        return touchScreenEnable;
    }

    public void setTouchScreenEnable(int touchScreenEnable) {
        this.touchScreenEnable = touchScreenEnable;
    }

    public int getCoverOffScreenEnable() {
        return coverOffScreenEnable;
    }

    public void setCoverOffScreenEnable(int coverOffScreenEnable) {
        this.coverOffScreenEnable = coverOffScreenEnable;
    }
}
