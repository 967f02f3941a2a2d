/*
 * Conversion helpers for audio data: bytes to uppercase hex text, byte and short arrays in either
 * byte order, little-endian int and short encodings, and short-array concatenation. getDuration
 * reads a media file's length through MediaMetadataRetriever. realConvertOpus2Pcm ties the pieces
 * together: it reads the input file in fixed 160-byte packets, decodes each one with a
 * single-channel OpusDecode, turns the samples into little-endian bytes with shorts2Bytes, and
 * appends them to the output file as raw PCM with no header.
 */
package com.torsazo.ticaudio.audio;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.torsazo.ticaudio.codec.OpusDecode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Byte 转换的工具类.
 * byte 转为 hex string,
 * byte  转为 short, 写文件的时候, 需要
 */

public class DataConvertUtil {


    /**
     * 把byte[] 转换为 字符串
     * <p>
     * byte ---> int ---> hexString ----> toUpperCase
     *
     * @param b byte数组
     * @return byte 对应的 String
     */
    public static String byteArrayToHexString(byte[] b) {
        // A null array gives an empty string instead of an exception, and each byte adds exactly
        // two characters, so the result length is twice b.length.
        if (b == null) {
            return "";
        } else {
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                result.append(byteToHex(b[i]));
            }
            return result.toString();
        }

    }

    /**
     * 把单个 byte 转换为 Hex String.
     *
     * @param n 需要转换的 byte
     * @return 转换之后的 String
     */
    public static String byteToHex(byte n) {
        // Masking with 0xff maps a negative byte into 0..255, so (byte) 0xF5, which is -11,
        // becomes 245 and prints as "F5"; values below 16, such as 0x0A, give a single digit and
        // are zero-padded to "0A".
        String hEx = Integer.toHexString(n & 0xff);
        if (hEx.length() == 1) {
            hEx = "0" + hEx;
        }
        return hEx.toUpperCase(Locale.getDefault());
    }

    /**
     * 把byte[] 转换为 short[]
     * 在这个过程之中, 我们的 byte[] 长度必须是偶数, short 16 位.
     *
     * @param data byte[]
     * @param order ByteOrder.LITTLE_ENDIAN 或者 ByteOrder.BIG_ENDIAN
     * @return 返回短整型
     */
    public static short[] byteToShort(byte[] data, ByteOrder order) {
        final int byteLen = data.length;
        // An odd trailing byte is ignored, so 5 bytes give 2 shorts.
        final int shortLen = byteLen >> 1;
        // The buffer's order decides how bytes pair up, so little-endian {0x34, 0x12} reads as
        // 0x1234.
        ShortBuffer sb = ByteBuffer.wrap(data, 0, byteLen).order(order)
                                   .asShortBuffer();
        short[] shorts = new short[shortLen];
        sb.get(shorts, 0, shorts.length);
        return shorts;
    }

    /**
     * 把 short[] 转换为 byte[]
     *
     * @param data short[]
     * @param order ByteOrder.LITTLE_ENDIAN 或者 ByteOrder.BIG_ENDIAN
     * @return 转换之后的 byte[]
     */
    public static byte[] shortToByte(short[] data, ByteOrder order) {
        final int len = data.length;
        byte[] b = new byte[len << 1];
        for (int i = 0; i < len; ++i) {
            // The high byte goes to the even index for big-endian and to the odd index for
            // little-endian, so 0x1234 becomes {0x12, 0x34} or {0x34, 0x12}; the byte cast keeps
            // only the low 8 bits of each value.
            b[i * 2 + (order == ByteOrder.BIG_ENDIAN ? 0 : 1)] =
                    (byte) (data[i] >> 8);
            b[i * 2
                    + (order == ByteOrder.BIG_ENDIAN ? 1 : 0)] = (byte) data[i];
        }
        return b;
    }


    /**
     * 获取音频的时长.
     *
     * @param url 音频路径
     * @return 返回长度
     * */
    public static long getDuration(String url) {
        // The result is the duration metadata in milliseconds, -1 when an Exception is thrown (for
        // example when parseLong gets a missing value), and 0 for any other Throwable. A null url
        // skips setDataSource, so extraction runs on a retriever with no source.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0;
        try {
            if (url != null) {
                retriever.setDataSource(url);
            }
            duration = Long.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } catch (Throwable t) {
            return 0;
        } finally {
            try {
                // This finally block also runs after the early returns in the catch blocks, so the
                // retriever is released on every path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return duration;
    }


    public static void realConvertOpus2Pcm(String inPath, String outPath) {

        // The decoder is created before the try, with argument 1, so the finally block can always
        // reach it.
        OpusDecode opusDecodes = OpusDecode.newDecode(1);

        FileInputStream in = null;
        FileOutputStream out = null;
        RandomAccessFile raf = null;

        try {
            Log.i("WITTestUniModule", "file estis : " + new File(inPath).exists());
            in = new FileInputStream(inPath);
            final File dstFile = new File(outPath);
            final File parentFile = dstFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs(); //多级目录一次性创建
            }
            Log.i("WITTestUniModule", "save path " + parentFile.getAbsolutePath());
            out = new FileOutputStream(dstFile);

            //分批读取.


            raf = new RandomAccessFile(inPath, "r");

            int readCount;

            byte[] data = new byte[160];  //每次读取 160 字节
            // The loop ends only through the break on a short read.
            while (true) {
                readCount = raf.read(data, 0, data.length);

                Log.i("WITTestUniModule", "readCount = " + readCount + ", data=> "
                        + DataConvertUtil.byteArrayToHexString(data));

                // End of input, or a partial packet at the end, ends the loop: decoding a short
                // read would replay the previous packet's bytes.
                if (readCount < data.length) {
                    break;
                }

                // Decoded frames are written in packet order as little-endian bytes, so the output
                // is headerless PCM.
                short[] pcmData = opusDecodes.decode(data);

                byte[] pcmDataBytes =
                        DataConvertUtil.shorts2Bytes(pcmData);

                Log.i("WITTestUniModule",
                      "decode frame 160, pcmData ="
                              + pcmData.length + ", after =" + pcmDataBytes.length);

                out.write(pcmDataBytes, 0, pcmDataBytes.length);
            }
            opusDecodes.destroy();

            // Pending bytes are flushed here, before the streams are closed in finally.
            out.flush();

            Log.i("WITTestUniModule", "save finish  path " + dstFile.getAbsolutePath());


        } catch (Exception e) {
            e.printStackTrace();
            Log.i("WITTestUniModule", "decoder error ", e);
        } finally {

            // Each stream is closed in its own try, so a failing close does not stop the others
            // from closing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            opusDecodes.destroy();

            Log.i("WITTestUniModule", "destory ....opusDecode.destroy ");
        }
    }


    /**
     * Bytes are stored low byte first, the same layout as shortToByte with LITTLE_ENDIAN: 0x1234
     * becomes {0x34, 0x12}.
     */
    public static byte[] shorts2Bytes(short[] sData) {
        byte[] bytes = new byte[sData.length * 2];
        for (int i = 0; i < sData.length; i++) {
            short val = sData[i];
            byte[] tmpBuf = new byte[]{(byte) ((val) & 0xff), (byte) ((val >> 8) & 0xff)};
            System.arraycopy(tmpBuf, 0, bytes, i * 2, 2);
        }
        return bytes;
    }


    /**
     * 把数字转换成4个字节.
     *
     * @param n 标称数字
     * @return 返回四个字节
     */
    public static byte[] writeInt(int n) {

        // The layout is little-endian with b[0] least significant, so 0x01020304 gives {0x04,
        // 0x03, 0x02, 0x01}; the unsigned shift plus mask extracts each byte whatever the sign.
        byte[] b = new byte[4];
        b[3] = (byte) (n >>> 24 & 0x000000FF);
        b[2] = (byte) (n >>> 16 & 0x000000FF);
        b[1] = (byte) (n >>> 8 & 0x000000FF);
        b[0] = (byte) (n & 0x000000FF);
        return b;
    }

    /**
     * 把数字转换成2个字节.
     *
     * @param n 标称数字
     * @return 返回两个字节
     */
    public static byte[] writeShort(short n) {

        byte[] b = new byte[2];
        // n is sign-extended to int before the shift, and the mask keeps only the original high
        // byte, so -2 (0xFFFE) gives {0xFE, 0xFF}.
        b[1] = (byte) (n >>> 8 & 0x00FF);
        b[0] = (byte) (n & 0x00FF);
        return b;
    }



    /**
     * Concatenates a variable number of shorts arrays
     *
     * @param first first array
     * @param rest remaining arrays
     * @return Concatenated array
     */
    public static short[] concatAll(short[] first, short[]... rest) {
        // copyOf copies first and zero-fills up to the total length, then each rest array is
        // copied at a running offset, so {1,2}, {3} and {} give {1,2,3}. With no rest arrays the
        // result is a copy of first.
        int totalLength = first.length;
        for (short[] array : rest) {
            totalLength += array.length;
        }
        short[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (short[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
