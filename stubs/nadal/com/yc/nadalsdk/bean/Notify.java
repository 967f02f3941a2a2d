// Stand-in for the watch vendor SDK (com.yc.nadalsdk), which no registry serves: only the members
// the project calls, answering from the stand-in watch (standin.watch.StandInWatch).
package com.yc.nadalsdk.bean;

/** A push from the watch: a NotifyType code and its data. */
public class Notify {
    private final int type;
    private final Object data;

    public Notify(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
