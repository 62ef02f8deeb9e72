package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * <p>
 * A secure storage, which uses the {@code AndroidKeyStore} provider to
 * generate an asymmetric RSA key. This class generates and stores RSA private key in secure
 * {@link java.security.KeyStore.PrivateKeyEntry} and uses this key to encrypt/decrypt the data.
 * </p>
 */
@SuppressWarnings("deprecation")
class RsaKeyStoreCipher extends SecureKeyStorage {

    private static final String logTag = "c"; //NON-NLS

    /* -------------------- Cipher-related data -------------------- */

    private Cipher cipher;

    private KeyPairGenerator keyPairGenerator;

    private KeyStore keyStore;

    /* -------------------- Other data -------------------- */

    private final Context context;

    protected RsaKeyStoreCipher(Context context) {
        this.context = context;
    }

    /**
     * Check if an asymmetric key with {@link #keyAlias} alias is inside the {@link #keyStore} keystore.
     * If there is no key in the keystore, it will be generated.
     *
     * @return true - if key exists, false if no key exists and it cannot be generated.
     */
    private boolean keyExists() {
        try {
            boolean exist;
            // A missing alias is not an error: a new pair is made on demand. The result is false
            // only if that generation fails or the keystore throws.
            if (!keyStore.containsAlias(keyAlias)) { // if the alias for the key doesn't exist, a new RSA key is generated
                if (!generateKey()) {
                    exist = false;
                } else {
                    exist = true;
                }
            } else {
                exist = true;
            }
            PcLogger.info(logTag, "getKey::exist = " + exist); //NON-NLS
            return exist;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get key", e); //NON-NLS
            return false;
        }
    }

