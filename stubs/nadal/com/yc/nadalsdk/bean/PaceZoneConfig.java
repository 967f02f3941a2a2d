// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class PaceZoneConfig {
    private int easyRunPace;
    private int marathonPace;
    private int lacticAcidPace;
    private int anaerobicEndurancePace;
    private int highIntensityPace;
    private int upperHighIntensityPace;

    public PaceZoneConfig() {
    }

    public int getEasyRunPace() {
        return easyRunPace;
    }

    public void setEasyRunPace(int easyRunPace) {
        this.easyRunPace = easyRunPace;
    }

    public int getMarathonPace() {
        return marathonPace;
    }

    public void setMarathonPace(int marathonPace) {
        this.marathonPace = marathonPace;
    }

    public int getLacticAcidPace() {
        return lacticAcidPace;
    }

    public void setLacticAcidPace(int lacticAcidPace) {
        this.lacticAcidPace = lacticAcidPace;
    }

    public int getAnaerobicEndurancePace() {
        return anaerobicEndurancePace;
    }

    public void setAnaerobicEndurancePace(int anaerobicEndurancePace) {
        this.anaerobicEndurancePace = anaerobicEndurancePace;
    }

    public int getHighIntensityPace() {
        return highIntensityPace;
    }

    public void setHighIntensityPace(int highIntensityPace) {
        this.highIntensityPace = highIntensityPace;
    }

    public int getUpperHighIntensityPace() {
        return upperHighIntensityPace;
    }

    public void setUpperHighIntensityPace(int upperHighIntensityPace) {
        this.upperHighIntensityPace = upperHighIntensityPace;
    }
}
