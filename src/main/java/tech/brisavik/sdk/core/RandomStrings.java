/*
 * Builds a random string of the given length. Each character is drawn with SecureRandom from a
 * fixed alphabet of digits, letters and punctuation.
 */
package tech.brisavik.sdk.core;

import java.security.SecureRandom;

class RandomStrings {

    protected static String randomString(int length) {
        SecureRandom rnd = new SecureRandom();
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,./<>?;':\"\\|`~!@#$%^&*()-=_+";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
