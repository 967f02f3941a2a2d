// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.utils;

/** The SDK's log, on android.util.Log. */
public final class BleLog {
    private static final String TAG = "PelbeDex";

    private BleLog() {
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void pi(String msg) {
        android.util.Log.v(TAG, msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }
}
