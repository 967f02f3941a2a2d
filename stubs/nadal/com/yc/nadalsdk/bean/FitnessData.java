// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.bean;

import java.util.List;

/** Fitness history: the heart-rate records of a time range. */
public class FitnessData {
    private final List<HeartRateRecord> heartRateData;

    public FitnessData(List<HeartRateRecord> heartRateData) {
        this.heartRateData = heartRateData;
    }

    public List<HeartRateRecord> getHeartRateData() {
        return heartRateData;
    }
}
