/*
 * Static byte helpers for the socket code: hex encoding and decoding, packing 16-bit samples into
 * bytes and back, joining byte arrays, MD5 digests and a trailing-digits check. The MD5 helpers
 * chain: a string becomes bytes in a charset, then the MD5 digest, then lowercase hex.
 * bytesToHexStr gives uppercase hex instead. The private constructor blocks instances.
 */
package com.torsazo.ticdevice.wifi_plugin.socket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {

    private static final int MIN_BYTE_SIZE = 2;

    private Utils() {
    }

    /**
     * Two uppercase hex characters per byte, e.g. {0x0A, 0xFF} gives "0AFF"; null gives "".
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a signed byte into 0..255, e.g. -1 becomes 255, giving 'F' and 'F'.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Odd lengths are rejected; Character.digit with radix 16 accepts upper and lower case, and a
     * null argument throws at length().
     */
    public static byte[] hexStrToBytes(String hexString) throws IllegalArgumentException {
        if (hexString.length() % 2 == 1) {
            throw new IllegalArgumentException(
                    "hexStrToBytes requires an even-length String parameter");
        }
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // High digit shifted by four plus low digit, e.g. "3A" gives (3 << 4) + 10 = 58.
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each short low byte first, e.g. 0x1234 becomes 0x34 then 0x12.
     */
    public static byte[] shorts2Bytes(short[] audioData) {
        byte[] buffer = new byte[audioData.length * 2];
        for (int i = 0; i < audioData.length; i++) {
            short val = audioData[i];
            byte[] temp = new byte[]{
                    (byte) (val & 0xFF),
                    (byte) ((val >> 8) & 0xFF)
            };
            System.arraycopy(temp, 0, buffer, i * 2, temp.length);
        }
        return buffer;
    }

    /**
     * Reads in the platform's native byte order, so it mirrors shorts2Bytes only where that order
     * is little-endian; an odd trailing byte is dropped because the length halves downward.
     */
    public static short[] bytes2Shorts(byte[] buf) {
        short[] shorts = new short[buf.length / 2];
        ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder()).asShortBuffer().get(shorts);
        return shorts;
    }

    /**
     * The first pass sums lengths to size the result, the second copies each array in argument
     * order; no arguments give an empty array and a null element throws.
     */
    public static byte[] byteMergeAll(byte[]... values) {
        int length_byte = 0;
        for (int i = 0; i < values.length; i++) {
            length_byte += values[i].length;
        }
        byte[] all_byte = new byte[length_byte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, all_byte, countLength, b.length);
            countLength += b.length;
        }
        return all_byte;
    }

    /**
     * A negative len throws NegativeArraySizeException.
     */
    public static byte[] genEmptyArray(int len) {
        byte[] emptyBys = new byte[len];
        for (int i = 0; i < len; i++) {
            emptyBys[i] = (byte) 0;
        }
        return emptyBys;
    }

    /**
     * Returns null only if the charset lookup fails.
     */
    public static String toMd5Hex(String origin) {
        try {
            return toMd5Hex(origin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toMd5Hex(String origin, String chartName)
            throws UnsupportedEncodingException {
        return toMd5Hex(origin.getBytes(chartName));
    }

    public static String toMd5Hex(byte[] value) {
        return toHexString(toMD5(value));
    }

    /**
     * Returns null if no MD5 provider exists, which toHexString then turns into "".
     */
    public static byte[] toMD5(byte[] value) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            return md.digest(value);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String toHexString(byte[] value) {
        StringBuilder sb = new StringBuilder();
        if (value == null) {
            return sb.toString();
        }
        for (byte i : value) {
            // A single hex digit is padded with '0', e.g. 0x05 gives "05".
            String s = Integer.toHexString(0xFF & i);
            if (s.length() <= 1) {
                sb.append('0');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Matches strings ending in at least four digits, e.g. "abc1234" is true and "ab123" false.
     */
    static Pattern Pattern_isEndWithNumber = Pattern.compile("\\d{4,}$");

    public static boolean isEndWithNumber(String s) {
        return Pattern_isEndWithNumber.matcher(s).find();
    }
}
