/*
 * Sends glasses-management commands to a paired device and turns the replies into Response
 * objects. Each request method first clears the shared result fields. It then builds a command
 * that starts with the two typeCode bytes and a two-byte command id, passes it to
 * utetry_2.utedo().utedo, and blocks in CountDownLatchUtil.myWait on its own lock list. onResponse
 * takes the device bytes and dispatches on the id at bytes 2 and 3. It stores the parsed result in
 * the shared fields, sets resultCode to 100000 and signals the matching lock, after which the
 * waiting method removes the latch and wraps resultCode with that result. Info and file-list
 * replies arrive in several packets, which onResponse joins until an end tag and then parses.
 */
package syvora;

import android.text.TextUtils;

import com.yc.nadalsdk.bean.DevicePacketDataInfo;
import com.yc.nadalsdk.bean.Notify;
import com.yc.nadalsdk.bean.Response;
import com.yc.nadalsdk.bean.smart.DeleteGlassesFilesByName;
import com.yc.nadalsdk.bean.smart.DeleteGlassesFilesByType;
import com.yc.nadalsdk.bean.smart.DeviceResetConfig;
import com.yc.nadalsdk.bean.smart.GlassesFileInfo;
import com.yc.nadalsdk.bean.smart.GlassesInfo;
import com.yc.nadalsdk.bean.smart.GlassesStoreInfo;
import com.yc.nadalsdk.listener.UteListenerManager;
import com.yc.nadalsdk.log.LogUtils;
import com.yc.nadalsdk.utils.open.ByteDataUtil;
import com.yc.nadalsdk.utils.open.CountDownLatchUtil;
import com.yc.nadalsdk.utils.open.GBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brinotec.utedo_2;
import utenew.utetry_2;

/**
 * 智能管家对外方法处理类
 *<p>
 * 发送指令可调用 {@link #getInstance()}  .
 *<p>
 */
public class GlassesController {

    /**
     * Written once under the class lock in getInstance; volatile makes the fully constructed
     * controller visible to threads that read it without locking.
     */
    public static volatile GlassesController instance;

