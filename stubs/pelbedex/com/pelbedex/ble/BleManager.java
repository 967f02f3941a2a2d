// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble;

import android.content.Context;

/** Holds the application context for the SDK's parts. */
public final class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private volatile Context context;

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
