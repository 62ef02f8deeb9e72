package ru.zaltevio.mydss.sdk.v2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Despite its name, protects byte arrays with keys of the Android key store: protect gives
 * IV || AES-GCM ciphertext, decode gives the plain bytes back cut or zero-padded to the length
 * asked for. Callers name the same two operations encode/protect and
 * decode/resize/copyPrefix/transformWithHardware(data, length).
 */
abstract class Base64Utils {

    private static final String TAG = "Base64Utils";
    static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PROTECTION_KEY = "dsssdk_protection";
    private static final String DERIVATION_KEY = "dsssdk_derivation";
    /**
     * Length of the IV that protect puts first; decode takes exactly this many leading bytes as
     * the IV.
     */
    private static final int IV_LENGTH = 12;

    /**
     * The key under alias in the Android key store, made from spec when it is missing.
     */
    static synchronized SecretKey storedKey(String alias, String algorithm, KeyGenParameterSpec spec) throws Exception {
        // Synchronized so two threads cannot both find the alias missing and generate two keys.
        KeyStore store = KeyStore.getInstance(ANDROID_KEY_STORE);
        // An AndroidKeyStore instance must be loaded before use; it takes no stream.
        store.load(null);
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm, ANDROID_KEY_STORE);
            // The new key is stored under the spec's own alias, so alias and spec must name the
            // same entry.
            generator.init(spec);
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(alias, null);
    }

    /**
     * Drops the key under alias from the Android key store.
     */
    static synchronized void deleteKey(String alias) {
        try {
            KeyStore store = KeyStore.getInstance(ANDROID_KEY_STORE);
            store.load(null);
            store.deleteEntry(alias);
        } catch (Exception e) {
            // Any failure, including a missing alias, is only logged.
            DssLog.debug(TAG, "No key store entry " + alias + " to delete: " + e);
        }
    }

    private static SecretKey protectionKey() throws Exception {
        return storedKey(PROTECTION_KEY, KeyProperties.KEY_ALGORITHM_AES,
                new KeyGenParameterSpec.Builder(PROTECTION_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
    }

    /**
     * Returns null for null data or when the key store fails.
     */
    protected static byte[] protect(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // a fresh random IV each time, made by the cipher (the key store takes none from us)
            cipher.init(Cipher.ENCRYPT_MODE, protectionKey());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(data);
            // Layout: the 12-byte IV, then the ciphertext with its 16-byte GCM tag; 20 bytes of
            // data give 48.
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to protect data", e);
            return null;
        }
    }

    protected static byte[] encode(byte[] data) {
        return protect(data);
    }

    /**
     * The plain bytes of protected data, cut or zero-padded to length; null data gives length
     * zero bytes, data that does not unprotect gives null.
     */
    protected static byte[] decode(byte[] protectedData, int length) {
        if (protectedData == null) {
            // A negative length throws here, outside the try, instead of returning null.
            return new byte[length];
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag matches the cipher's default on encrypt; data shorter than the IV
            // fails and gives null.
            cipher.init(Cipher.DECRYPT_MODE, protectionKey(), new GCMParameterSpec(128, protectedData, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(protectedData, IV_LENGTH, protectedData.length - IV_LENGTH);
            // Example: 20 plain bytes asked for as 32 give those 20 bytes and 12 zeros; asked for
            // as 16, they give the first 16.
            return Arrays.copyOf(plain, length);
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to unprotect data", e);
            return null;
        }
    }

    protected static byte[] resize(byte[] protectedData, int length) {
        return decode(protectedData, length);
    }

    protected static byte[] copyPrefix(byte[] protectedData, int length) {
        return decode(protectedData, length);
    }

    protected static byte[] transformWithHardware(byte[] protectedData, int length) {
        return decode(protectedData, length);
    }

    /**
     * Derives 32 bytes from data with a key that never leaves the key store (HMAC-SHA256), so the
     * same data gives the same bytes on this device only; null on failure.
     */
    protected static byte[] transformWithHardware(byte[] data) {
        try {
            SecretKey key = storedKey(DERIVATION_KEY, KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                    new KeyGenParameterSpec.Builder(DERIVATION_KEY, KeyProperties.PURPOSE_SIGN).build());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(data);
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to derive data", e);
            return null;
        }
    }
}
