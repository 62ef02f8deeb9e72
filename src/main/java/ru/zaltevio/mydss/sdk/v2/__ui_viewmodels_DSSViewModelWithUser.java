/*
 * Drives the credential screens for the user taken from SessionCoordinator. It checks whether that
 * user is activated and ready to sign, accepts a password, PIN or activation code, and maintains a
 * biometric protection item that can stand in for the password. Wrong password attempts are
 * counted and saved in the user record together with a corrected timestamp. calculatePeriod and
 * the delay timer turn that count into a countdown. Results reach the UI as setState/postState
 * codes and UiMessage dialogs. initialize must run first, because most methods read user and
 * protectionItem.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Intent;

import androidx.biometric.BiometricPrompt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSQRCodeCallback;

/**
 *  The model for negotiating about having user's entity
 */
public abstract class __ui_viewmodels_DSSViewModelWithUser extends BaseDssViewModel {

    /**
     * Exponent offset in calculatePeriod. Under a Medium or Strong policy, exactly this many wrong
     * attempts gives a 30-second period, and each further attempt doubles it.
     */
    public static final int NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS = 5;

    /**
     * provideCredentials treats ACTIVATION_REQUIRED input as an activation code and every other
     * value as a password submission. checkKey switches between the first two values.
     */
    protected enum CredentialsType {
        PASSWORD_OR_PIN,
        ACTIVATION_REQUIRED,  // The user is not activated yet
        NEW_PIN_FOR_KEYS,
        REQUIRED_PIN_FOR_KEYS
    }

    /**
     * Currently working user, which credentials are generally needed in the password screen
     */
    protected DSSUser user;

    /**
     * [Nullable] qrCodeKinit used for user activation
     */
    protected DSSQRCodeKinit qrCodeKinit;

    /**
     * [Nullable] Encrypted password or PIN
     */
    protected byte[] encryptedPassword;

    /**
     * Length of the password/PIN held in encryptedPassword
     */
    protected int encryptedPasswordLength;

    /**
     * [Nullable] Stored biometric protection of the user's password
     */
    protected ProtectionItem protectionItem;

    /**
     * CryptoObject for BiometricPrompt.authenticate()
     */
    protected BiometricPrompt.CryptoObject cryptoObject;

    /**
     * Set by canAccessKeyForPasswordDecryption when the stored item or its key is unusable. A
     * successful provideCredentials then stores the password and reports state -13 instead of -12.
     */
    protected boolean accessKeyInvalidated;

    /**
     * The activation code's length, which the registration takes from the service's policy; with
     * 0 the keypad takes 6 digits.
     */
    protected int retryCounter;
    /**
     * Created lazily by startDelayTimer. It is cancelled and nulled by stopDelayTimer, by
     * onWorkInterrupted, or by its own tick once period drops below zero.
     */
    protected Timer statusCheckupTimer;

    /**
     * Stays PASSWORD_OR_PIN until checkKey finds the user not activated.
     */
    protected CredentialsType credentialsType = CredentialsType.PASSWORD_OR_PIN;

    /**
     * Cached by getPasswordPolicy; null means it is read again from the user.
     */
    private _Password.PasswordPolicy passwordPolicy;
    /**
     * Empty until tryExtractWeakPasswordDictionary loads it, and only a Medium policy triggers
     * that load.
     */
    private Set weakPasswordDictionary = new HashSet<String>();
    /**
     * Countdown that the delay timer lowers by one per one-second tick.
     */
    private int period;
    /**
     * -1 means the value has not yet been read from the user record. The timestamp field below
     * uses the same marker.
     */
    private int wrongAttemptCount = -1;
    private long lastWrongAttemptTime = -1;

    // Stores the wrong attempt count together with the current time in the user record
    private void saveAttemptState(int newCount) {
        // Uses the corrected clock from TimeSync rather than the raw device time.
        long newTimestamp = _MyDssCore.getTimeSync().getCorrectedTimeMillis();
        user.wrongAttemptsCount = Base64Utils.protect(ByteUtils.intToBytes(newCount));
        user.lastWrongAttemptTime = Base64Utils.protect(ByteUtils.longToBytes(newTimestamp));
        // The record is written before the cached fields change, so the getters return the new
        // values without reading the record again.
        _StorageManager.getInstance().updateRecord2(user);
        wrongAttemptCount = newCount;
        lastWrongAttemptTime = newTimestamp;
    }

