// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.bean;

/** The watch-face limits of a watch. */
public class WatchFaceParamsInfo {
    public int width = 466;
    public int height = 466;
    public int screenType = 1;
    public int maxFileSize = 2 * 1024 * 1024;
    public int watchFaceCount = 3;
    public int maxCountOnline = 5;
    public int maxCountOffline = 3;
    public int screenCorner = 0;
    public String maxWatchFaceVersion = "2.0";
    public String earlyWatchFaceVersion = "1.0";
    public boolean isSupportSort = true;
    public int supportFileType = 1;
    public int watchFaceExtinguishCount = 1;
}
