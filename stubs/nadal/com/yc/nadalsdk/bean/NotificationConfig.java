// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class NotificationConfig {
    private boolean notificationEnable;
    private boolean incomingEnable;

    public NotificationConfig() {
    }

    public boolean isNotificationEnable() {
        return notificationEnable;
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public boolean isIncomingEnable() {
        return incomingEnable;
    }

    public void setIncomingEnable(boolean incomingEnable) {
        this.incomingEnable = incomingEnable;
    }
}
