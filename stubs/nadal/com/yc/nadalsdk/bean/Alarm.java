// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: a plain data bean,
// with only the members the project uses.
package com.yc.nadalsdk.bean;

public class Alarm {
    private int index;
    private int hour;
    private int minute;
    private int cycle;
    private boolean enable;

    public Alarm() {
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
