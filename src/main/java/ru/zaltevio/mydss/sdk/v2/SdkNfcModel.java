/*
 * Adds a PIN flow for keys on a keys source on top of FingerprintViewModel, driven by the
 * view-model state. State -25 is a pending key-PIN request. requestPinForKeys saves the current
 * credentials type and enters that state; provideCredentials restores the type and hands the PIN
 * to provideKeysPin. tryDecryptAndSubmitPassword can recover that PIN from a fingerprint-protected
 * ProtectionItem. In state -30 the keys source PIN is encrypted with the biometric cipher into
 * pinProtection, and finishing fingerprint registration then moves to state -26; other states
 * defer to the superclass.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Cipher;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

abstract class SdkNfcModel extends FingerprintViewModel {
    /**
     * Salt holds the cipher output and size holds the PIN length in bytes. It is either loaded by
     * serial number in resolvePinProtection or created by encryptPin.
     */
    protected ProtectionItem pinProtection;
    protected KeysSourceIdentifier keysSourceIdentifier;
    protected KeysSource keysSource;

    /**
     * The credentials type active before requestPinForKeys switched to state -25;
     * provideCredentials restores it.
     */
    __ui_viewmodels_DSSViewModelWithUser.CredentialsType previousCredentials;

    public boolean init() {
        return true;
    }

    /**
     * Masks the PIN bytes with a fixed key through encodeWithKey and encrypts the result with
     * cryptoObject's cipher. It stores that output with the PIN length in an unnamed
     * ProtectionItem. cryptoObject must already be set up for encryption, as
     * canUseFingerprintInsteadOfPassword does. Returns false when there is no cipher or any step
     * throws.
     */
    private boolean encryptPin(byte[] pinBytes) {
        String aesKey = "12345678901234567890123456789012";

        try {
            if (cryptoObject.getCipher() == null) {
                DssLog.error("DSSNfcModel", "Cipher is not available for encryption");
                return false;
            }

            byte[] protectedKey = aesKey.getBytes(StandardCharsets.UTF_8);
            protectedKey = CryptoHelper2.getInstance().encodeWithKey(
                    protectedKey,
                    pinBytes
            );

            byte[] result = cryptoObject.getCipher().doFinal(protectedKey);
            if (result == null) {
                DssLog.error("DSSNfcModel", "Encryption operation failed");
            }

            // The stored length is passed back to decodeWithKey when the PIN is recovered.
            final ProtectionItem protectionItem = new ProtectionItem(
                null, result, pinBytes.length
            );
            this.pinProtection = protectionItem;

            DssLog.info("DSSNfcModel", "Encrypted pin, new protection method must be saved");
        } catch (Exception e) {
            DssLog.error("DSSNfcModel", "Failed to encrypt password", e);
            return false;
        }

        return true;
    }

    /**
     * In state -25 this reverses encryptPin. It decrypts the stored salt with the cipher unlocked
     * by the fingerprint, then decodes it with the same fixed key and the stored length. The text
     * is submitted through provideCredentials, which in this state routes it to provideKeysPin.
     * Any failure shows a fingerprint-failure message whose close action does nothing.
     */
    @Override
    protected void tryDecryptAndSubmitPassword() {
        DssLog.invoked("DSSNfcModel", "tryDecryptAndSubmitPassword() with state " + getStateValue());

        if (getStateValue() == -25) {
            byte[] decryptedPassword;
            byte[] decodedPassword;
            try {
                decryptedPassword = cryptoObject.getCipher().doFinal(pinProtection.getSalt());

                decodedPassword = CryptoHelper2.getInstance().decodeWithKey(
                        "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8),
                        decryptedPassword,
                        pinProtection.getSize()
                );

                final String stringPassword = new String(decodedPassword);
                DssLog.info("DSSNfcModel", "Successfully decrypted password");

                provideCredentials(stringPassword);
            } catch (Exception e) {
                DssLog.error("DSSNfcModel", "Caught exception trying to decrypt password", e);

                setMessage(new UiMessage()
                        .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
                        .setDescription(new DSSError(DSSError.DSS_ERROR_GENERAL).getMessage())
                        .setPrimaryAction(
                                getString(R.string.dsssdk_action_close),
                                () -> {}
                        )
                );
            }
        } else {
            super.tryDecryptAndSubmitPassword();
        }
    }

    /**
     * The current type is saved before it is overwritten, so provideCredentials can restore it;
     * the state change comes last.
     */
    protected void requestPinForKeys(__ui_viewmodels_DSSViewModelWithUser.CredentialsType credentialsType) {
        previousCredentials = this.credentialsType;
        this.credentialsType = credentialsType;
        setState(-25);
    }

    /**
     * Takes the hex text between the last '_' before the last backslash and that backslash, and
     * returns it in decimal. For example, "abc_1F\name" gives "1F", which becomes "31". Without a
     * backslash or underscore the whole name is returned. Text that does not parse as an int, such
     * as "FFFFFFFF", is returned as the raw hex.
     */
    protected String getSerialNumber(String container) {
        int sPos = container.lastIndexOf('\\');
        if (sPos == -1) {
            DssLog.error("DSSNfcModel", "Failed parse container name: " + container + ",  not found suffix s/n");
            return container;
        }
        int pos = container.substring(0, sPos).lastIndexOf('_');
        if (pos == -1) {
            DssLog.error("DSSNfcModel", "Failed parse container name: " + container + ", not found prefix s/n");
            return container;
        } else {
            pos+=1;
            try {
                String serialHex = container.substring(pos, sPos);
                int serialDec = Integer.parseInt(serialHex, 16);
                DssLog.info("DSSNfcModel", "Got serialnumber: " + serialDec);
                return String.valueOf(serialDec);
            } catch (NumberFormatException ex) {
                DssLog.error("DSSNfcModel", "Failed convert serial number to DEC", ex);
                return container.substring(pos, sPos);
            }
        }
    }

    /**
     * Loads the stored ProtectionItem for the key's serial number. Returns false when none exists,
     * when the item is invalidated (null salt and size 0), or when no decrypt CryptoObject can be
     * created. In that last case all protection items are invalidated and the item is reloaded.
     * accessKeyInvalidated is cleared first and set in the latter two cases. True means
     * pinProtection and cryptoObject are ready for decryption.
     */
    protected boolean resolvePinProtection(KeyInfo key) {
        accessKeyInvalidated = false;
        String serialNumber = getSerialNumber(key.containerName);
        if (serialNumber != null) {
            pinProtection = _StorageManager.getInstance().findProtectionItem(serialNumber);
            DssLog.info("DSSNfcModel", "pinProtection = " + pinProtection);
        } else {
            DssLog.warning("DSSNfcModel", "Failed to get serial number for " + key.containerName);
        }

        if (pinProtection == null) {
            DssLog.info("DSSNfcModel", "Pin protection not found");
            return false;
        } else {
            if (pinProtection.getSalt() == null && pinProtection.getSize() == 0) {
                DssLog.warning("DSSNfcModel", "Protection item " + pinProtection.getName() + " is invalidated");
                accessKeyInvalidated = true;
                return false;
            }

            cryptoObject = CryptoHelper2.getInstance().createCryptoObject(Cipher.DECRYPT_MODE);
            if (cryptoObject == null) {
                _StorageManager.getInstance().invalidateProtectionItems();
                pinProtection = _StorageManager.getInstance().findProtectionItem(serialNumber);
                accessKeyInvalidated = true;
                return false;
            }
        }

        return true;
    }

    /**
     * Scans the stored key pairs for the configured provider type and returns the first whose
     * certificateId equals keyId, or null. A null keyId never matches.
     */
    protected KeyInfo findKeyInfo(String keyId) {
        List<KeyInfo> storedKeys = _StorageManager.getInstance().findKeyPairs(SecuritySettings.providerType);
        KeyInfo found = null;
        for (KeyInfo storedKey : storedKeys) {
            DssLog.debug("DSSNfcModel", "Found key info with certificate " + storedKey.certificateId);
            if (storedKey.certificateId != null && storedKey.certificateId.equals(keyId)) {
                found = storedKey;
                break;
            }
        }

        return found;
    }

    /**
     * In state -30, keysSource must be KeysSourcePinAccessible, or the cast throws out of this
     * method. Its PIN is encoded as UTF-8 and encrypted by encryptPin.
     */
    @Override
    protected boolean protectWithFingerprint() {
        if (getStateValue() == -30) {
            byte[] bytesPassword = ((KeysSourcePinAccessible)keysSource).getPin().getBytes(StandardCharsets.UTF_8);
            if (bytesPassword == null) {
                DssLog.error("DSSNfcModel", "Failed to decrypt previously encrypted pin");
                return false;
            }

            return encryptPin(bytesPassword);
        } else {
            return super.protectWithFingerprint();
        }
    }

    /**
     * While a key PIN is requested, the default depends only on isFingerprintForPin.
     */
    @Override
    protected boolean isFingerprintUsedByDefault() {
        DssLog.invoked("DSSNfcModel", "isFingerprintUsedByDefault() with state " + getStateValue());
        if (getStateValue() == -25) {
            return isFingerprintForPin();
        } else {
            return super.isFingerprintUsedByDefault();
        }
    }

    /**
     * The superclass decides only outside state -30 and when storing with OS protection is denied.
     * Otherwise this method returns true only if biometrics are available, preparation succeeds
     * and an encrypt CryptoObject is created; that object is kept for encryptPin.
     */
    @Override
    protected boolean canUseFingerprintInsteadOfPassword() {
        DssLog.invoked("DSSNfcModel", "canUseFingerprintInsteadOfPassword() with state " + getStateValue());
        if (
                getStateValue() != -30 &&
                SecuritySettings.isDenyStoreWithOSProtection()
        ) {
            return super.canUseFingerprintInsteadOfPassword();
        } else {
            if (CryptoHelper2.getInstance().isBiometricAvailable()) {
                DssLog.info("DSSNfcModel", "Biometric authentication is available on the device");
                if (CryptoHelper2.getInstance().prepareBiometric()) {
                    DssLog.info("DSSNfcModel", "Successfully prepared to use biometric authentication");
                    this.cryptoObject = CryptoHelper2.getInstance().createCryptoObject(Cipher.ENCRYPT_MODE);
                    if (cryptoObject != null) {
                        DssLog.info("DSSNfcModel", "CryptoObject is ready for ciphering");
                        return true;
                    }
                }
            }
        }

        return false;
    }

    abstract boolean isFingerprintAvailable();

    abstract boolean isFingerprintForPin();

    abstract void provideKeysPin(String pin);

    /**
     * In state -25 the credentials type is restored before the PIN goes to provideKeysPin.
     * DSS_ERROR_OK is then returned, since provideKeysPin returns nothing to check.
     */
    @Override
    protected DSSError provideCredentials(String pin) {
        if (getStateValue() == -25) {
            this.credentialsType = previousCredentials;
            provideKeysPin(pin);
            return new DSSError(DSSError.DSS_ERROR_OK);
        } else {
            return super.provideCredentials(pin);
        }
    }

    /**
     * In state -30 the state moves to -26 and takeForGranted is not used.
     */
    @Override
    protected void finishRegisteringNewFingerprint(boolean takeForGranted) {
        DssLog.invoked("DSSNfcModel", "finishRegisteringNewFingerprint() with state " + getStateValue());
        if (getStateValue() == -30) {
            setState(-26);
        } else {
            super.finishRegisteringNewFingerprint(takeForGranted);
        }
    }

    /**
     * In state -27 the PIN is read directly from keysSource, which must be
     * KeysSourcePinAccessible.
     */
    @Override
    protected String getDecryptedPasswordAsString() {
        if (getStateValue() == -27) {
            return ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            return super.getDecryptedPasswordAsString();
        }
    }

}
