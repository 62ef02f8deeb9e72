package tech.brisavik.sdk.core;

/**
 * Turns the folded bytes of a confirmation code into a decimal code of a given length.
 */
final class DynamicTruncator {

    private DynamicTruncator() {
    }

    /**
     * @param data   bytes read as an unsigned big-endian number (at most 7 bytes)
     * @param digits number of decimal digits, 6 to 10
     * @param padded whether a shorter number gets leading zeros
     * @return the number modulo 10^digits
     */
    static String truncate(byte[] data, int digits, boolean padded) {
        // Seven bytes at most keep the value below 2^56, so the shift never reaches the sign bit.
        // Digits from 6 to 10 keep the modulus within a long.
        long value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xFF);
        }
        long modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        String code = Long.toString(value % modulus);
        StringBuilder result = new StringBuilder();
        // Example: the bytes 0x01 0x00 give 256. With 6 digits this becomes "000256" when padded
        // and "256" when not.
        while (padded && result.length() + code.length() < digits) {
            result.append('0');
        }
        return result.append(code).toString();
    }
}
