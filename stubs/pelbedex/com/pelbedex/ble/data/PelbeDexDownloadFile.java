// Stand-in for the pods vendor SDK (com.pelbedex), which no registry serves: only the members the
// project and the given FilesReceiver / WifiConnector call.
package com.pelbedex.ble.data;

/** A file to download, from a byte offset. */
public class PelbeDexDownloadFile {
    private int sn;
    private int offset;

    public PelbeDexDownloadFile(int sn, int offset) {
        this.sn = sn;
        this.offset = offset;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
