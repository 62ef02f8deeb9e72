/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in the Android KeyStore under the
 * shared keyAlias, using AES/ECB/NoPadding. Each operation first takes the class-wide semaphore.
 * isReady then reloads the KeyStore, makes a fresh Cipher and creates the key if it is absent, and
 * initCipher binds that cipher to the key in the requested mode before doFinal runs. encrypt pairs
 * with decrypt and encryptAlt with decryptUnpadded, each pair using matching padding helpers
 * around the unpadded cipher. Failures are logged and turn into a null or false result instead of
 * an exception.
 */
package tech.brisavik.sdk.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class AndroidKeyStoreStorage extends SecureKeyStorage {

    private static final String logTag = "b";
    /**
     * Set only by createKeyGenerator, which runs just when the key alias is missing from the
     * KeyStore.
     */
    private KeyGenerator keyGenerator;
    /**
     * Reassigned by every loadKeyStore call; initCipher and the key helpers read it, so isReady
     * must have succeeded before they run.
     */
    private KeyStore keyStore;
    /**
     * Replaced with a new instance on each isReady call and shared between methods, so its init
     * and doFinal must happen while the semaphore is held.
     */
    private Cipher cipher;

    protected AndroidKeyStoreStorage() {
    }

    /***
     *
     * @return true if a key for decryption exists in the KeyStore or successfully created
     */
    private boolean ensureKey() {
        try {
            // An existing key is reused; createKey runs only when the alias is absent, and a
            // failed creation or any KeyStore exception makes the result false.
            if (!keyStore.containsAlias(keyAlias) && !createKey()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get key", e);
            return false;
        }
    }

    /**
     *
     * @return true if KeyGenerator is successfully created
     */
    private boolean createKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get KeyGenerator", e);
            return false;
        }
    }

    private boolean loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android KeyStore takes no input stream, and load(null) must run before aliases
            // or keys can be queried.
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get KeyStore", e);
            return false;
        }
    }

    /**
     * Returns the decrypted (using a KeyStore key) data.
     *
     * @param data data encrypted earlier using a key from the KeyStore
     */
    @Override
    protected byte[] decrypt(byte[] data) {
        if (data == null) {
            PcLogger.error(logTag, "Encoded data is null, nothing to decode, returning null");
            return null;
        }

        // The permit is held across isReady, initCipher and doFinal, so no other thread can swap
        // the shared cipher between init and use; the finally block releases it on every path,
        // including exceptions. Null input returns earlier, before any permit is taken.
        SecureKeyStorage.lock.acquireUninterruptibly();
        try {
            // isReady runs first because it assigns keyStore and cipher, which initCipher needs;
            // short-circuiting skips init when setup fails.
            if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                // Reverses the marker padding of encrypt; decryptUnpadded pairs with encryptAlt.
                return CryptoHelper.removeMarkerPadding(cipher.doFinal(data));
            } else {
                PcLogger.error(logTag, "Cannot init cipher for decryption");
            }
        } catch (Exception e) {
            PcLogger.error(logTag, "Caught exception while decoding data: ", e);
        } finally {
            SecureKeyStorage.lock.release();
        }
        return null;
    }

    @Override
    protected byte[] decryptUnpadded(byte[] data) {
        if (data == null) {
            PcLogger.error(logTag, "Encoded data is null, nothing to decode, returning null");
            return null;
        }

        SecureKeyStorage.lock.acquireUninterruptibly();
        try {
            if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                // Only the padding step differs from decrypt: doFinal yields the padded bytes and
                // the PKCS7 helper strips them.
                return CryptoHelper.removePkcs7Padding(cipher.doFinal(data));
            } else {
                PcLogger.error(logTag, "Cannot init cipher for decryption");
            }
        } catch (Exception e) {
            PcLogger.error(logTag, "Caught exception while decoding data: ", e);
        } finally {
            SecureKeyStorage.lock.release();
        }
        return null;
    }

    /**
     *
     * @return the data padded to 32 bytes and encrypted with the KeyStore key; null if any step fails
     */
    @Override
    protected byte[] encrypt(byte[] data) {
        if (data == null) {
            PcLogger.error(logTag, "Data is null, nothing to encode, returning null");
            return null;
        }

        byte[] paddedData;
        SecureKeyStorage.lock.acquireUninterruptibly();
        try {
            if (isReady() && initCipher(Cipher.ENCRYPT_MODE)) {
                // AES/ECB/NoPadding accepts only lengths that are a multiple of the 16-byte AES
                // block, otherwise doFinal throws and null is returned, so the data goes through
                // the padding helper first.
                paddedData = CryptoHelper.addMarkerPadding(data, 32);
                return cipher.doFinal(paddedData);
            } else {
                PcLogger.error(logTag, "Cannot init cipher for encryption");
            }
        } catch (Exception e) {
            PcLogger.error(logTag, "Caught exception while encoding data", e);
        } finally {
            SecureKeyStorage.lock.release();
        }
        return null;
    }

    @Override
    protected byte[] encryptAlt(byte[] data) {
        if (data == null) {
            PcLogger.error(logTag, "Data is null, nothing to encode, returning null");
            return null;
        }

        byte[] paddedData;
        SecureKeyStorage.lock.acquireUninterruptibly();
        try {
            if (isReady() && initCipher(Cipher.ENCRYPT_MODE)) {
                // Same flow as encrypt but with the PKCS7 helper, so only decryptUnpadded restores
                // this output.
                paddedData = CryptoHelper.addPkcs7Padding(data, 32);
                return cipher.doFinal(paddedData);
            } else {
                PcLogger.error(logTag, "Cannot init cipher for encryption");
            }
        } catch (Exception e) {
            PcLogger.error(logTag, "Caught exception while encoding data", e);
        } finally {
            SecureKeyStorage.lock.release();
        }
        return null;
    }

    @Override
    protected boolean isReady() {
        // Order matters: the KeyStore must be loaded before ensureKey can check the alias. Each
        // call also builds a new cipher, discarding any earlier cipher state.
        return loadKeyStore() && createCipher() && ensureKey();
    }


    /**
     * Initializes the cipher for encryption or decryption
     *
     * @return true if the cipher is successfully initialized
     */
    private boolean initCipher(int mode) {
        try {
            keyStore.load(null);
            switch (mode) {
                case Cipher.ENCRYPT_MODE: {
                    initEncryptCipher(mode);
                    break;
                }
                case Cipher.DECRYPT_MODE: {
                    initDecryptCipher(mode);
                    break;
                }
                // A mode other than ENCRYPT_MODE or DECRYPT_MODE returns false without touching
                // the cipher.
                default: {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            // Exceptions from load, getKey or init are reported as false, which the callers log as
            // a cipher init failure.
            PcLogger.error(logTag, "Caught exception while initializing cipher", e);
            return false;
        }
    }


    /**
     * Initializes the cipher for decryption
     *
     * @param mode mode of cipher initialization
     */
    private void initDecryptCipher(int mode) throws Exception {
        try {
            // The entry is read with a null password; a missing alias gives a null key, for which
            // init throws and initCipher returns false.
            SecretKey key = (SecretKey)keyStore.getKey(keyAlias, null);
            cipher.init(mode, key);
        } catch (ClassCastException cce) {
            PcLogger.error(logTag, "Cannot cast key", cce);
            // If the entry is not a SecretKey, the uncast key is handed to init, which then
            // accepts or rejects it.
            cipher.init(mode, keyStore.getKey(keyAlias, null));
        }
    }

    /**
     * This method tries to create an AES key and saves it to the KeyStore.
     *
     * @return true if the key is successfully generated.
     */
    private boolean createKey() {
        if (createKeyGenerator()) {
            try {
                // Randomized encryption is switched off because ECB takes no IV; with the default
                // setting the KeyStore refuses to init this key for encryption.
                KeyGenParameterSpec.Builder keySpecBuilder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
                keyGenerator.init(keySpecBuilder.build());
                // The provider stores the key under keyAlias; the returned object is not kept.
                keyGenerator.generateKey();

                return true;
            } catch (Exception e) {
                PcLogger.error(logTag, "Cannot generate RSA key pair", e);
                return false;
            }
        } else {
            PcLogger.error(logTag, "Cannot get KeyGenerator");
            return false;
        }
    }

    private boolean createCipher() {
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get cipher for AES/ECB/NoPadding", e);
        }

        return false;
    }

    /**
     * Initializes the cipher for encryption
     *
     * @param mode mode of cipher initialization
     */
    private void initEncryptCipher(int mode) throws Exception {
        try {
            SecretKey key = (SecretKey)keyStore.getKey(keyAlias, null);
            cipher.init(mode, key);
        } catch (ClassCastException cce) {
            PcLogger.error(logTag, "Cannot cast key", cce);
            cipher.init(mode, keyStore.getKey(keyAlias, null));
        }
    }

    @Override
    protected boolean deleteKey() {
        if (loadKeyStore()) {
            try {
                // The KeyStore is loaded here because this may run without an earlier isReady.
                // After deletion the next isReady creates a new key, so data encrypted before can
                // no longer be decrypted.
                keyStore.deleteEntry(keyAlias);
                return true;
            } catch (Exception e) {
                PcLogger.error(logTag, "Caught exception while deleting key", e);
                return false;
            }
        } else {
            PcLogger.error(logTag, "Cannot get KeyStore");
            return false;
        }
    }
}