    /**
     * Checks only device availability and readiness. Unlike canUseFingerprintInsteadOfPassword, it
     * ignores the user's flag and creates no CryptoObject.
     */
    protected boolean canRequestFingerprintForPasswordDecryption() {
        boolean canRequest = CryptoHelper2.getInstance().isBiometricAvailable()
                && CryptoHelper2.getInstance().isBiometricReady();
        return canRequest;
    }

    /**
     * Checks run in order: the user's flag, device availability, readiness, and finally a
     * CryptoObject. The first failed check returns false.
     */
    protected boolean canUseFingerprintInsteadOfPassword() {
        if (user.isDenyStoreWithOSProtection()) {
            return false;
        } else {
            DssLog.info("DSSSharedViewModel", "DSSUser's flags allow using biometric protection");
        }
        if (CryptoHelper2.getInstance().isBiometricAvailable()) {
            DssLog.info("DSSSharedViewModel", "Biometric authentication is available on the device");
        } else
            return false;
        if (CryptoHelper2.getInstance().isBiometricReady()) {
            DssLog.info("DSSSharedViewModel", "Successfully prepared to use biometric authentication");
        } else
            return false;
        // Storing the result in cryptoObject is a required side effect, because
        // tryUseFingerprintInsteadOfPassword encrypts with this object's cipher.
        boolean result = ((cryptoObject = CryptoHelper2.getInstance().getCryptoObject(1)) != null);
        if (result) {
            DssLog.info("DSSSharedViewModel", "CryptoObject is ready for ciphering");
        }
        return result;
    }

    /**
     * Both failure cases report state -11. credentialsType tells the screen whether to ask for an
     * activation code or a password.
     */
    protected boolean checkKey() {
        if (!user.isActivated()) {
            // User is not activated
            credentialsType = CredentialsType.ACTIVATION_REQUIRED;
            setState(-11);
            return false;
        }

        if (!user.isReadyToSign()) {
            // A valid password is needed to access the key
            credentialsType = CredentialsType.PASSWORD_OR_PIN;
            setState(-11);
            return false;
        }

        return true;
    }

    /**
     * true persists the protectionItem built by tryUseFingerprintInsteadOfPassword; false removes
     * the user's stored item. Both paths end in state -12.
     */
    protected void finishRegisteringNewFingerprint(boolean usedValidCryptoObject) {
        if (usedValidCryptoObject) {
            // Let's stay with the new fingerprint method
            DssLog.info("DSSSharedViewModel", "Renewed protection item for " + user.keyName + ": " + _StorageManager.getInstance().replaceProtectionItem(protectionItem));
        } else {
            DssLog.info("DSSSharedViewModel", "Removed invalidated protection for " + user.keyName + ": " + _StorageManager.getInstance().removeProtectionItem(user.keyName));
        }

        setState(-12);
    }

    /**
     * Returns the first encryptedPasswordLength bytes of encryptedPassword via copyPrefix. Both
     * fields are set only by setEncryptedPassword.
     */
    protected byte[] getDecryptedPassword() {
        return Base64Utils.copyPrefix(encryptedPassword, encryptedPasswordLength);
    }

    protected String getDecryptedPasswordAsString() {
        return new String(Base64Utils.copyPrefix(encryptedPassword, encryptedPasswordLength), StandardCharsets.UTF_8);
    }

    /**
     * A subclass whose isUserRequiredImmediately returns false skips loading, leaving user and
     * protectionItem unset. Any exception becomes a false result.
     */
    @Override
    protected boolean initialize(Intent intent) {
        try {
            if (!isUserRequiredImmediately()) {
                return true;
            }
            user = SessionCoordinator.getInstance().getUser();
            if (user == null) {
                DssLog.error("DSSSharedViewModel", "Failed to find target DSSUser");
                return false;
            }
            protectionItem = _StorageManager.getInstance().findProtectionItem(user.keyName);
            return true;
        } catch (Exception e) {
            DssLog.error("DSSSharedViewModel", "Caught exception when initializing ViewModel", e);
            return false;
        }
    }

    /**
     * Expects setEncryptedPassword to have run earlier, and canUseFingerprintInsteadOfPassword to
     * have prepared cryptoObject.
     */
    protected boolean protectWithFingerprint() {
        byte[] password = getDecryptedPassword();
        if (null == password) {
            DssLog.error("DSSSharedViewModel", "Failed to decrypt previously encrypted password");
            return false;
        }
        return tryUseFingerprintInsteadOfPassword(password);
    }

