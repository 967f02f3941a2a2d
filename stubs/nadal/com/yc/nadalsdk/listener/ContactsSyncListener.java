// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.listener;

public interface ContactsSyncListener {
    void onContactsSyncState(int state);

    void onContactsSyncProgress(int progress);
}
