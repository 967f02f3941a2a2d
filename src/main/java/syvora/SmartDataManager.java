/*
 * Builds command frames for device smart features (offline voice parameters, image sending start
 * and cancel, authorization) and passes each to utenew.utetry_2.utedo().utedo. Each sender then
 * blocks on its own wait list until onPacketReceived signals it. onPacketReceived picks a branch
 * from bytes 2–3 of each incoming frame and stores results in the shared fields before signalling.
 * Image frames pile up in imageData and imageRaw until a final frame carrying a CRC32; a match
 * parses and saves the picture and raises notify 903, a mismatch resends the image request.
 */
package syvora;

import com.yc.nadalsdk.bean.DevicePacketDataInfo;
import com.yc.nadalsdk.bean.Notify;
import com.yc.nadalsdk.bean.Response;
import com.yc.nadalsdk.bean.smart.SmartAuthorizationCode;
import com.yc.nadalsdk.bean.smart.SmartImageDataInfo;
import com.yc.nadalsdk.bean.smart.SmartOfflineVoiceInfo;
import com.yc.nadalsdk.ble.open.UteBleClient;
import com.yc.nadalsdk.listener.UteListenerManager;
import com.yc.nadalsdk.log.LogUtils;
import com.yc.nadalsdk.utils.open.ByteDataUtil;
import com.yc.nadalsdk.utils.open.CountDownLatchUtil;
import com.yc.nadalsdk.utils.open.GBUtils;
import com.yc.nadalsdk.watchface.open.WatchFaceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SmartDataManager {

    public static volatile SmartDataManager instance;

    public final int maxPacketSize = 4518;

    /**
     * Each sender resets this to 408 before sending; unless onPacketReceived sets 100000 before
     * myWait returns, the Response carries 408.
     */
    public int responseCode = 408;

    /**
     * Used only as the key that pairs CountDownLatchUtil.myWait in sendVoiceInfoRequest with
     * mySignal in the 0xAA01 branch.
     */
    public final List voiceWaitList = new ArrayList<>();

    public SmartOfflineVoiceInfo offlineVoiceInfo;


    public final List authWaitList = new ArrayList<>();

    public final List imageWaitList = new ArrayList<>();
    /**
     * Holds image payload bytes with each frame's 6-byte header removed, concatenated in arrival
     * order; parseImageData reads this.
     */
    public byte[] imageData = new byte[0];
    /**
     * Holds the whole received frames, headers included; the final CRC is computed over this, not
     * over imageData.
     */
    public byte[] imageRaw = new byte[0];

    /**
     * Filled from byte 5 of a 0xAB01 reply; reset to 2 per authorization, so 2 is returned if no
     * reply arrives.
     */
    public int authResult =2;

    /**
     * Double-checked locking; the volatile field keeps other threads from seeing a half-built
     * instance.
     */
    public static SmartDataManager getInstance() {
        if (null == instance) {
            synchronized (SmartDataManager.class) {
                if (null == instance) {
                    instance = new SmartDataManager();
                }
            }
        }
        return instance;
    }

    public SmartDataManager() {

    }

    /**
     * 查询离线语音参数
     */
    public Response sendVoiceInfoRequest() {

        // A fresh object is created so a request with no reply returns an empty info rather than
        // the previous result.
        offlineVoiceInfo=new SmartOfflineVoiceInfo();
        responseCode = 408;
        // Bytes 2–3 (0xAA, 0x01) match the 0xAA01 reply branch in onPacketReceived.
        byte[] datas = new byte[]{0x11, (byte) 0xA6, (byte) 0xAA, 0x01};
        utenew.utetry_2.utedo().utedo(datas, 2);
        CountDownLatchUtil.getInstance().myWait(voiceWaitList);
        // The latch keyed by the list is removed after the wait so the next request starts with a
        // new one.
        CountDownLatchUtil.getInstance().removeCountDownLatch(voiceWaitList);
        return new Response(responseCode, offlineVoiceInfo);
    }

    /**
     * 查询图片发送能力
     */
    public Response sendImageRequest() {
        responseCode = 408;
        // The last byte is 0x01 here and 0x02 in sendImageCancel; either is answered by a 0xAB02
        // reply.
        byte[] datas = new byte[]{0x11, (byte) 0xA6, (byte) 0xAB, 0x02, 0x01, 0x01};
        utenew.utetry_2.utedo().utedo(datas, 2);
        CountDownLatchUtil.getInstance().myWait(imageWaitList);
        CountDownLatchUtil.getInstance().removeCountDownLatch(imageWaitList);
        return new Response(responseCode);
    }
    /**
     * Shares imageWaitList with sendImageRequest, so any 0xAB02 reply releases whichever of the
     * two is waiting.
     */
    public Response sendImageCancel() {
        responseCode = 408;
        byte[] datas = new byte[]{0x11, (byte) 0xA6, (byte) 0xAB, 0x02, 0x01, 0x02};
        utenew.utetry_2.utedo().utedo(datas, 2);
        CountDownLatchUtil.getInstance().myWait(imageWaitList);
        CountDownLatchUtil.getInstance().removeCountDownLatch(imageWaitList);
        return new Response(responseCode);
    }


    /*鉴权*/
    public Response sendAuthorization(SmartAuthorizationCode authorizationCode) {
        authResult = 0x02;
        responseCode = 408;
        StringBuilder data = new StringBuilder();
        // asciiData is used as hex text, two characters per byte, so length()/2 is its byte count.
        String asciiData= GBUtils.getInstance().stringToASCII(authorizationCode.getAuthorizationCode());

        LogUtils.i("asciiData = "+asciiData);
        // Payload is type byte, code length byte, code bytes. Example: type 1 with a 3-character
        // code gives "01" "03" plus 6 hex characters, 10 characters in all.
        data.append(String.format("%02X", authorizationCode.getType()));
        data.append(String.format("%02X", asciiData.length()/2));
        data.append(asciiData);


        StringBuilder allData=new StringBuilder();
        allData.append("11").append("A6").append("AB").append("01");
        // payload 长度
        allData.append(String.format("%02X", data.length()/2)).append(data);
        byte[] datas = GBUtils.getInstance().hexStringToBytes(allData.toString());
        utenew.utetry_2.utedo().utedo(datas, 2);
        CountDownLatchUtil.getInstance().myWait(authWaitList);
        CountDownLatchUtil.getInstance().removeCountDownLatch(authWaitList);
        return new Response(responseCode,authResult);
    }

    public void onPacketReceived(byte[] receData) {
        //解析命令类型
        int cmdType = receData[2] << 8 & 0xFF00 | receData[3] & 0xFF;
        if (cmdType == 0xAB01) {    //鉴权 回复
            authResult = receData[5] & 0xFF;
            responseCode = 100000;
            CountDownLatchUtil.getInstance().mySignal(authWaitList);
        } else if (cmdType == 0xAB02) {
            responseCode = 100000;
            CountDownLatchUtil.getInstance().mySignal(imageWaitList);
        } else if (cmdType == 0xAC01) { //图片信息回复
            // Bytes 4–5 give the frame index: 0 starts a transfer, 0xFDFD ends it, other values
            // append.
            int subCmd = receData[4] << 8 & 0xFF00 | receData[5] & 0xFF;
            if (subCmd == 0xFDFD) {//最后一包
                long packetCRC = 0;
                long deviceCRC = WatchFaceUtil.getInstance().calculateCrc32(imageRaw);
                // Bytes 6–9 read big-endian as the expected CRC; the shift works in long, so
                // values above 0x7FFFFFFF stay positive.
                for (int i = 6; i <= 9; i++) {
                    packetCRC = (packetCRC << 8) | (receData[i] & 0xFF);
                }
                if(deviceCRC == packetCRC) {//校验成功
                    SmartImageDataInfo smartImageDataInfo = parseImageData(imageData);
                    LogUtils.i("上传图片信息 检验通过 getAbsolutePath = " + smartImageDataInfo.getFile());
                    UteListenerManager.getInstance().onNotify(new Notify(903, smartImageDataInfo));
                } else {//校验失败 重发
                    LogUtils.i("上传图片信息 检验不通过，重发");
                    // The whole transfer restarts; this call blocks until a 0xAB02 reply signals
                    // imageWaitList.
                    sendImageRequest();
                }
            } else {
                byte[] data = new byte[receData.length - 6];//截取内容
                System.arraycopy(receData, 6, data, 0, data.length);
                // A first frame replaces both buffers, dropping leftovers from an earlier
                // transfer.
                if (subCmd == 0) {//第一包
                    imageData = data;
                    imageRaw = receData;
                } else {
                    // Frame indices are not checked, so frames are appended in whatever order they
                    // arrive.
                    imageData = ByteDataUtil.getInstance().copyTwoArrays(imageData, data);
                    imageRaw = ByteDataUtil.getInstance().copyTwoArrays(imageRaw, receData);
                }
            }
        } else if (cmdType == 0xAA01) { //离线语音参数 回复
            offlineVoiceInfo = parseVoiceInfo(0x05, 0x01, 0x01, receData);
            responseCode = 100000;
            CountDownLatchUtil.getInstance().mySignal(voiceWaitList);
        }
    }

    public final SmartOfflineVoiceInfo parseVoiceInfo(int packetLength, int command, int dataType, byte[] receData) {
        // The parameters 0x05, 0x01, 0x01 come from the 0xAA01 branch; the result is a list of
        // DevicePacketDataInfo entries.
        List list = brinotec.utedo_2.utedo().utedo(packetLength, command, dataType, receData);
        SmartOfflineVoiceInfo smartOfflineVoiceInfo = new SmartOfflineVoiceInfo();
        for (int i = 0; i < list.size(); i++) {
            int keyCode = ((DevicePacketDataInfo) list.get(i)).getFlag();// 标志
            byte[] packetByteData = ((DevicePacketDataInfo) list.get(i)).getPacketData();// 数据
            int packetValue = ((DevicePacketDataInfo) list.get(i)).getPacketValue();// 数据

            // Device id is read from the raw bytes, the other flags from the integer value;
            // unknown flags are ignored.
            switch (keyCode) {
                case 0x01:
                    smartOfflineVoiceInfo.setState(packetValue);
                    break;
                case 0x02:
                    smartOfflineVoiceInfo.setDeviceId(GBUtils.getInstance().asciiByteToString(packetByteData));
                    break;
                case 0x04:
                    smartOfflineVoiceInfo.setLanguageType(packetValue);
                    break;
                case 0x08:
                    smartOfflineVoiceInfo.setOfflineSpeechModel(packetValue);
                    break;
                case 0x10:
                    smartOfflineVoiceInfo.setLargeModel(packetValue);
                    break;

            }
        }
        return smartOfflineVoiceInfo;
    }

    public final SmartImageDataInfo parseImageData(byte[] bytes) {
        SmartImageDataInfo info = new SmartImageDataInfo();
        // length and index keep their last values for unknown tags
        int length = 0, index = 0;
        // Walks tagged entries: tag 0x01 has a one-byte length, tag 0x02 a four-byte big-endian
        // length. Example: 01 03 followed by 3 type bytes advances i by 1+1+3 = 5.
        for (int i = 0; i < bytes.length; ) {
            switch (bytes[i] & 0xff) {
                case 0x01:
                    length = (bytes[i + 1] & 0xFF);
                    byte[] imageTypes = new byte[length];
                    System.arraycopy(bytes, i + 2, imageTypes, 0, length);
                    index = 1;
                    String imageType = GBUtils.getInstance().asciiByteToString(imageTypes);
                    info.setImaType(imageType);
                    break;
                case 0x02:
                    byte[] imageData_1 = new byte[4];
                    System.arraycopy(bytes, i + 1, imageData_1, 0, imageData_1.length);
                    index = 4;
                    // Big-endian, e.g. 00 00 10 00 gives 4096 image bytes, copied from i + 5.
                    length = (imageData_1[3] & 0xFF) | (imageData_1[2] & 0xFF) << 8 | (imageData_1[1] & 0xFF) << 16 | (imageData_1[0] & 0xFF) << 24;
                    info.setImaSize(length);
                    byte[] image = new byte[length];
                    System.arraycopy(bytes, i + 5, image, 0, image.length);

                    // The file extension is the type set by a 0x01 entry earlier in the buffer.
                    File file = saveFile(image,
                            UteBleClient.getContext().getExternalFilesDir(null) + "/smart",
                            "tmpPicture." + info.getImaType());
                    // saveFile returns null on failure, so the file may be null while the size is
                    // still set.
                    info.setFile(file);
                    break;
            }
            i += (1 + index + length);
        }
        return info;
    }

    public final File saveFile(byte[] datas, String path, String fileName) {
        BufferedOutputStream out = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            String filePath = path + File.separator + fileName;
            File f = new File(path);
            // Creates the target folder and any missing parents before the file is opened.
            if (!f.exists() && !f.isDirectory())
                f.mkdirs();
            file = new File(filePath);
            String basePath = f.getCanonicalPath();
            // A trailing separator stops a sibling like ".../smartx" from passing the prefix test
            // below.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Rejects names such as "../x" whose canonical path lands outside the folder; the
            // exception leads to a null return.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            fos = new FileOutputStream(file);
            out = new BufferedOutputStream(fos);
            out.write(datas);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the name check, gives the caller null.
            file = null;
        } finally {
            // Closing the buffered stream also closes fos; the second close on an already-closed
            // FileOutputStream has no effect.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return file;
    }

}
