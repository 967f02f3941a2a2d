// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.listener;

import com.yc.nadalsdk.bean.Notify;

public interface DeviceNotifyListener {
    void onNotify(String address, Notify notify);
}
