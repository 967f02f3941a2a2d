// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class BloodOxygenRemind {
    private boolean enable;
    private int limit;

    public BloodOxygenRemind() {
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
