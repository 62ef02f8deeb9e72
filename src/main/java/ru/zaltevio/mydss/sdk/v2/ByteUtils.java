/*
 * Static helpers converting byte arrays to and from Base64 without line breaks, lowercase hex, and
 * long or int values; the hex digit table is their only shared state.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.util.Base64;

abstract class ByteUtils
{
    protected static byte[] decodeBase64(String encoded) {
        return Base64.decode(encoded, Base64.NO_WRAP);
    }

    /**
     * Null, empty or non-hex input gives null; otherwise each digit pair becomes one byte, so
     * "0aFF" yields {0x0A, (byte) 0xFF}.
     */
    protected static byte[] hexToBytes(String hexString) {
        if (hexString == null || !hexString.matches("[0-9a-fA-F]+")) {
            return null;
        }

        int len = hexString.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    protected static String encodeBase64(byte[] bytes) {
        return (bytes == null) ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    protected static String toHexString(byte[] bytes) {
        return bytesToHex(bytes, false);
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Each byte is masked to 0..255 and split into high and low nibbles, so (byte) -1 becomes
     * "ff"; null gives null.
     */
    protected static String bytesToHex(byte[] b, boolean toLower) {
        if (b == null) {
            return null;
        }

        char[] chars = new char[b.length * 2];

        for (int i = 0; i < b.length; i++) {
            int digit = b[i] & 0xFF;

            chars[i * 2] = hexDigits[digit >>> 4];
            chars[i * 2 + 1] = hexDigits[digit & 15];
        }

        return new String(chars);
    }

    /**
     * Big-endian over the first eight bytes, so the array needs at least eight; {0,0,0,0,0,0,1,0}
     * gives 256.
     */
    public static long bytesToLong(byte[] B) {
        long value = 0;
        // pay attention that single byte can't exceed 0xFF
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (B[i] & 0xFF);
        }
        return value;
    }

    /**
     * Little-endian, unlike bytesToLong: byte i is shifted left by 8*i, so {0x01, 0x02} gives
     * 0x0201 = 513.
     */
    protected static int bytesToInt(byte[] B) {
        if (B == null) {
            return 0;
        }

        int Ret = 0;

        // if array size is shorter than 4 bytes - add zeroes to the highest positions of Ret
        int lim = Math.min(B.length, 4);

        for (int i = 0; i < lim; i++) {
            int tmp = B[i] & 0xFF;
            if (i != 0) {
                tmp <<= i * 8;
            }
            Ret += tmp;
        }
        return Ret;
    }

    /**
     * Inverse of bytesToLong, filled from the last index backwards: 256 becomes six zero bytes,
     * then 1, 0.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte)(value & 0xFF);
            value = value >> 8;
        }
        return bytes;
    }

    /**
     * Inverse of bytesToInt, lowest byte first: 513 becomes {0x01, 0x02, 0, 0}.
     */
    protected static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) ((value & 0xFF00) >> 8);
        bytes[2] = (byte) ((value & 0xFF0000) >> 16);
        bytes[3] = (byte) ((value & 0xFF000000) >> 24);
        return bytes;
    }
}
