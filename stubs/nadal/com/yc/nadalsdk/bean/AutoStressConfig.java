// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class AutoStressConfig {
    private boolean enable;
    private int interval;

    public AutoStressConfig() {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}
