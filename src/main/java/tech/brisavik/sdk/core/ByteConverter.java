/*
 * Converts between byte arrays and Base64 or lowercase hex text, and turns a Long into its
 * shortest big-endian byte form.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class ByteConverter {
  /**
   * Lookup table indexed by a nibble value from 0 to 15.
   */
  protected static final char[] hexDigits = "0123456789abcdef".toCharArray();

  /**
   * Writes the long as 8 big-endian bytes and then drops the leading zero bytes, so 256L gives
   * {0x01, 0x00} and 0L gives an empty array.
   */
  protected static byte[] longToBytes(final Long x) {
    return stripLeadingZeros(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(x).array());
  }

  public static byte[] base64ToByte(final String b64Str) {
    return Base64.decode(b64Str, Base64.NO_WRAP);
  }

  public static String byteToBase64String(final byte[] buffer) {
    try {
      // Base64 output is plain ASCII, so the fallback with the platform charset yields the same
      // text.
      return new String(Base64.encode(buffer, Base64.NO_WRAP), "UTF8");
    } catch (final Exception unused) {
      return new String(Base64.encode(buffer, Base64.NO_WRAP));
    }
  }

  public static String byteToHex(final byte[] bytes) {
    return byteToHex(bytes, false);
  }

  public static byte[] hexStr2Bytes(final String hexStr) {
    // Returns null for null, for empty input and for any non-hex character; upper- and lowercase
    // digits are both accepted.
    if (null == hexStr || !hexStr.matches("[0-9a-fA-F]+")) {
      return null;
    }
    final int l;
    byte[] result = new byte[(l = hexStr.length()) / 2];
    for (int idx = 0; idx < l; idx += 2) {
      // The high nibble is shifted left by 4 and the low nibble is added, so "a7" gives 0xA0 +
      // 0x07 = 0xA7.
      result[idx / 2] = (byte) ((Character.digit(hexStr.charAt(idx), 16) << 4) + Character
            .digit(hexStr.charAt(idx + 1), 16));
    }
    return result;
  }

  public static String byteToHex(final byte aByte) {
    return byteToHex(new byte[]{aByte});
  }

  private static byte[] stripLeadingZeros(final byte[] bt) {
    int firstIdx = 0;
    while (firstIdx < bt.length && bt[firstIdx] == 0) {
      ++firstIdx;
    }
    final byte[] newBt = new byte[bt.length - firstIdx];
    System.arraycopy(bt, firstIdx, newBt, 0, newBt.length);
    return newBt;
  }

  /**
   * Each byte becomes two lowercase hex characters, high nibble first, so 0xA7 gives "a7". Null
   * input returns null.
   */
  public static String byteToHex(final byte[] bytes, final boolean delim) {
    if (null == bytes) {
      return null;
    }
    final char[] hexChars = new char[bytes.length * 2];
    int v;
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF removes sign extension, so v stays in 0..255 and both table indexes stay
      // in range.
      v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexDigits[v >>> 4];
      hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
    }
    return new String(hexChars);
  }
}
