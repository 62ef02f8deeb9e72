package ru.zaltevio.mydss.sdk.v2;

import java.util.List;
import java.util.Objects;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoRestorationCallback;

/**
 * Asymmetric keys manager
 */
@SuppressWarnings("unused")
public final class DSSKeysManagerNonQual extends CallbackInvoker {
    /**
     * Gets all keys in storage for the user passed
     *
     * @param user {@link DSSUser}
     * @return list of keys for user specified
     */
    public static List<KeyInfo> getKeysForUser(DSSUser user) {
        DssLog.invoked("DSSKeysManagerNonQual", "getKeysForUser() for " + user);
        return _StorageManager.getInstance().findKeyPairs(user.dssUserId);
    }

    /**
     * Generates a key pair in the keys source given on a background thread and stores it.
     *
     * @param user     {@link DSSUser}
     * @param info     {@link KeyInfo} describing the key pair to create
     * @param keysSource {@link KeysSource} supplying PIN, PUK and media filter
     * @param callback {@link DSSKeyInfoCallback}
     */
    public static void createKeyPair(DSSUser user, KeyInfo info, KeysSource keysSource, DSSKeyInfoCallback callback) {
        DssLog.invoked("DSSKeysManagerNonQual", "createKeyPair() for " + user);
        // The native key generation runs on a new thread, so the callback is always invoked off
        // the caller's thread.
        new Thread(() -> {
            DssLog.info("DSSKeysManagerNonQual", "Creating key with provider " + info.provName + " of type " + info.provType + " in container named " + info.containerName);
            String pin;
            // A local generic source derives its PIN from the user ID, so no PIN is stored or
            // asked for. Other PIN-accessible sources supply their own PIN.
            if (keysSource instanceof KeysSourceLocalGeneric) {
                pin = KeyInfo.generatePin(user.dssUserId);
            } else if (keysSource instanceof KeysSourcePinAccessible) {
                KeysSourcePinAccessible pinSrc = (KeysSourcePinAccessible) keysSource;
                pin = pinSrc.getPin();
            } else {
                pin = null;
            }
            // A source with no PIN, or an empty one, fails with error 4 before the native library
            // is called.
            if (pin == null || pin.isEmpty()) {
                finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                return;
            }
            String puk;
            if (keysSource instanceof KeysSourcePukInitializable) {
                puk = ((KeysSourcePukInitializable) keysSource).getPuk();
                // A null PUK is still passed to the native call; only a non-null PUK is logged.
                if (puk != null) {
                    DssLog.info("DSSKeysManagerNonQual", "Creating key with set PUK-code");
                }
            } else {
                puk = null;
            }
            String mediaFilter;
            if (keysSource instanceof KeysSourceMediaQuerable) {
                mediaFilter = ((KeysSourceMediaQuerable) keysSource).getMediaFilter();
                DssLog.info("DSSKeysManagerNonQual", "Creating key with media filter: " + mediaFilter);
            } else {
                mediaFilter = null;
            }
            // A one-element array carries the native result code out beside the returned container
            // name.
            int[] resultMutable = new int[1];
            String assignedContainerName = DSSNativeLibraryWrapper.createKey(info.provName, info.provType, info.exportable, info.containerName, pin, puk, mediaFilter, resultMutable);
            int result = resultMutable[0];
            DssLog.info("DSSKeysManagerNonQual", "Generated key pair with result: 0x" + Integer.toHexString(result));
            // native result codes are mapped to SDK error codes
            switch(result) {
                // On success the requested container name is replaced by the full name the native
                // library assigned, then stored. A storage failure reports error 6, although the
                // key already exists in the container.
                case 0 :
                    DssLog.info("DSSKeysManagerNonQual", "Assigned full container name " + assignedContainerName);
                    info.containerName = assignedContainerName;
                    boolean rc = _StorageManager.getInstance().addKeyPair(info);
                    if (rc) {
                        finishWithSuccess(callback, user, info);
                    } else {
                        finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                    }
                    break;
                // These negative values are native error codes written as signed 32-bit ints; they
                // are logged in hex above.
                case -2146434961 :
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PUK_NOT_SET));
                    break;
                case -2146434965 :
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT));
                    break;
                case -2146434962 :
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_USER_CANCELED));
                    break;
                // Unmapped native codes are reported as error 37 carrying the raw code.
                default: finishWithError(callback, new DSSError(37, result));
            }
        }).start();
    }

    /**
     * Variant of
     * {@link #createKeyPair(DSSUser, KeyInfo, KeysSource, DSSKeyInfoCallback)}
     * using a new {@link KeyInfo} for the user and {@link KeysSourceLocalGeneric} source.
     *
     * @param user     {@link DSSUser}
     * @param callback {@link DSSKeyInfoCallback}
     */
    public static void createKeyPair(DSSUser user, DSSKeyInfoCallback callback) {
        DssLog.invoked("DSSKeysManagerNonQual", "createKeyPair() [default] for " + user);
        DSSKeysManagerNonQual.createKeyPair(user, new KeyInfo(user.dssUserId), new KeysSourceLocalGeneric(), callback);
    }

    /**
     * Create a key backup.
     * This will require you to specify some kind of user password to access backup on the other
     * side.
     *
     * @param keyInfo {@link KeyInfo} - entity defining key pair to create backup for
     * @param userPassword  user`s password
     * @param callback {@link DSSKeyInfoBackupCallback} with callback on success or error
     */
    public static void createBackup(KeyInfo keyInfo, String userPassword, DSSKeyInfoBackupCallback callback) {
        createBackup(keyInfo, userPassword, null, callback);
    }

    /**
     * Create a key backup.
     * This will require you to specify some kind of user password to access backup on the other
     * side.
     *
     * @param keyInfo {@link KeyInfo} - entity defining key pair to create backup for
     * @param userPassword  user`s password
     * @param pinCode pin-code of key to backup, or null to use the generated one
     * @param callback {@link DSSKeyInfoBackupCallback} with callback on success or error
     */
    public static void createBackup(KeyInfo keyInfo, String userPassword, String pinCode, DSSKeyInfoBackupCallback callback) {
        DssLog.invoked("DSSKeysManagerNonQual", "createBackup() for " + keyInfo);
        // userPassword is dereferenced directly, so null throws instead of reporting error 4.
        if (userPassword.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
        } else {
            // Only local generic and local PIN sources can be backed up; other sources, such as
            // tokens, fail with error 34.
            boolean acceptable = keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric) || keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.LOCAL);
            if (!acceptable) {
                finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
                return;
            }
            // A null PIN falls back to the generated one, which suits local generic keys; an
            // explicitly empty PIN is rejected below.
            if (pinCode == null) {
                pinCode = KeyInfo.generatePin(keyInfo.userId);
            }
            if (pinCode == null || pinCode.isEmpty()) {
                finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
            } else {
                // The PIN is copied to an effectively final variable so the lambda can capture it.
                String finalPinCode = pinCode;
                new Thread(() -> _BackupsManager.exportKeysBackup(keyInfo, finalPinCode, userPassword, callback)).start();
            }
        }
    }

    /**
     * Attempts to remove key pair from token
     *
     * @return {@link DSSError} with code 0 on success, otherwise an error carrying the native result code
     */
    public static DSSError deleteKeyPair(KeyInfo keyInfo) {
        DssLog.invoked("DSSKeysManagerNonQual", "deleteKeyPair() for " + keyInfo);
        int resultCode = DSSNativeLibraryWrapper.deleteKeyPair(keyInfo.provName, keyInfo.provType, keyInfo.containerName);
        DssLog.info("DSSKeysManagerNonQual", "Deleted key with result: " + resultCode);
        if (resultCode == 0) {
            _StorageManager.getInstance().deleteKeyPair(keyInfo);
        }
        return (resultCode == 0 ? new DSSError(DSSError.DSS_ERROR_OK) : new DSSError(37, resultCode));
    }

    /**
     * Returns the source of the first stored key whose certificate ID equals certificateId, null
     * included, or null when no key matches.
     */
    public static KeysSourceIdentifier getKeysSourceIdentifier(DSSUser user, String certificateId) {
        return getKeysForUser(user)
                .stream()
                .filter(key -> Objects.equals(key.certificateId, certificateId))
                .findFirst()
                .map(KeyInfo::getKeysSourceIdentifier)
                .orElse(null);
    }

    /**
     * Delegate for external client to perform restoration of backup to the device.
     *
     * @param backupPath Path to backup
     * @param backupPassword Backup password
     * @param callback {@link DSSKeyInfoRestorationCallback} containing delegate-methods for calling in different cases
     */
    public static void restoreBackup(String backupPath, String backupPassword, DSSKeyInfoRestorationCallback callback) {
        restoreBackup(backupPath, backupPassword, null, callback);
    }

    /**
     * Delegate for external client to perform restoration of backup to the device.
     *
     * @param backupPath Path to backup
     * @param backupPassword Backup password
     * @param oldUserId old user ID, may be null
     * @param callback {@link DSSKeyInfoRestorationCallback} containing delegate-methods for calling in different cases
     */
    public static void restoreBackup(String backupPath, String backupPassword, String oldUserId, DSSKeyInfoRestorationCallback callback) {
        DssLog.invoked("DSSKeysManagerNonQual", "importFromBackup()");
        // Only an empty password is rejected here; a null password throws.
        if (backupPassword.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
        } else {
            new Thread(() -> _BackupsManager.restoreKeysBackup(backupPath, backupPassword, oldUserId, callback)).start();
        }
    }

    /**
     * Returns list of all keys in storage. Prefer {@link #getKeysForUser(DSSUser)}
     *
     * @return list of keys in storage
     */
    public static List<KeyInfo> listKeys() {
        DssLog.invoked("DSSKeysManagerNonQual", "listKeys()");
        return _StorageManager.getInstance().getKeyPairs();
    }
}
