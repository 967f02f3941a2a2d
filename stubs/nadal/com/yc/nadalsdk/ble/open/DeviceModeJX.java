// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.ble.open;

import standin.watch.StandInWatch;

/** The watch's function flags, four groups of bits. */
public final class DeviceModeJX {
    private DeviceModeJX() {
    }

    private static boolean has(int group, int bit) {
        StandInWatch watch = StandInWatch.connected();
        return watch != null && (watch.functionFlags[group] & bit) != 0;
    }

    public static boolean isHasFunction_1(int bit) {
        return has(0, bit);
    }

    public static boolean isHasFunction_2(int bit) {
        return has(1, bit);
    }

    public static boolean isHasFunction_3(int bit) {
        return has(2, bit);
    }

    public static boolean isHasFunction_4(int bit) {
        return has(3, bit);
    }
}
