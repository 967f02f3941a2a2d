/*
 * Holds one outgoing payload as a mutable bean: a byte array plus int command head, flag and uuid
 * type. Values come in through one of three constructors or the setters, and nothing here checks
 * or changes them.
 */
package com.yc.nadalsdk.bean;

public class SubPackageInfo {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_OLV = 1;
    public static final int TYPE_SMART_GLASSES = 2;

    private byte[] mAllSendData = null;
    private int cmdHead;
    private int flag;
    /**
     * No constructor assigns this, so it stays 0, the value of TYPE_DEFAULT, until setUuidType is
     * called.
     */
    private int uuidType;

    public SubPackageInfo() {
    }

    public SubPackageInfo(int cmdHead, int flag, byte[] mAllSendData) {
        this.cmdHead = cmdHead;
        this.flag = flag;
        this.mAllSendData = mAllSendData;
    }

    public SubPackageInfo(byte[] mAllSendData) {
        this.mAllSendData = mAllSendData;
    }

    public int getCmdHead() {
        return cmdHead;
    }

    public void setCmdHead(int cmdHead) {
        this.cmdHead = cmdHead;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getUuidType() {
        return uuidType;
    }

    public void setUuidType(int uuidType) {
        this.uuidType = uuidType;
    }

    /**
     * Returns the stored array itself, not a copy. Edits made by a caller change this object's
     * data, and the result is null after the no-argument constructor.
     */
    public byte[] getmAllSendData() {
        return mAllSendData;
    }

    public void setmAllSendData(byte[] mAllSendData) {
        this.mAllSendData = mAllSendData;
    }
}