    /**
     * Init the {@link KeyPairGenerator} for the {@link KeyProperties#KEY_ALGORITHM_RSA}
     * algorithm.
     *
     * @return true - if {@link KeyPairGenerator} is initialized, false otherwise.
     */
    private boolean initKeyPairGenerator() {
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"); //NON-NLS
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get KeyPairGenerator", e); //NON-NLS
            return false;
        }
    }

    /**
     * Init the {@link KeyStore} for the "AndroidKeyStore" keystore and load it.
     *
     * @return true - if {@link KeyStore} is initialized, false otherwise.
     */
    private boolean initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore"); //NON-NLS
            // Loading with null is needed before the AndroidKeyStore can be queried. It takes no
            // password or input stream.
            keyStore.load(null);
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get KeyStore", e); //NON-NLS
            return false;
        }
    }

    @Override
    @SuppressLint("TrulyRandom")
    protected byte[] decrypt(byte[] encoded) {
        byte[] decoded;
        if (encoded != null) {
            // One shared cipher field is re-initialised per call, so the lock must be held from
            // init through the last read. Without it, two threads would clash over its mode and
            // state.
            lock.acquireUninterruptibly();
            try {
                // isReady() is run again on every call. It reloads the keystore, builds a fresh
                // cipher and creates the key pair if the alias is missing, so the first decrypt
                // after a key deletion will fail on the new key.
                if (isReady() && initCipher(Cipher.DECRYPT_MODE)) {
                    CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encoded), cipher);
                    ArrayList<Byte> values = new ArrayList<>();
                    int nextByte;
                    // CipherInputStream yields the plaintext one byte at a time until -1. Bytes
                    // are collected in a list, because the output length is not known ahead.
                    while ((nextByte = cipherInputStream.read()) != -1) {
                        values.add((byte) nextByte);
                    }

                    decoded = new byte[values.size()];
                    for (int decodedByteIndex = 0; decodedByteIndex < values.size(); decodedByteIndex++) {
                        decoded[decodedByteIndex] = values.get(decodedByteIndex);
                    }
                    // The stream is closed only on success. After an exception the result is still
                    // null and the lock is released in finally.
                    cipherInputStream.close();
                } else {
                    PcLogger.error(logTag, "Cannot init cipher for decryption"); //NON-NLS
                    decoded = null;
                }
            } catch (Exception e) {
                PcLogger.error(logTag, "Caught exception while decoding data: ", e); //NON-NLS
                decoded = null;
            } finally {
                lock.release();
            }
        } else {
            PcLogger.error(logTag, "Encoded data is null, nothing to decode, returning null"); //NON-NLS
            decoded = null;
        }

        return decoded;
    }

    @Override
    protected byte[] decryptUnpadded(byte[] encoded) {
        // This path never pads or unpads on its own, so it is the same as decrypt.
        return decrypt(encoded);
    }

    @Override
    protected byte[] encrypt(byte[] raw) {
        byte[] encoded;
        if (raw != null) {
            lock.acquireUninterruptibly();
            try {
                // Encryption uses the certificate's public key, so it works without touching the
                // private key material.
                if (isReady() && initCipher(Cipher.ENCRYPT_MODE)) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                    cipherOutputStream.write(raw);
                    // close() flushes the last RSA block. The output buffer is read only after it,
                    // and reading earlier gives an empty or partial result.
                    cipherOutputStream.close();
                    encoded = outputStream.toByteArray();
                } else {
                    PcLogger.error(logTag, "Cannot init cipher for encryption"); //NON-NLS
                    encoded = null;
                }
            } catch (Exception e) {
                PcLogger.error(logTag, "Caught exception while encoding data", e); //NON-NLS
                encoded = null;
            } finally {
                lock.release();
            }
        } else {
            PcLogger.error(logTag, "Data is null, nothing to encode, returning null"); //NON-NLS
            encoded = null;
        }

        return encoded;
    }


    @Override
    protected byte[] encryptAlt(byte[] raw) {
        // There is no second scheme here, so this path is the same as encrypt.
        return encrypt(raw);
    }

    /**
     * Creates an instance of {@link Cipher} with {@code "RSA/ECB/PKCS1Padding"} transformation and
     * {@code "AndroidOpenSSL"} provider.
     *
     * @return true - if {@link Cipher} is initialized, false otherwise.
     */
    private boolean createCipher() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL"); //NON-NLS
            return true;
        } catch (Exception e) {
            PcLogger.error(logTag, "Cannot get cipher for RSA/ECB/PKCS1Padding", e); //NON-NLS
            return false;
        }
    }

    @Override
    protected boolean isReady() {
        // The order matters. The keystore must be loaded before the cipher and the key check use
        // it, and && stops at the first step that fails.
        return initKeyStore() && createCipher() && keyExists();
    }

    private void initPrivateKeyCipher(int mode) throws Exception {
        // The entry is cast to PrivateKeyEntry without a check. If the alias holds some other
        // entry type, a ClassCastException is thrown before the try and initCipher catches it.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
        try {
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            cipher.init(mode, privateKey);
        } catch (ClassCastException e) {
            PcLogger.error(logTag, "Cannot cast RSA private key", e); //NON-NLS
            cipher.init(mode, privateKeyEntry.getPrivateKey());
        }
    }

    /**
     * Generates a new RSA key pair entry within {@link #keyPairGenerator} with {@code "AndroidKeyStore"}
     * provider and stores keys into secure {@link java.security.KeyStore.PrivateKeyEntry}.
     * The new key will be automatically saved into KeyStore.
     *
     * @return true - if a new RSA key was generated successfully, false - otherwise.
     */
    private boolean generateKey() {
        if (initKeyPairGenerator()) {
            try {
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                // The certificate is valid from now for 30 years. The key size is fixed at 2048
                // bits, so each PKCS#1 v1.5 block holds at most 245 bytes of plaintext.
                endDate.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=PCSDK, O=Android Authority")) //NON-NLS
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate.getTime())
                        .setEndDate(endDate.getTime())
                        .setKeySize(2048)
                        .build();


                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
                PcLogger.info(logTag, "new RSA key has been generated"); //NON-NLS
                return true;
            } catch (Exception e) {
                PcLogger.error(logTag, "Cannot generate RSA key pair", e); //NON-NLS
                return false;
            }
        } else {
            PcLogger.error(logTag, "Cannot get KeyPairGenerator");
            return false;
        }
    }

    private boolean initCipher(int mode) {
        try {
            // The keystore is reloaded before every init, so entries added or deleted since the
            // last call are seen.
            keyStore.load(null);
            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(mode);
                    break;
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(mode);
                    break;
                // Any mode other than encrypt or decrypt is rejected without touching the cipher.
                default:
                    return false;
            }
        } catch (Exception e) {
            PcLogger.error(logTag, "Caught exception while initializing cipher", e); //NON-NLS
            return false;
        }
        return true;
    }

    /**
     * Init the {@link #cipher} using the public part of the RSA key.
     *
     * @param mode Mode of initialization for Cipher.
     * @throws Exception if the key entry cannot be read or the cipher cannot be initialized.
     */
    private void initPublicKeyCipher(int mode) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
        try {
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            cipher.init(mode, publicKey);
        } catch (ClassCastException e) {
            PcLogger.error(logTag, "Cannot cast RSA public key", e); //NON-NLS
            // If the certificate key is not an RSAPublicKey instance, it is still passed to the
            // cipher as a generic key.
            cipher.init(mode, privateKeyEntry.getCertificate().getPublicKey());
        }
    }

    @Override
    protected boolean deleteKey() {
        PcLogger.info(logTag, "deleteInvalidKey"); //NON-NLS

        boolean deleted;
        if (initKeyStore()) {
            try {
                // Deleting an alias that does not exist is counted as success. The next isReady()
                // then makes a new key pair, and data encrypted earlier can no longer be
                // decrypted.
                keyStore.deleteEntry(keyAlias);
                deleted = true;
            } catch (Exception e) {
                PcLogger.error(logTag, "Caught exception while deleting key", e); //NON-NLS
                deleted = false;
            }
        } else {
            PcLogger.error(logTag, "Cannot get KeyStore"); //NON-NLS
            deleted = false;
        }

        return deleted;
    }
}