    public static GlassesController getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating a controller.
        if (instance == null) {
            synchronized (GlassesController.class) {
                if (instance == null) {
                    instance = new GlassesController();
                }
            }
        }
        return instance;
    }


    /**
     * Result of the latest getGlassesInfo call: replaced by an empty object before each request
     * and by the parsed reply when the end packet arrives.
     */
    public GlassesInfo glassesInfo;
    /**
     * Collects the payloads of a multi-packet 0xAAAA reply; emptied before each getGlassesInfo
     * request and parsed only once the end tag is seen.
     */
    public byte[] glassesInfoBytes = new byte[]{};
    /**
     * Result of the latest getFileList call; set to an empty list before sending and replaced by
     * parseFileList output on the end packet.
     */
    public List<GlassesFileInfo> fileList;
    /**
     * Collects the payloads of a multi-packet 0xAA05 reply, in arrival order, until the 0xFDFD end
     * tag.
     */
    public byte[] glassesFileBytes = new byte[]{};
    /**
     * Every command begins with this value split into the bytes 0x11 and 0xA4; setOption4 writes
     * the same prefix as the hex text 11A4.
     */
    public final int typeCode =0x11A4;
    // 408: timeout, 100000: request succeeded
    public int resultCode = 408;

    /**
     * Maps each entry returned by utedo_2.utedo().utedo onto a GlassesInfo by its flag. 0xAA01 to
     * 0xAA03 take the entry's integer value, and 0xAA04 passes its raw bytes to parseStoreInfo.
     * Unknown flags are skipped, so fields missing from the reply keep their defaults.
     */
    public final GlassesInfo parseInfo(int len, int ty, int v, byte[] cb) {
        List<DevicePacketDataInfo> infoList = utedo_2.utedo().utedo(len, ty, v, cb);
        GlassesInfo glassesInfo = new GlassesInfo();
        for (int i = 0; i < infoList.size(); i++) {
            int flag = infoList.get(i).getFlag();
            int length = infoList.get(i).getLength();
            byte[] bytes = infoList.get(i).getPacketData();
            int value = infoList.get(i).getPacketValue();

            switch (flag) {
                case 0xAA01:
                    glassesInfo.setState(value);
                    break;
                case 0xAA02:
                    glassesInfo.setDirection(value);
                    break;
                case 0xAA03:
                    glassesInfo.setDuration(value);
                    break;
                case 0xAA04:
                    // The nested block is decoded with the argument set (1, 1, 1), not the (0, 2,
                    // 1) that onResponse uses for the outer reply.
                    glassesInfo.setGlassesStoreInfo(parseStoreInfo(1, 1, 1, bytes));
                    break;
                default:
                    break;
            }
        }
        return glassesInfo;
    }

    /**
     * Reads a reply laid out as two prefix bytes, two id bytes, a size byte at index 4 and a
     * big-endian value from index 5. For example, 11 A4 AB 01 01 01 gives size 1 and value 1.
     * Null, too-short or size-0 input yields 0, the same result as a real value of 0.
     */
    public final int parseValue(byte[] cb) {
        int value = 0;
        if (cb == null || cb.length < 5) {
            return 0;
        }
        int typeSize = (int) (cb[4] & 0xff);
        // The default branch reads only four bytes, so sizes above 4 need just four value bytes
        // present; the min keeps a size of 8 from demanding bytes that are never read.
        if (cb.length < 5 + Math.min(typeSize, 4)) {
            return 0;
        }
        byte[] bytes;
        switch (typeSize) {
            case 0:
                value = 0;
                break;
            case 1:
                bytes = new byte[1];
                System.arraycopy(cb, 5, bytes, 0, bytes.length);
                value = (int) (bytes[0] & 0xff);
                break;
            case 2:
                bytes = new byte[2];
                System.arraycopy(cb, 5, bytes, 0, bytes.length);
                // Masking each byte with 0xff before shifting stops a negative byte from
                // sign-extending into the upper bits; the bytes 0x01 0x2C give 300.
                value = (int) ((bytes[0] & 0xff) << 8) | ((bytes[1] & 0xff));
                break;
            case 3:
                bytes = new byte[3];
                System.arraycopy(cb, 5, bytes, 0, bytes.length);
                value = (int) ((bytes[0] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff);
                break;
            // Any size of 4 or more lands here. Bytes after the fourth are ignored, and a first
            // byte of 0x80 or more makes the int negative.
            default:
                bytes = new byte[4];
                System.arraycopy(cb, 5, bytes, 0, bytes.length);
                value = (int) ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
                break;
        }
        return value;
    }

    /**
     * Flags 1 to 6 copy the entry's integer value into the picture, audio and video counters.
     * Flags 7 and 8 instead build a long from the entry's raw bytes, because the space figures are
     * stored as long. Other flags are ignored.
     */
    public final GlassesStoreInfo parseStoreInfo(int len, int ty, int v, byte[] cb) {
        List<DevicePacketDataInfo> infoList = utedo_2.utedo().utedo(len, ty, v, cb);
        GlassesStoreInfo glassesStoreInfo = new GlassesStoreInfo();
        for (int i = 0; i < infoList.size(); i++) {
            int flag = infoList.get(i).getFlag();
            int length = infoList.get(i).getLength();
            byte[] bytes = infoList.get(i).getPacketData();
            int value = infoList.get(i).getPacketValue();
            long longValue = 0L;
            switch (flag) {
                case 1:
                    glassesStoreInfo.setTotalPictures(value);
                    break;
                case 2:
                    glassesStoreInfo.setNewTakenPictures(value);
                    break;
                case 3:
                    glassesStoreInfo.setTotalRecordAudio(value);
                    break;
                case 4:
                    glassesStoreInfo.setNewRecordAudio(value);
                    break;
                case 5:
                    glassesStoreInfo.setTotalRecordVideo(value);
                    break;
                case 6:
                    glassesStoreInfo.setNewRecordVideo(value);
                    break;
                case 7:
                    // Big-endian accumulation: the bytes 00 01 00 00 give 65536, and with more
                    // than eight bytes only the last eight remain in the long.
                    for (byte cc : bytes) {
                        longValue = (longValue << 8) | (cc & 0xffL);
                    }
                    glassesStoreInfo.setMaxSpace(longValue);
                    break;
                case 8:
                    for (byte cc : bytes) {
                        longValue = (longValue << 8) | (cc & 0xffL);
                    }
                    glassesStoreInfo.setFreeSpace(longValue);
                    break;
                default:
                    break;
            }
        }
        return glassesStoreInfo;
    }

    /**
     * 接收处理方法
     *
     * @param cb 设备返回数据
     */
    public void onResponse(byte[] cb) {
        if (cb == null || cb.length < 4) {
            return;
        }
        // The id sits in bytes 2 and 3; & 0xff00 strips the sign extension of the shifted byte, so
        // (byte) 0xAB followed by 0x01 gives 0xAB01.
        int headNum = (cb[2] << 8 & 0xff00) | (cb[3] & 0xff);
        switch (headNum) {
            case 0xAA05:
                if (cb.length < 6) {
                    break;
                }
                // File-list packets carry a two-byte tag at index 4 and a payload from index 6.
                // Tag 0 starts a new buffer, 0xFDFD marks the end, and any other tag appends its
                // payload.
                int glassesFileTag = (cb[4] << 8 & 0xff00) | (cb[5] & 0xff);
                byte[] glassesFileTemp = Arrays.copyOfRange(cb, 6, (cb.length));
                if (glassesFileTag == 0) {
                    glassesFileBytes = glassesFileTemp;
                } else if (glassesFileTag == 0xFDFD) {
                    LogUtils.i("mGlassesFileData =" + GBUtils.getInstance().bytes2HexString(glassesFileBytes));
                    fileList = parseFileList(glassesFileBytes);
                    resultCode = 100000;
                    CountDownLatchUtil.getInstance().mySignal(lockFileList);
                } else {
                    glassesFileBytes = ByteDataUtil.getInstance().copyTwoArrays(glassesFileBytes, glassesFileTemp);
                }
                break;
            case 0xAAAA:
                if (cb.length < 5) {
                    break;
                }
                // Info packets use a one-byte tag at index 4 and a payload from index 5, with the
                // same scheme: 0x00 starts, 0xFD ends, and anything else appends.
                int glassesInfoTag = cb[4] & 0xff;
                byte[] copyOf = Arrays.copyOfRange(cb, 5, cb.length);
                if (glassesInfoTag == 0x00) {
                    glassesInfoBytes = copyOf;
                } else if (glassesInfoTag == 0xFD) {
                    byte responseCode = cb.length > 5 ? cb[5] : 0;
                    LogUtils.i("mGlassesInfoData =" + GBUtils.getInstance().bytes2HexString(glassesInfoBytes));
                    glassesInfo = parseInfo(0, 2, 1, glassesInfoBytes);
                    resultCode = 100000;
                    CountDownLatchUtil.getInstance().mySignal(lockInfo);
                } else {
                    glassesInfoBytes = ByteDataUtil.getInstance().copyTwoArrays(glassesInfoBytes, copyOf);
                }
                break;
            // These replies count as success only when the value equals 1; any other value,
            // including the 0 that parseValue returns for short packets, leaves success false.
            case 0xAB01:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetOne);
                break;
            case 0xAB02:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetTwo);
                break;
            case 0xAB03:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetThree);
                break;
            case 0xAB04:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetFour);
                break;
            case 0xAB05:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockConfig);
                break;
            case 0xAB06:
                // Delete replies keep the raw value instead of a yes/no, so deleteFilesByName
                // returns the number as the device sent it.
                deleteResult = parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockDelete);
                break;
            case 0xAB07:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetSeven);
                break;
            case 0xAB08:
                success = 1 == parseValue(cb);
                resultCode = 100000;
                CountDownLatchUtil.getInstance().mySignal(lockSetEight);
                break;
            // Device-initiated notice with no waiting request: its value goes to listeners as
            // Notify code 901, and resultCode and the locks are left untouched.
            case 0xAC01:
                int value = parseValue(cb);
                UteListenerManager.getInstance().onNotify(new Notify(901, value));
                break;
            default:
                break;
        }
    }

    /**
     * The lock lists are never filled or read in this class. Each is only an identity token that
     * pairs one request's myWait with the mySignal in onResponse, so each request type has its own
     * list.
     */
    public final List lockInfo = new ArrayList();

    /**
     * 获取智能管家所需信息
     *
     * @return 接口回调{@link Response#data} 数据对象 {@link GlassesInfo}
     */
    public Response<GlassesInfo> getGlassesInfo() {
        // Resetting these before sending keeps data from an earlier call from being returned: if
        // myWait comes back without an end packet, the response carries 408 and an empty
        // GlassesInfo.
        glassesInfo = new GlassesInfo();
        resultCode = 408;
        glassesInfoBytes = new byte[]{};
        // This command is only the prefix and id 0xAAAA, with no length byte or payload.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAA, (byte) 0xAA,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockInfo);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockInfo);
        return new Response<>(resultCode, glassesInfo);
    }

    public final List lockFileList = new ArrayList();

    /**
     * 获取智能管家文件列表
     *
     * @param type 文件类型
     * @return 接口回调{@link Response#data} 数据对象 {@link GlassesFileInfo}
     */
    public Response<List<GlassesFileInfo>> getFileList(int type) {
        fileList = new ArrayList<>();
        resultCode = 408;
        glassesFileBytes = new byte[]{};
        // Layout: prefix, id 0xAA05, length 1, then the file type as one byte; the cast keeps only
        // the low eight bits of type.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAA, (byte) 0x05, (byte) 0x01,
                (byte) type,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockFileList);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockFileList);
        return new Response<>(resultCode, fileList);
    }

    /**
     * Splits the collected bytes into records made of a type byte, a length byte and ASCII name
     * bytes. For 01 03 followed by three name bytes, one entry of type 1 is added and i moves
     * forward by 5. The loop needs two header bytes to start and stops at any record whose name
     * would run past the end, so a truncated tail is dropped.
     */
    public final List<GlassesFileInfo> parseFileList(byte[] cb) {
        List<GlassesFileInfo> fileList = new ArrayList<>();
        if (cb == null || cb.length == 0) {
            return fileList;
        }
        int i = 0;
        while (i + 1 < cb.length) {
            int type = (int) (cb[0 + i] & 0xff);
            int len = (int) (cb[1 + i] & 0xff);
            if (i + 2 + len > cb.length) {
                break;
            }
            byte[] name = new byte[len];
            System.arraycopy(cb, i + 2, name, 0, name.length);
            String nameStr = GBUtils.getInstance().asciiByteToString(name);
            GlassesFileInfo info = new GlassesFileInfo(type, nameStr);
            fileList.add(info);
            i += 2 + len;
        }
        return fileList;
    }

    public final List lockConfig = new ArrayList();

    /**
     * 重置
     *
     * @param deviceResetConfig
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> resetDevice(DeviceResetConfig deviceResetConfig) {
        success = false;
        resultCode = 408;
        int config = deviceResetConfig.getConfig();
        // The config value becomes the single payload byte after id 0xAB05 and length 1; only its
        // low eight bits are sent.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x05, (byte) 0x01,
                (byte) config,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockConfig);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockConfig);
        return new Response<>(resultCode, success);
    }

    public final List lockSetOne = new ArrayList();
    /**
     * Shared by every boolean request. onResponse overwrites it for whichever of these replies
     * arrives, and each setter clears it to false before sending.
     */
    public boolean success;

    /**
     * 开启智能管家
     *
     * @param type 开关:1：打开，0：关闭
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption1(int type) {
        success = false;
        resultCode = 408;
        // Prefix, id 0xAB01, length 1 and the switch value as one byte; the reply 0xAB01 signals
        // lockSetOne.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x01, (byte) 0x01,
                (byte) type,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetOne);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetOne);
        return new Response<>(resultCode, success);
    }

    public final List lockSetTwo = new ArrayList();

    /**
     * 智能管家录音
     *
     * @param type 开关:1：开始录音，0：停止录音
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption2(int type) {
        success = false;
        resultCode = 408;
        // Same layout as setOption1 but with id 0xAB02, answered by the 0xAB02 reply on
        // lockSetTwo.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x02, (byte) 0x01,
                (byte) type,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetTwo);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetTwo);
        return new Response<>(resultCode, success);
    }

    public final List lockSetThree = new ArrayList();

    /**
     * 开始录像
     *
     * @param duration 录像时长
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption3(int duration) {
        success = false;
        resultCode = 408;
        // The duration is sent as four big-endian bytes after length byte 4, so 60 becomes 00 00
        // 00 3C.
        byte[] data = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x03, (byte) 0x04,
                (byte) (0xFF & (duration >> 24)),(byte)(0xFF & (duration >>16)),
                (byte)(0xFF &(duration >> 8)),(byte)(0xFF & (duration)),
        };

        utetry_2.utedo().utedo(data, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetThree);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetThree);
        return new Response<>(resultCode, success);
    }

    public final List lockSetFour = new ArrayList();

    /**
     * 清除用户新数据参数
     *
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption4(DeleteGlassesFilesByType deleteInfo) {
        success = false;
        resultCode = 408;
        StringBuilder body =new StringBuilder();
        // Each count is written as two hex digits after its two-byte field header, so every field
        // is three bytes. Counts above 255 are capped at FF to fit the one-byte field.
        body.append("0101").append(String.format("%02X",Math.min(deleteInfo.getTotalPictures(), 0xFF)));//清除拍照新数据数量，0：清除全部，非0：清除指定数量
        body.append("0301").append(String.format("%02X",Math.min(deleteInfo.getTotalRecordAudio(), 0xFF)));//清除录音新数据数量，0：清除全部，非0：清除指定数量
        body.append("0501").append(String.format("%02X",Math.min(deleteInfo.getTotalRecordVideo(), 0xFF)));//清除录像新数据数量，0：清除全部，非0：清除指定数量
        StringBuilder resultStr =new StringBuilder();
        // The length byte is the body's hex length halved, which is 9 for the three fields. For
        // example, counts 3, 0 and 300 produce 11A4AB04 09 010103 030100 0501FF before conversion
        // to bytes.
        resultStr.append("11A4AB04").append(String.format("%02X",body.length()/2)).append(body);
        byte[] data = GBUtils.getInstance().hexStringToBytes(resultStr.toString());
        utetry_2.utedo().utedo(data, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetFour);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetFour);
        return new Response<>(resultCode, success);
    }

    /**
     * 删除指定文件
     *
     * @param filesByName 命令中文件名的文件 {@link GlassesFileInfo#name}
     * @return 接口回调{@link Response#data} 数据对象 {@link Integer}
     */
    public Response<Integer> deleteFilesByName(DeleteGlassesFilesByName filesByName) {
        deleteResult = 0;
        resultCode = 408;
        String fileName = filesByName.getFilesName();
        // The result of stringToASCII is treated as hex text at two digits per byte and capped at
        // 468 digits, which is 234 bytes, so the byte count still fits the two-digit length field.
        if (!TextUtils.isEmpty(fileName)) {
            fileName = GBUtils.getInstance().stringToASCII(fileName);
            if (fileName.length() > 468) {
                fileName = fileName.substring(0, 468);
            }
        } else {
            fileName = "";
        }
        // With two digits per character, a five-character name gives 10 digits and the length byte
        // 05; an empty or null name sends only 00.
        String str = String.format("%02X", fileName.length() / 2) + fileName;
        byte[] argStrByte = GBUtils.getInstance().hexStringToBytes(str);
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x06,
        };
        // Unlike the setters, no separate length byte follows the id; the name-length byte built
        // in str takes its place.
        byte[] data = ByteDataUtil.getInstance().copyTwoArrays(cmd, argStrByte);
        utetry_2.utedo().utedo(data, 2);
        CountDownLatchUtil.getInstance().myWait(lockDelete);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockDelete);
        return new Response<>(resultCode, deleteResult);
    }

    /**
     * Set to 0 before each delete request and to the raw reply value by onResponse.
     */
    public int deleteResult = 0;

    public final List lockDelete = new ArrayList();

    public final List lockSetSeven = new ArrayList();

    /**
     * 开启隐私模式
     *
     * @param type 开关:1：打开，0：关闭
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption7(int type) {
        success = false;
        resultCode = 408;
        // Prefix, id 0xAB07, length 1 and the switch value; the reply 0xAB07 sets success and
        // signals lockSetSeven.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x07, (byte) 0x01,
                (byte) type,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetSeven);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetSeven);
        return new Response<>(resultCode, success);
    }

    public final List lockSetEight = new ArrayList();

    /**
     * 停止录像
     *
     * @return 接口回调{@link Response#data} 数据对象 {@link Boolean}
     */
    public Response<Boolean> setOption8() {
        success = false;
        resultCode = 408;
        // The payload is fixed at the single byte 0x01, so this command takes no argument; the
        // reply 0xAB08 signals lockSetEight.
        byte[] cmd = new byte[]{
                (byte) (typeCode >> 8),
                (byte) (typeCode & 0xFF),
                (byte) 0xAB, (byte) 0x08, (byte) 0x01, (byte) 0x01,
        };
        utetry_2.utedo().utedo(cmd, 2);
        CountDownLatchUtil.getInstance().myWait(lockSetEight);
        CountDownLatchUtil.getInstance().removeCountDownLatch(lockSetEight);
        return new Response<>(resultCode, success);
    }

}
