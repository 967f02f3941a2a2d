// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.log;

public final class LogUtils {
    private static volatile boolean logEnable;
    private static volatile boolean printEnable;

    private LogUtils() {
    }

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void setPrintEnable(boolean enable) {
        printEnable = enable;
    }
}
