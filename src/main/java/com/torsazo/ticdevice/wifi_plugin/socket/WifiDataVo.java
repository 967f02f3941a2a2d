/*
 * One frame of the watch Wi-Fi protocol. init parses a received byte frame into version, command,
 * JSON text and binary payload, and toWriteData builds an outgoing frame from the same fields. All
 * multi-byte fields are little-endian. clear drops both payloads but keeps version and command, so
 * the object can be reused.
 */
package com.torsazo.ticdevice.wifi_plugin.socket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WifiDataVo {

    private int version = 1;
    private int cmder;
    private String jsonStr;
    private byte[] binData;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCmder() {
        return cmder;
    }

    public void setCmder(int cmder) {
        this.cmder = cmder;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public byte[] getBinData() {
        return binData;
    }

    public void setBinData(byte[] binData) {
        this.binData = binData;
    }

    public WifiDataVo() {
    }

    public WifiDataVo(int cmder) {
        this.cmder = cmder;
    }

    public WifiDataVo(int cmder, String jsonStr) {
        this.cmder = cmder;
        this.jsonStr = jsonStr;
    }

    /**
     * byte 转 vo
     */
    public void init(byte[] bys) {
        // Header layout: bytes 0-2 total length, 3 version, 4-5 command, 6-7 JSON length; shorter
        // input leaves every field unchanged.
        if (bys == null || bys.length < 8) {
            return;
        }
        //帧总长度
        int totalLength = 0;
        // E.g. bytes 0x10, 0x00, 0x00 give a total of 16.
        totalLength += (bys[2] & 0XFF) << 16;
        totalLength += (bys[1] & 0XFF) << 8;
        totalLength += (bys[0] & 0XFF);

        //其他
        this.version = bys[3];
        this.cmder = (bys[5] & 0XFF) << 8;
        this.cmder += (bys[4] & 0XFF);


        //json字符串长度
        int jsonLength = (bys[7] & 0XFF) << 8;
        jsonLength += (bys[6] & 0XFF);
        // A JSON length past the buffer end stops parsing after version and command are set.
        if (jsonLength > bys.length - 8) {
            return;
        }
        if (jsonLength > 0) {
            byte[] json = new byte[jsonLength];
            System.arraycopy(bys, 8, json, 0, json.length);
            // Decoded with the platform default charset, matching getBytes in toWriteData.
            this.jsonStr = new String(json);
        }

        //二进制数据 长度
        int v = totalLength - 8 - jsonLength;
        if (v > 0 && v <= bys.length - 8 - jsonLength) {
            byte[] point = new byte[v];
            System.arraycopy(bys, 8 + jsonLength, point, 0, point.length);
            this.binData = point;
        }
    }

    /**
     * 生成write需要写入给手环的
     */
    public byte[] toWriteData() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The version byte is always 1, whatever the version field holds.
        baos.write(1);
        baos.write(cmder & 0XFF);
        baos.write((cmder >>> 8) & 0XFF);

        // With null or blank JSON no length field is written, so binary data follows the command
        // directly.
        if (jsonStr != null && !jsonStr.trim().isEmpty()) {
            byte[] jsonLenBys = jsonStr.getBytes();
            // Only the low 16 bits of the JSON length are sent.
            baos.write(jsonLenBys.length & 0XFF);
            baos.write((jsonLenBys.length >>> 8) & 0XFF);
            try {
                baos.write(jsonLenBys);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (binData != null && binData.length > 0) {
            try {
                baos.write(binData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] bodyBys = baos.toByteArray();
        // The length includes its own 3 bytes, e.g. a bare command gives 3 + 3 = 6.
        int totalLength = bodyBys.length + 3;
        byte[] header = new byte[3];

        header[0] = (byte) (totalLength & 0XFF);
        header[1] = (byte) ((totalLength >>> 8) & 0XFF);
        header[2] = (byte) ((totalLength >>> 16) & 0XFF);

        byte[] sendBys = new byte[totalLength];
        System.arraycopy(header, 0, sendBys, 0, header.length);
        System.arraycopy(bodyBys, 0, sendBys, 3, bodyBys.length);
        return sendBys;
    }

    public void clear() {
        this.binData = null;
        this.jsonStr = null;
    }
}
