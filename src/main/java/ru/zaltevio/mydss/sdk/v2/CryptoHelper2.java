package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Biometrics and the key behind them: a strong biometric (fingerprint) unlocks an AES key of the
 * Android key store, whose cipher wraps a password or PIN that an inner key (encrypt/decrypt)
 * has already enciphered. The key is made anew when a new fingerprint enrolment has invalidated
 * it; what it wrapped is then lost.
 */
final class CryptoHelper2 {

    private static final String TAG = "CryptoHelper2";
    private static final String BIOMETRIC_KEY = "dsssdk_biometric";
    /**
     * AES block size in bytes.
     */
    private static final int BLOCK = 16;

    /**
     * Made lazily under the class lock by getInstance.
     */
    private static CryptoHelper2 instance;

    private CryptoHelper2() {
    }

    static synchronized CryptoHelper2 getInstance() {
        if (instance == null) {
            instance = new CryptoHelper2();
        }
        return instance;
    }

    private int canAuthenticate() {
        Context context = _MyDssCore.getContext();
        // Without a context the device counts as having no hardware, so every availability check
        // returns false.
        return context == null ? BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                : BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** The device has biometric hardware, enrolled or not. */
    boolean isFingerprintSupported() {
        int status = canAuthenticate();
        // NONE_ENROLLED still counts as supported: the hardware is there but no fingerprint is
        // enrolled.
        return status == BiometricManager.BIOMETRIC_SUCCESS || status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    /** A strong biometric is enrolled and usable now. */
    boolean isBiometricAvailable() {
        return canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    boolean isFingerprintEnabled() {
        return isBiometricAvailable();
    }

    boolean isFingerprintAvailable() {
        return isBiometricAvailable();
    }

    private static SecretKey key() throws Exception {
        // User authentication is required, so this key works only through a cipher unlocked by
        // BiometricPrompt. Randomized encryption is turned off because otherwise the key store
        // rejects deterministic ECB encryption.
        return Base64Utils.storedKey(BIOMETRIC_KEY, KeyProperties.KEY_ALGORITHM_AES,
                new KeyGenParameterSpec.Builder(BIOMETRIC_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true)
                        .setKeySize(256)
                        .build());
    }

    /** Makes the biometric key when there is none; false when the key store cannot. */
    boolean prepareBiometric() {
        try {
            return key() != null;
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot prepare the biometric key", e);
            return false;
        }
    }

    boolean isBiometricReady() {
        return prepareBiometric();
    }

    /**
     * A cipher over the biometric key for BiometricPrompt, in mode Cipher.ENCRYPT_MODE (1) or
     * DECRYPT_MODE (2); null when it cannot be had, for decryption also when a new enrolment has
     * invalidated the key (what it wrapped can no longer be opened).
     */
    BiometricPrompt.CryptoObject createCryptoObject(int mode) {
        // At most two passes. After an invalidation in encrypt mode the key is deleted, and the
        // second pass calls key() again to get a fresh one. A second invalidation ends the loop
        // with null.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, key());
                return new BiometricPrompt.CryptoObject(cipher);
            } catch (KeyPermanentlyInvalidatedException e) {
                DssLog.warning(TAG, "The biometric key was invalidated, it is made anew");
                Base64Utils.deleteKey(BIOMETRIC_KEY);
                // Decryption cannot succeed with a fresh key, so it stops here after the deletion.
                if (mode != Cipher.ENCRYPT_MODE) {
                    return null;
                }
            } catch (Exception e) {
                DssLog.error(TAG, "Cannot make the biometric cipher", e);
                return null;
            }
        }
        return null;
    }

    BiometricPrompt.CryptoObject getCryptoObject(int mode) {
        return createCryptoObject(mode);
    }

    /**
     * AES with the given key over data zero-padded to whole blocks; null on failure.
     */
    byte[] encrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Always adds zeros up to the next whole block, a full extra block when the length is
            // already a multiple of 16: 20 bytes become 32, and 16 bytes also become 32. The zeros
            // cannot be told apart from data, so the caller must keep the original length for
            // decrypt. A null key or null data throws inside the try and gives null.
            return cipher.doFinal(Arrays.copyOf(data, (data.length / BLOCK + 1) * BLOCK));
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot encrypt", e);
            return null;
        }
    }

    /**
     * The reverse of encrypt: the first size bytes of the deciphered data; null on failure.
     */
    byte[] decrypt(byte[] key, byte[] data, int size) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Arrays.copyOf cuts the output to size. A size larger than the output adds zeros, and
            // a negative size throws and gives null.
            return Arrays.copyOf(cipher.doFinal(data), size);
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot decrypt", e);
            return null;
        }
    }

    byte[] encodeWithKey(byte[] key, byte[] data) {
        return encrypt(key, data);
    }

    byte[] decodeWithKey(byte[] key, byte[] data, int size) {
        return decrypt(key, data, size);
    }
}