    // Should be called by UI after getting password.
    protected void protectWithPIN(String password) {
        // On failure the view model closes with a hardware-encryption error and protectionItem is
        // left untouched. On success, clearing protectionItem makes isFingerprintUsedByDefault
        // return false.
        if (!setEncryptedPassword(password)) {
            closeWithError(new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION));
            return;
        }
        protectionItem = null;
    }

    /**
     * Only updates the in-memory field with the corrected time. Unlike saveAttemptState, it does
     * not call updateRecord2.
     */
    protected void saveUser() {
        user.lastPasswordChange = Base64Utils.protect(ByteUtils.longToBytes(_MyDssCore.getTimeSync().getCorrectedTimeMillis()));
    }

    /**
     * Fails only when Base64Utils.protect returns null. For the two-character input "pé", the
     * stored length is 3 bytes.
     */
    protected boolean setEncryptedPassword(String p1) {
        encryptedPassword = Base64Utils.protect(p1.getBytes(StandardCharsets.UTF_8));
        if (null == encryptedPassword) {
            return false;
        } else {
            // Stores the UTF-8 byte count, so getDecryptedPassword returns all the encoded bytes.
            encryptedPasswordLength = p1.getBytes(StandardCharsets.UTF_8).length;
            return true;
        }
    }

    /**
     * Reverses tryUseFingerprintInsteadOfPassword: first the authenticated cipher from
     * canAccessKeyForPasswordDecryption, then CryptoHelper2.decrypt with the stored size. Only a
     * success returns early; every other path ends in the failure dialog.
     */
    protected void tryDecryptAndSubmitPassword() {
        DSSError error = new DSSError(DSSError.DSS_ERROR_GENERAL);
        // An exception skips every assignment to error, so the dialog shows DSS_ERROR_GENERAL.
        try {
            // Decrypt the stored data with the biometric cipher
            byte[] t1 = cryptoObject.getCipher().doFinal(protectionItem.getSalt());
            // Decrypt the password itself
            byte[] t2 = CryptoHelper2.getInstance().decrypt("12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8), t1, protectionItem.getSize());
            String tmp = new String(t2);
            DssLog.info("DSSSharedViewModel", "Successfully decrypted password");
            DSSError submitResult = DSSUsersManagerNonQual.submitPassword(user, tmp);
            // Type 0 is treated as success. On that branch the wrong-attempt count is reset to 0
            // before state -12.
            if (submitResult.getType() == 0) {
                // false by default. A subclass that returns true also keeps the password, and
                // fails with a hardware-encryption error if storing it fails.
                if (needSaveEncryptedPassword()) {
                    // Keep the password encrypted in the view model
                    if (setEncryptedPassword(tmp)) {
                        saveAttemptState(0);
                        setState(-12);
                        return;
                    } else {
                        error = new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION);
                    }
                } else {
                    saveAttemptState(0);
                    setState(-12);
                    return;
                }
            } else {
                DssLog.error("DSSSharedViewModel", "Submitted password with result " + submitResult.getType());
                error = submitResult;
            }
        } catch (Exception e) {
            DssLog.error("DSSSharedViewModel", "Caught exception trying to decrypt password", e);
        }

        // The close action is an empty Runnable, so pressing it does nothing beyond what the
        // dialog does itself.
        UiMessage msg = new UiMessage()
            .setTitleId(R.string.dsssdk_dialog_fingerprint_usage_failed)
            .setDescription(error.getMessage())
            .setPrimaryAction(getString(R.string.dsssdk_action_close), () -> {
            });
        setMessage(msg);
    }

    public void tryExtractWeakPasswordDictionary() {
        if (getPasswordPolicy() != _Password.PasswordPolicy.Medium) {
            return;
        }
        // Looks up a raw resource named weak_pass in the app's package by name. A result of 0
        // means no such resource, and the old set is kept.
        int resourceId = getContext().getResources().getIdentifier("weak_pass", "raw", getContext().getPackageName());
        if (0 == resourceId) {
            DssLog.warning("DSSSharedViewModel", "No resource ID extracted for weak password dictionary");
            return;
        }
        try {
            InputStream inputStream = getContext().getResources().openRawResource(resourceId);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            ArrayList<String> passwords = new ArrayList<String>();
            String line;
            // Each line of the resource becomes one dictionary entry, so duplicate lines collapse
            // when the HashSet is built.
            while ((line = r.readLine()) != null) {
                passwords.add(line);
            }

            // The set is replaced only after the whole resource is read, so a read error leaves
            // the previous dictionary in place.
            weakPasswordDictionary = new HashSet<String>(passwords);
        } catch (Exception e) {
            DssLog.error("DSSSharedViewModel", "Cannot read content of raw resource for weak password dictionary " + resourceId, e);
        }
    }

    protected boolean tryUseFingerprintInsteadOfPassword(byte[] password) {
        try {
            Cipher cipher = null;
            // cryptoObject must have been prepared by canUseFingerprintInsteadOfPassword; a null
            // cryptoObject throws and is caught below as false.
            if (null == (cipher = cryptoObject.getCipher())) {
                DssLog.error("DSSSharedViewModel", "Cipher is not available for encryption");
                return false;
            }
            byte[] key = "12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8);
            byte[] encryptedPassword = CryptoHelper2.getInstance().encrypt(key, password);
            // The password is first encrypted by CryptoHelper2 and then passed through the
            // biometric cipher. tryDecryptAndSubmitPassword undoes these two steps in the reverse
            // order.
            byte[] encryptedKey = cipher.doFinal(encryptedPassword);
            if (null == encryptedKey) {
                DssLog.error("DSSSharedViewModel", "Encryption operation failed");
            }
            // Only the in-memory item is built, with the plain password length as its size;
            // finishRegisteringNewFingerprint persists it.
            protectionItem = new ProtectionItem(user.keyName, encryptedKey, password.length);
            DssLog.info("DSSSharedViewModel", "Encrypted password, new protection method must be saved");
            return true;
        } catch (Exception e) {
            DssLog.error("DSSSharedViewModel", "Failed to encrypt password", e);
            return false;
        }
    }

    /**
     * protectionItem must be non-null here. A false result with accessKeyInvalidated set makes the
     * next successful password entry re-protect the password.
     */
    protected boolean canAccessKeyForPasswordDecryption() {
        // In case accessing an invalidated item has already been requested before, reset the flag
        accessKeyInvalidated = false;
        // The protection item has no stored data left
        if (null == protectionItem.getSalt() && 0 == protectionItem.getSize()) {
            DssLog.warning("DSSSharedViewModel", "Protection item " + protectionItem.getName() + " is invalidated");
            accessKeyInvalidated = true;
            return false;
        }
        // This is the same helper call as in canUseFingerprintInsteadOfPassword, but with argument
        // 2 instead of 1.
        cryptoObject = CryptoHelper2.getInstance().getCryptoObject(2);
        boolean result = (null != cryptoObject);
        if (!result) {
            // The key for decryption is not accessible: invalidate the stored protection items
            // and reload the one of the current user
            _StorageManager.getInstance().invalidateProtectionItems();
            // After all items are invalidated, the current user's item is read back so the field
            // matches storage.
            protectionItem = _StorageManager.getInstance().findProtectionItem(user.keyName);
            accessKeyInvalidated = true;
            return false;
        }
        return true;
    }

    public long getLastWrongAttemptTime() {
        if (lastWrongAttemptTime == -1) {
            // Reads the first Long.BYTES (8) bytes of the protected timestamp. onWorkInterrupted
            // does not clear this cache.
            lastWrongAttemptTime = ByteUtils.bytesToLong(Base64Utils.copyPrefix(user.lastWrongAttemptTime, Long.BYTES));
        }
        return lastWrongAttemptTime;
    }

    public _Password.PasswordPolicy getPasswordPolicy() {
        if (passwordPolicy == null) {
            passwordPolicy = _Password.policyOf(user.getPasswordPolicy());
        }
        return passwordPolicy;
    }

    public int getWrongNumberOfAttempts() {
        if (wrongAttemptCount == -1) {
            // Reads the first Integer.BYTES (4) bytes of the protected counter.
            wrongAttemptCount = ByteUtils.bytesToInt(Base64Utils.copyPrefix(user.wrongAttemptsCount, Integer.BYTES));
        }
        return wrongAttemptCount;
    }

    /**
     * Unlike canUseFingerprintInsteadOfPassword, this check neither tests readiness nor creates a
     * CryptoObject.
     */
    protected boolean isFingerprintUsedByDefault() {
        return (protectionItem != null && !user.isDenyStoreWithOSProtection() && CryptoHelper2.getInstance().isBiometricAvailable());
    }

    @Override
    protected void onWorkInterrupted() {
        if (null != statusCheckupTimer) {
            DssLog.info("DSSSharedViewModel", "Cancelling statusCheckupTimer");
            statusCheckupTimer.cancel();
            statusCheckupTimer = null;
        }
        // Resetting these caches makes the next getters read the policy and attempt count from the
        // user record again.
        period = 0;
        wrongAttemptCount = -1;
        passwordPolicy = null;
    }

    protected DSSError provideCredentials(String inputString) {
        // A one-element array lets the anonymous callback assign the result. The lines after the
        // activate call read error[0].
        DSSError[] error = new DSSError[1];
        if (credentialsType == CredentialsType.ACTIVATION_REQUIRED) {
            if (null == qrCodeKinit) {
                // Both activation paths leave the wrong-attempt count unchanged.
                error[0] = user.activate(inputString);
                DssLog.info("DSSSharedViewModel", "Activated user with result: " + error[0].getType());
            } else {
                MyDss.activate(qrCodeKinit, inputString, new DSSQRCodeCallback() {
                    @Override
                    public void error(DSSError p1) {
                        error[0] = new DSSError(p1.getType());
                    }

                    @Override
                    public void success(DSSQRCodeKinit DSSQRCodeKinit) {
                        qrCodeKinit = DSSQRCodeKinit;
                        error[0] = new DSSError(DSSError.DSS_ERROR_OK);
                    }
                });
                DssLog.info("DSSSharedViewModel", "Activated kInit with result: " + error[0]);
            }
        } else {
            error[0] = DSSUsersManagerNonQual.submitPassword(user, inputString);
            DssLog.info("DSSSharedViewModel", "Submitted password with result " + error[0].getType());
            // A wrong password stores the count plus one, for example 4 to 5, and a correct one
            // stores 0.
            saveAttemptState((error[0].getType() != 0) ? getWrongNumberOfAttempts() + 1 : 0);
        }
        // On success, an invalidated key keeps the typed password for re-protection and reports
        // state -13. Otherwise the state is -12. A failure to store the password returns a
        // hardware-encryption error with no state change.
        if (error[0].getType() == 0) {
            if (accessKeyInvalidated) {
                if (!setEncryptedPassword(inputString)) {
                    error[0] = new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION);
                } else {
                    setState(-13);
                }
            } else {
                setState(-12);
            }
        }
        return error[0];
    }

    /**
     * Each call schedules a single tick 1000 ms later on the Timer's thread, so the caller must
     * call again for the next tick. Starting from period 1, the ticks reach 0 and then -1, and the
     * -1 tick cancels the timer.
     */
    public void startDelayTimer() {
        if (statusCheckupTimer == null) {
            statusCheckupTimer = new Timer();
        }
        statusCheckupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The state is posted even on the tick that cancels the timer, so the UI sees the
                // final negative value.
                --period;
                if (period < 0) {
                    statusCheckupTimer.cancel();
                    statusCheckupTimer = null;
                }
                postState(-14);
            }
        }, 1000);
    }

    /**
     * Cancels any pending tick and drops the timer; later calls do nothing.
     */
    public void stopDelayTimer() {
        if (this.statusCheckupTimer != null) {
            this.statusCheckupTimer.cancel();
            this.statusCheckupTimer = null;
        }

    }

    public int getPeriod() {
        return period;
    }

    public Set<String> getWeakPasswordDictionary() {
        return weakPasswordDictionary;
    }

    /**
     * Hook; a subclass returning false makes initialize skip loading the user.
     */
    protected boolean isUserRequiredImmediately() {
        return true;
    }

    /**
     * Hook; a subclass returning true makes tryDecryptAndSubmitPassword keep the decrypted
     * password.
     */
    protected boolean needSaveEncryptedPassword() {
        return false;
    }

    /**
     * The next getPasswordPolicy reads the policy from the user again.
     */
    public void resetPasswordPolicy() {
        this.passwordPolicy = null;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    /**
     * Stores the result in period and returns it. For Medium or Strong, 3 attempts give 2^-2*30 =
     * 7.5, truncated to 7, and 7 attempts give 2^2*30 = 120. Weak always gives 30.
     */
    public int calculatePeriod(int wrongNumberOfAttempts) {
        switch (getPasswordPolicy()) {
            case Weak:
                period = 30;
                break;
            case Medium:
            case Strong:
                double newPeriod = Math.pow(2, wrongNumberOfAttempts - NUMBER_OF_ATTEMPTS_BEFORE_SANCTIONS) * 30;
                // Math.pow overflows to infinity only for exponents above about 1023, for example
                // 2000 attempts; that case is capped like any other too-large value.
                if ((newPeriod == Double.POSITIVE_INFINITY) || (newPeriod == Double.NEGATIVE_INFINITY)) {
                    period = Integer.MAX_VALUE;
                } else if (newPeriod > Integer.MAX_VALUE) {
                    // At 32 attempts, 2^27*30 = 4026531840, which exceeds Integer.MAX_VALUE, while
                    // 31 attempts gives 2013265920 and fits.
                    period = Integer.MAX_VALUE;
                } else {
                    period = (int) newPeriod;
                }
                break;
            case NoPolicy:
                // Returns 0 without changing the stored period.
                return 0;
        }
        return period;
    }
}
