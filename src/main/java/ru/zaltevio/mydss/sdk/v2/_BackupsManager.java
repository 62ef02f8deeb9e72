/*
 * Builds and restores password-protected JSON backups of two kinds: a user's pair of symmetric
 * keys with its device metadata, and one signature key container copied from the app's
 * alrotia/keys directory. Each export serializes the secret part into an inner JSON object and
 * encrypts it with the recovery password through DSSNativeLibraryWrapper. It also stores an HMAC
 * of that plaintext, keyed with a KEK that Pbkdf2 derives from the same password and a salt built
 * from the user id. Each restore reverses this: parse the outer JSON, decrypt, trim to the
 * recorded dataLength, recompute and compare the HMAC, then rebuild the user or container. Results
 * go to the supplied callback through CallbackInvoker, and each failure path reports an error and
 * returns. Small private holder classes carry either data or a DSSError from the helpers back to
 * the public methods.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * All members are static and the class keeps no state besides the log tag; callers use it only
 * through its protected static methods.
 */
abstract class _BackupsManager {

    private static final String TAG = "BackupsManager";

    /**
     * Produces a user backup as a JSON string. The two symmetric keys are exported under the
     * recovery password first, then device metadata is built. Next the inner JSON (keys, optional
     * fingerprint, password policy) is encrypted as a whole, and an HMAC over its plaintext bytes
     * is computed. The result is marked version 2, so restoreUserBackup later derives its salt
     * through the digest branch of toVersionedBytes. Any failure ends with finishWithError and no
     * backup string is produced.
     */
    protected static void exportUserBackup(DSSUser userToExport, String recoveryPassword, DSSUserBackupCallback callback) {
        // The same UTF-8 password bytes serve three roles here: wrapping each key in
        // exportSymmetricKeys, encrypting the inner JSON, and deriving the KEK for the HMAC;
        // restore must convert the password the same way for all three to match.
        byte[] backupPassword = recoveryPassword.getBytes(StandardCharsets.UTF_8);

        SymmetricKeysExport symmetricKeysExport = exportSymmetricKeys(userToExport, backupPassword);
        if (symmetricKeysExport.error != null) {
            DssLog.error(TAG, "Failed to export symmetric keys: " + symmetricKeysExport.error.getMessage());
            CallbackInvoker.finishWithError(callback, symmetricKeysExport.error);
            return;
        }

        JSONObject exportedDeviceInfo = buildDeviceInfo(userToExport);
        if (exportedDeviceInfo == null) {
            DssLog.error(TAG, "Failed to export DSSUser data");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        byte[] kAuthEncrypted = symmetricKeysExport.encryptedKAuth;
        byte[] kConfEncrypted = symmetricKeysExport.encryptedKConf;

        JSONObject encryptedData = new JSONObject();
        try {
            encryptedData.put(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonKey, ByteUtils.encodeBase64(kAuthEncrypted));
            encryptedData.put(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonKey, ByteUtils.encodeBase64(kConfEncrypted));
            // A fingerprint entry is written only when the user has one set. A stored
            // encryptedFingerprint is Base64-decoded back to its raw length and embedded as a
            // string; without one, the device's current fingerprint is taken from the core
            // singleton instead.
            if (userToExport.fingerprintSet) {
                if (userToExport.encryptedFingerprint != null) {
                    byte[] transmittedFingerprintByteArray = Base64Utils.decode(userToExport.encryptedFingerprint, userToExport.rawFingerprintLength);
                    if (transmittedFingerprintByteArray == null) {
                        // A stored fingerprint that cannot be decoded aborts the whole backup
                        // rather than leaving the field out.
                        CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION));
                        return;
                    } else {
                        encryptedData.put(DSSUserEncryptedData.FINGERPRINT.jsonKey, new String(transmittedFingerprintByteArray));
                    }
                } else {
                    encryptedData.put(DSSUserEncryptedData.FINGERPRINT.jsonKey, _MyDssCore.getInstance().getDeviceFingerprint());
                }

            }
            // passwordPolicy is kept as Base64 of 4 bytes; it is decoded and turned into an int so
            // the backup holds a plain number, which buildUserFromBackup re-encodes the same way,
            // or as 0 when the field is absent.
            encryptedData.put(DSSUserEncryptedData.PASSWORD_POLICY.jsonKey, ByteUtils.bytesToInt(Base64Utils.decode(userToExport.passwordPolicy, 4)));
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to construct JSON for backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        JSONObject backup = new JSONObject();

        // The plaintext length is captured here because the outer JSON records it as dataLength;
        // restore copies exactly that many bytes from the decrypted output before checking the
        // HMAC.
        byte[] encryptedDataBytes = encryptedData.toString().getBytes(StandardCharsets.UTF_8);
        int[] encryptionResult = new int[1];
        // encryptionResult is a one-element out parameter: the native call returns null on failure
        // and leaves its status in slot 0, which is carried into DSSError(37, status).
        byte[] encryptedBackup = DSSNativeLibraryWrapper.encryptData(backupPassword, backupPassword.length, encryptedDataBytes, encryptedDataBytes.length, encryptionResult);
        if (encryptedBackup == null) {
            DssLog.error(TAG, "Failed to encrypt backup with error " + encryptionResult[0]);
            CallbackInvoker.finishWithError(callback, new DSSError(37, encryptionResult[0]));
            return;
        }
        // Exports always write version 2, so the salt is the SHA-256 digest of dssUserId, 32 bytes
        // whatever the length of the id.
        byte[] salt = toVersionedBytes(userToExport.dssUserId, 2);
        // The arguments 2000 and 32 must stay identical in every export and restore path;
        // otherwise the HMAC recomputed on restore never matches and the user gets
        // DSS_ERROR_PASS_INCORRECT.
        byte[] kek = Pbkdf2.deriveKey(backupPassword, salt, 2000, 32);
        if (kek == null) {
            DssLog.error(TAG, "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }
        // The HMAC covers the unencrypted JSON bytes, not the ciphertext, so it can only be
        // checked after a successful decryption with the same password.
        byte[] hmac = CryptoHelper3.gostHmac(kek, encryptedDataBytes);
        if (hmac == null) {
            DssLog.error(TAG, "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }
        try {
            // keyName and deviceInfo stay in plaintext in the outer object; only encryptedData is
            // encrypted, and restoreUserBackup requires name, deviceInfo, encryptedData,
            // dataLength and hmac to be present.
            backup.put(DSSUserBackupFields.KEY_NAME.jsonKey, userToExport.keyName);
            backup.put(DSSUserBackupFields.DEVICE_INFO.jsonKey, exportedDeviceInfo);
            backup.put(DSSUserBackupFields.ENCRYPTED_DATA.jsonKey, ByteUtils.encodeBase64(encryptedBackup));
            backup.put(DSSUserBackupFields.DATA_LENGTH.jsonKey, encryptedDataBytes.length);
            backup.put(DSSUserBackupFields.VERSION.jsonKey, 2);
            backup.put(DSSUserBackupFields.HMAC.jsonKey, ByteUtils.encodeBase64(hmac));
            DssLog.debug(TAG, "Final json: " + backup);
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to construct final JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // The callback receives the serialized outer JSON, which is exactly the input
        // restoreUserBackup parses.
        CallbackInvoker.finishWithSuccess(callback, backup.toString());
    }

    /**
     * Produces a backup of one signature key container. exportKeyContainers finds the matching
     * container directory and collects its files. The current container pin is added to that JSON
     * so restore can later change it. The whole JSON is then encrypted and HMAC-protected as in
     * exportUserBackup, with keyInfo.userId as the salt source. The KeyInfo itself is stored in
     * plaintext beside the encrypted data.
     */
    protected static void exportKeysBackup(KeyInfo keyInfo, String pin, String recoveryPassword, DSSKeyInfoBackupCallback callback) {
        KeysExport keysExport = exportKeyContainers(keyInfo);
        if (keysExport.error != null) {
            DssLog.error(TAG, "Failed to export keys info: " + keysExport.error.getMessage());
            // Whatever error exportKeyContainers set is only logged; the caller always sees
            // DSS_ERROR_BACKUP_CORRUPTED from this branch.
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        JSONObject backup = new JSONObject();
        try {
            backup.put(KeysBackupFields.KEY_INFO.jsonKey, keysExport.keyInfoJson);
            // The pin goes into the container JSON that gets encrypted, never into the outer
            // object, so it can only be read after decryption with the recovery password.
            keysExport.containerJson.put(KeysEncryptedData.PIN.jsonKey, pin);
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to construct JSON for backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        byte[] backupPassword = recoveryPassword.getBytes(StandardCharsets.UTF_8);
        // Serialized after the pin is inserted, so both the encrypted bytes and the HMAC include
        // it.
        byte[] encryptedData = keysExport.containerJson.toString().getBytes(StandardCharsets.UTF_8);

        int[] encryptionResult = new int[1];
        byte[] encryptedBackup = DSSNativeLibraryWrapper.encryptData(backupPassword, backupPassword.length,
                encryptedData, encryptedData.length, encryptionResult);
        if (encryptedBackup == null) {
            DssLog.error(TAG, "Failed to encrypt backup with error " + encryptionResult[0]);
            CallbackInvoker.finishWithError(callback, new DSSError(37, encryptionResult[0]));
            return;
        }
        // The salt source is keyInfo.userId; restoreKeysBackup takes the same value from the
        // plaintext keyInfo stored in the backup, so the two must agree for the HMAC to match.
        byte[] salt = toVersionedBytes(keyInfo.userId, 2);
        byte[] kek = Pbkdf2.deriveKey(backupPassword, salt, 2000, 32);
        if (kek == null) {
            DssLog.error(TAG, "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }
        byte[] hmac = CryptoHelper3.gostHmac(kek, encryptedData);
        if (hmac == null) {
            DssLog.error(TAG, "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }
        try {
            backup.put(KeysBackupFields.ENCRYPTED_DATA.jsonKey, ByteUtils.encodeBase64(encryptedBackup));
            // dataLength is the plaintext length, used on restore to cut the decrypted buffer down
            // before the HMAC check and JSON parsing.
            backup.put(KeysBackupFields.DATA_LENGTH.jsonKey, encryptedData.length);
            backup.put(KeysBackupFields.VERSION.jsonKey, 2);
            backup.put(KeysBackupFields.HMAC.jsonKey, ByteUtils.encodeBase64(hmac));
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to construct final json for backed up keys", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        CallbackInvoker.finishWithSuccess(callback, backup.toString());
    }

    /**
     * Rebuilds a DSSUser from a string made by exportUserBackup. The order is fixed: parse and
     * check the outer fields, decrypt encryptedData with the recovery password, trim to
     * dataLength, and verify the HMAC. Only then are the keys imported via buildUserFromBackup and
     * the user's status refreshed through DSSUsersManager.updateStatus. On the success path
     * providedCallback is completed by that status update, not directly here.
     */
    protected static void restoreUserBackup(String backup, String recoveryPassword, DSSUserCallback providedCallback) {
        DssLog.debug(TAG, "Restoring backup from " + backup);

        JSONObject backupJson;
        try {
            backupJson = new JSONObject(backup);
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to convert backup to JSON", e);
            CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // All five fields must exist and be non-null; version is the only optional outer field. A
        // missing field is reported as BACKUP_INCOMPLETE, while values of the wrong type fail
        // later as BACKUP_CORRUPTED.
        if (!backupJson.has(DSSUserBackupFields.KEY_NAME.jsonKey) || backupJson.isNull(DSSUserBackupFields.KEY_NAME.jsonKey)
                || !backupJson.has(DSSUserBackupFields.DEVICE_INFO.jsonKey) || backupJson.isNull(DSSUserBackupFields.DEVICE_INFO.jsonKey)
                || !backupJson.has(DSSUserBackupFields.ENCRYPTED_DATA.jsonKey) || backupJson.isNull(DSSUserBackupFields.ENCRYPTED_DATA.jsonKey)
                || !backupJson.has(DSSUserBackupFields.DATA_LENGTH.jsonKey) || backupJson.isNull(DSSUserBackupFields.DATA_LENGTH.jsonKey)
                || !backupJson.has(DSSUserBackupFields.HMAC.jsonKey) || backupJson.isNull(DSSUserBackupFields.HMAC.jsonKey)) {
            DssLog.error(TAG, "Some of key name, device info, data length, hmac or encrypted backup is not specified");
            CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE));
            return;
        }
        // A backup without a version, or with one that cannot be read as an int, is treated as
        // version 1, which selects the raw-bytes salt; for example a version of "x" logs the parse
        // error and continues with 1.
        int backupVersion = 1;
        if (backupJson.has(DSSUserBackupFields.VERSION.jsonKey)) {
            try {
                backupVersion = backupJson.getInt(DSSUserBackupFields.VERSION.jsonKey);
            } catch (JSONException e) {
                DssLog.error(TAG, "Failed to parse backup version", e);
            }
        }
        DssLog.info(TAG, "Symmetric keys backup version is " + backupVersion);
        DSSUser importedUser;
        try {
            JSONObject deviceInfo = backupJson.getJSONObject(DSSUserBackupFields.DEVICE_INFO.jsonKey);
            int dataLength = backupJson.getInt(DSSUserBackupFields.DATA_LENGTH.jsonKey);
            String encryptedData = backupJson.getString(DSSUserBackupFields.ENCRYPTED_DATA.jsonKey);
            String originalHmac = backupJson.getString(DSSUserBackupFields.HMAC.jsonKey);
            // The salt source is the uid inside deviceInfo, which sits in plaintext, so it can be
            // read before decryption.
            String salt = deviceInfo.getString(DeviceInfo.USER_ID.jsonKey);
            byte[] recoveryPasswordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);

            byte[] encryptedDataBytes = ByteUtils.decodeBase64(encryptedData);
            // Only encryptedDataBytes is checked for null; if decoding the hmac gives null,
            // Arrays.equals later returns false and the call ends as PASS_INCORRECT.
            byte[] originalHmacBytes = ByteUtils.decodeBase64(originalHmac);
            int[] decryptionResult = new int[1];
            if (encryptedDataBytes == null) {
                DssLog.error(TAG, "Failed to get encrypted data from Base64");
                CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                return;
            }
            // A null result carries the native status in decryptionResult[0] and is reported as
            // DSSError(37, status) before any HMAC work.
            byte[] decryptedData = DSSNativeLibraryWrapper.decryptData(recoveryPasswordBytes, recoveryPasswordBytes.length,
                    encryptedDataBytes, encryptedDataBytes.length, decryptionResult);
            if (decryptedData == null) {
                DssLog.error(TAG, "Failed to decrypt data with result " + decryptionResult[0]);
                CallbackInvoker.finishWithError(providedCallback, new DSSError(37, decryptionResult[0]));
                return;
            }

            // Only the first dataLength bytes of the decrypted buffer are used for the HMAC and
            // JSON parsing; for example, with dataLength 120 every byte from index 120 onward is
            // dropped.
            byte[] decryptedDataOnly = new byte[dataLength];
            System.arraycopy(decryptedData, 0, decryptedDataOnly, 0, dataLength);

            // The backup's own version picks the salt form here, so a version 1 backup is checked
            // with the raw uid bytes and a version 2 backup with their digest.
            byte[] salt2 = toVersionedBytes(salt, backupVersion);
            byte[] kek = Pbkdf2.deriveKey(recoveryPasswordBytes, salt2, 2000, 32);
            if (kek == null) {
                DssLog.error(TAG, "Failed to generate KEK");
                CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
                return;
            }
            byte[] hmac = CryptoHelper3.gostHmac(kek, decryptedDataOnly);
            if (hmac == null) {
                DssLog.error(TAG, "Failed to generate HMAC");
                CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
                return;
            }

            DssLog.debug(TAG, "Original HMAC = " + originalHmac);
            DssLog.debug(TAG, "Calculated HMAC = " + ByteUtils.encodeBase64(hmac));

            // Any mismatch, whether from another password or altered data, is reported as
            // DSS_ERROR_PASS_INCORRECT.
            if (!Arrays.equals(hmac, originalHmacBytes)) {
                CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT));
                return;
            }

            try {
                // buildUserFromBackup needs the recovery password again because each symmetric key
                // was exported under it separately before the inner JSON was encrypted.
                UserRestoreResult userRestoreResult = buildUserFromBackup(deviceInfo, new JSONObject(new String(decryptedDataOnly)), recoveryPasswordBytes);
                if (userRestoreResult.error != null) {
                    CallbackInvoker.finishWithError(providedCallback, userRestoreResult.error);
                    return;
                }
                importedUser = userRestoreResult.user;
                // The key name comes from the outer plaintext JSON and is set only after both keys
                // were imported successfully.
                importedUser.keyName = backupJson.getString(DSSUserBackupFields.KEY_NAME.jsonKey);
            } catch (JSONException e) {
                DssLog.error(TAG, "Failed to convert decrypted data into JSON", e);
                CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                return;
            }
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to parse JSON of backup", e);
            CallbackInvoker.finishWithError(providedCallback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // The rebuilt user is passed to DSSUsersManager.updateStatus, and all three outcomes are
        // forwarded to providedCallback; on success it forwards the user object the status call
        // hands back.
        DSSUsersManager.updateStatus(importedUser, new DSSUserCallback() {
            @Override
            public void success(DSSUser initialUser) {
                DssLog.info(TAG, "Successfully updated status for " + initialUser);
                CallbackInvoker.finishWithSuccess(providedCallback, initialUser);
            }

            @Override
            public void error(DSSError error) {
                CallbackInvoker.finishWithError(providedCallback, error);
            }

            @Override
            public void error(DSSNetworkError error) {
                CallbackInvoker.finishWithError(providedCallback, error);
            }

        });
    }

    /**
     * Restores a signature key container from a string made by exportKeysBackup. It runs the same
     * decrypt, trim and HMAC sequence as restoreUserBackup, then writes each backed-up file into a
     * container directory under the first nested folder of alrotia/keys. It then changes the
     * container pin from the backed-up one to newPin, or to a generated pin when newPin is null,
     * and saves the KeyInfo through _StorageManager. Each path ends the callback with a single
     * success or error.
     */
    protected static void restoreKeysBackup(String backup, String recoveryPassword, String newPin, DSSKeyInfoRestorationCallback callback) {
        JSONObject backupJson;
        try {
            backupJson = new JSONObject(backup);
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to convert backup to JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // Only keyInfo, encryptedData and dataLength are required at this point; version falls
        // back to 1 below.
        if (!backupJson.has(KeysBackupFields.KEY_INFO.jsonKey) || backupJson.isNull(KeysBackupFields.KEY_INFO.jsonKey)
                || !backupJson.has(KeysBackupFields.ENCRYPTED_DATA.jsonKey) || backupJson.isNull(KeysBackupFields.ENCRYPTED_DATA.jsonKey)
                || !backupJson.has(KeysBackupFields.DATA_LENGTH.jsonKey) || backupJson.isNull(KeysBackupFields.DATA_LENGTH.jsonKey)) {
            DssLog.error(TAG, "Some of key info, data length or encrypted backup is not specified");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE));
            return;
        }
        int backupVersion = 1;
        if (backupJson.has(KeysBackupFields.VERSION.jsonKey)) {
            try {
                backupVersion = backupJson.getInt(KeysBackupFields.VERSION.jsonKey);
            } catch (JSONException e) {
                DssLog.error(TAG, "Failed to parse backup version", e);
            }
        }
        DssLog.info(TAG, "Signature keys backup version is " + backupVersion);
        KeyInfo keyInfo;
        byte[] encryptedDataAsBytes;
        byte[] originalHmacAsBytes;
        try {
            // KeyInfo.fromJson returning null is treated as corrupted data, the same as a JSON
            // exception.
            keyInfo = KeyInfo.fromJson(backupJson.getJSONObject(KeysBackupFields.KEY_INFO.jsonKey));
            if (keyInfo == null) {
                CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                return;
            }
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to extract key info from backup", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        byte[] recoveryPasswordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);
        int dataLength;
        byte[] encryptedDataBytes;
        String originalHmac;
        try {
            dataLength = backupJson.getInt(KeysBackupFields.DATA_LENGTH.jsonKey);
            encryptedDataBytes = ByteUtils.decodeBase64(backupJson.getString(KeysBackupFields.ENCRYPTED_DATA.jsonKey));
            // DSSUserBackupFields.HMAC and KeysBackupFields.HMAC both name the key "hmac", so this
            // reads the value exportKeysBackup wrote; a missing hmac makes getString throw and
            // ends as BACKUP_CORRUPTED.
            originalHmac = backupJson.getString(DSSUserBackupFields.HMAC.jsonKey);
            originalHmacAsBytes = ByteUtils.decodeBase64(originalHmac);
            int[] decryptionResult = new int[1];

            byte[] decryptedData = DSSNativeLibraryWrapper.decryptData(recoveryPasswordBytes, recoveryPasswordBytes.length,
                    encryptedDataBytes, encryptedDataBytes.length, decryptionResult);
            if (decryptedData == null) {
                DssLog.error(TAG, "Failed to decrypt data with result " + decryptionResult[0]);
                CallbackInvoker.finishWithError(callback, new DSSError(37, decryptionResult[0]));
                return;
            }

            // After this copy, encryptedDataAsBytes holds the first dataLength bytes of the
            // decrypted output, which both the HMAC and the later JSON parse use.
            encryptedDataAsBytes = new byte[dataLength];
            System.arraycopy(decryptedData, 0, encryptedDataAsBytes, 0, dataLength);
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to parse backup json", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // The salt source is the userId of the KeyInfo parsed from the backup's plaintext keyInfo,
        // with its form chosen by backupVersion.
        byte[] salt = toVersionedBytes(keyInfo.userId, backupVersion);
        byte[] kek = Pbkdf2.deriveKey(recoveryPasswordBytes, salt, 2000, 32);
        if (kek == null) {
            DssLog.error(TAG, "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }
        byte[] hmac = CryptoHelper3.gostHmac(kek, encryptedDataAsBytes);
        if (hmac == null) {
            DssLog.error(TAG, "Failed to generate HMAC");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED));
            return;
        }

        DssLog.debug(TAG, "Original HMAC = " + originalHmac);
        DssLog.debug(TAG, "Calculated HMAC = " + ByteUtils.encodeBase64(hmac));

        if (!Arrays.equals(hmac, originalHmacAsBytes)) {
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT));
            return;
        }

        JSONObject encryptedDataJson;
        try {
            // Decoded explicitly as UTF-8, matching the encoding exportKeysBackup used when
            // serializing the container JSON.
            encryptedDataJson = new JSONObject(new String(encryptedDataAsBytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to parse decrypted JSON", e);
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
            return;
        }

        // All three are needed below: files for the file contents, name for the container
        // directory and pin as the current PIN handed to changePin.
        if (!encryptedDataJson.has(KeysEncryptedData.FILES.jsonKey) || encryptedDataJson.isNull(KeysEncryptedData.FILES.jsonKey)
                || !encryptedDataJson.has(KeysEncryptedData.CONTAINER_NAME.jsonKey) || encryptedDataJson.isNull(KeysEncryptedData.CONTAINER_NAME.jsonKey)
                || !encryptedDataJson.has(KeysEncryptedData.PIN.jsonKey) || encryptedDataJson.isNull(KeysEncryptedData.PIN.jsonKey)) {
            DssLog.error(TAG, "Information about container does not appear in backup");
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE));
            return;
        }

        // Here a missing context becomes DSS_ERROR_NO_CONTEXT_PASSED, whereas exportKeyContainers
        // throws through requireNonNull in the same situation.
        Context context = _MyDssCore.getContext();
        if (context == null) {
            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_NO_CONTEXT_PASSED));
            return;
        }

        DssLog.debug(TAG, "Importing containers with local keys from backup");

        // The keys directory must already exist; it is never created here, and a missing one ends
        // with DSSError(keysDir).
        File keysDir = new File(context.getDataDir(), "alrotia/keys");
        if (keysDir.exists() && keysDir.isDirectory()) {
            String[] keysDirContent = keysDir.list();
            if (keysDirContent == null) {
                DssLog.error(TAG, "Cannot list content of alrotia/keys");
                CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_FILE_ACCESS));
                return;
            }
            // The container is restored into the first nested keys directory found
            for (String subdir : keysDirContent) {
                File nestedKeysDir = new File(keysDir, subdir);
                if (nestedKeysDir.isDirectory()) {
                    DssLog.debug(TAG, "Found nested keys dir: " + nestedKeysDir);
                    try {
                        String containerNameFromJson = encryptedDataJson.getString(KeysEncryptedData.CONTAINER_NAME.jsonKey);
                        File importedContainer = new File(nestedKeysDir, containerNameFromJson);
                        // The container name comes from decrypted backup data, so its resolved
                        // path must stay inside nestedKeysDir; for example a name such as ../other
                        // resolves outside it and ends as BACKUP_CORRUPTED before anything is
                        // created.
                        if (!isInsideDirectory(nestedKeysDir, importedContainer)) {
                            DssLog.error(TAG, "Container name does not denote a directory inside " + nestedKeysDir.getAbsolutePath());
                            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                            return;
                        }
                        // An existing container directory is reused; only files named in the
                        // backup are replaced below, and other files already in it are left as
                        // they are.
                        if (!importedContainer.exists()) {
                            if (!importedContainer.mkdir()) {
                                DssLog.error(TAG, "Cannot create directory " + importedContainer.getAbsolutePath());
                                CallbackInvoker.finishWithError(callback, new DSSError(importedContainer));
                                return;
                            }
                        }
                        JSONObject files = encryptedDataJson.getJSONObject(KeysEncryptedData.FILES.jsonKey);
                        // Each key of the files object is a file name and each value its Base64
                        // content, as exportKeyContainers wrote them.
                        Iterator<String> fileNamesInKeysDir = files.keys();
                        while (fileNamesInKeysDir.hasNext()) {
                            String fileName = fileNamesInKeysDir.next();
                            byte[] encodedFileContent = ByteUtils.decodeBase64(files.getString(fileName));
                            DssLog.debug(TAG, "Adding file " + fileName);
                            File newFile = new File(importedContainer, fileName);
                            // The same containment check per file; it also rejects a name that
                            // resolves to the container directory itself, since the check needs
                            // the directory path plus a separator as prefix.
                            if (!isInsideDirectory(importedContainer, newFile)) {
                                DssLog.error(TAG, "File name does not denote a file inside " + importedContainer.getAbsolutePath());
                                CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                                return;
                            }
                            // An existing file is deleted first because createNewFile returns
                            // false when the file already exists, which would otherwise abort the
                            // restore.
                            if (newFile.exists()) {
                                DssLog.warning(TAG, newFile.getAbsolutePath() + " already exists and will be deleted");
                                if (!newFile.delete()) {
                                    DssLog.error(TAG, "Failed to delete file " + newFile.getAbsolutePath());
                                    CallbackInvoker.finishWithError(callback, new DSSError(newFile));
                                    return;
                                }
                            }

                            if (!newFile.createNewFile()) {
                                DssLog.error(TAG, "Failed to create file " + fileName);
                                CallbackInvoker.finishWithError(callback, new DSSError(newFile));
                                return;
                            }

                            if (!FileUtils.writeFileBytes(newFile, encodedFileContent)) {
                                DssLog.error(TAG, "Failed to write to " + fileName);
                                CallbackInvoker.finishWithError(callback, new DSSError(newFile));
                                return;
                            }
                        }
                        // pin is the PIN the container had at export time; it has to be the
                        // container's current PIN for changePin to switch it to pinToSet.
                        String pin = encryptedDataJson.getString(KeysEncryptedData.PIN.jsonKey);
                        // A null newPin marks the keys as localGeneric and uses a PIN generated
                        // from the userId; a caller-supplied PIN marks them LOCAL. An empty newPin
                        // reaches the check below and ends with DSS_ERROR_PASS_EMPTY.
                        keyInfo.keysSourceIdentifier = newPin == null ? KeysSourceIdentifier.localGeneric : KeysSourceIdentifier.LOCAL;
                        String pinToSet = (newPin == null) ? KeyInfo.generatePin(keyInfo.userId) : newPin;
                        if (pinToSet == null || pinToSet.isEmpty()) {
                            DssLog.error(TAG, "Failed to get new PIN for container");
                            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
                            return;
                        }

                        // The PIN change runs after all files are written, so the native call
                        // works on the restored container; a non-zero result returns before the
                        // KeyInfo is saved, and the written files stay on disk.
                        int changePinResult = DSSNativeLibraryWrapper.changePin(keyInfo.provName, keyInfo.provType, keyInfo.containerName,
                                pin, pinToSet);

                        DssLog.info(TAG, "Changed PIN with result: " + changePinResult);

                        if (changePinResult != 0) {
                            DssLog.error(TAG, "Failed to change PIN for container");
                            CallbackInvoker.finishWithError(callback, new DSSError(37, changePinResult));
                            return;
                        }

                        DssLog.info(TAG, "Container data copied, saving KeyInfo");
                        // This method stores the KeyInfo only after the container files and the
                        // PIN change have succeeded.
                        if (!_StorageManager.getInstance().addKeyPair(keyInfo)) {
                            DssLog.error(TAG, "Failed to save KeyInfo into shared prefs");
                            CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                            return;
                        }

                        DssLog.info(TAG, "Signature keys restored successfully");
                        CallbackInvoker.finishWithSuccess(callback, keyInfo);
                    } catch (JSONException e) {
                        DssLog.error(TAG, "Failed to import container from JSON", e);
                        CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED));
                    } catch (IOException e) {
                        DssLog.error(TAG, "Failed to copy container into file system", e);
                        CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_FILE_ACCESS));
                    }
                    // Both catch branches fall through to this return, so whatever happens with
                    // the first nested directory ends the method.
                    return;
                }
            }
            // Reached only when alrotia/keys contains no subdirectory at all.
            DssLog.error(TAG, "Cannot find nested keys dir in alrotia/keys");
            CallbackInvoker.finishWithError(callback, new DSSError(keysDir));
        } else {
            DssLog.error(TAG, "Cannot find alrotia/keys dir");
            CallbackInvoker.finishWithError(callback, new DSSError(keysDir));
        }
    }

    /**
     * Exports the two symmetric keys behind the user's handles, each wrapped by the native layer
     * under the backup password. KAuth goes first and KConf second. The first failure stops the
     * method and returns a result holding only the error, so callers must check error before
     * reading either array.
     */
    private static SymmetricKeysExport exportSymmetricKeys(DSSUser userToExport, byte[] backupPassword) {
        SymmetricKeysExport result = new SymmetricKeysExport();

        DssLog.debug(TAG, "Exported KAuth flags: " + userToExport.authKeyFlags);
        // The flags go to the native export in the byte form from intToBytes; on restore the flags
        // returned by import come back as 4 bytes and are turned into an int again.
        byte[] authKeyFlags = ByteUtils.intToBytes(userToExport.authKeyFlags);
        byte[] myDssKeyIdBytes = userToExport.myDssKeyId.getBytes(StandardCharsets.UTF_8);
        int[] exportKeyResult = new int[1];
        // KeyHandles.getHandleValue turns the alias stored in handleAuth into the native handle;
        // the same myDssKeyId bytes are supplied again when buildUserFromBackup imports the key.
        byte[] encryptedKAuth = DSSNativeLibraryWrapper.exportKey(KeyHandles.getHandleValue(userToExport.handleAuth), myDssKeyIdBytes, myDssKeyIdBytes.length,
                backupPassword, backupPassword.length, 32820, authKeyFlags, exportKeyResult);
        if (encryptedKAuth == null) {
            DssLog.error(TAG, "Failed to export KAuth: " + exportKeyResult[0]);
            result.error = new DSSError(37, exportKeyResult[0]);
            return result;
        }

        DssLog.debug(TAG, "Exported KConf flags: " + userToExport.confirmKeyFlags);
        byte[] hmacFlags = ByteUtils.intToBytes(userToExport.confirmKeyFlags);
        // exportKeyResult is reused, so it only reflects the status of the latest call.
        byte[] encryptedKConf = DSSNativeLibraryWrapper.exportKey(KeyHandles.getHandleValue(userToExport.handleHmac), myDssKeyIdBytes, myDssKeyIdBytes.length,
                backupPassword, backupPassword.length, 32820, hmacFlags, exportKeyResult);
        if (encryptedKConf == null) {
            DssLog.error(TAG, "Failed to export KConf: " + exportKeyResult[0]);
            result.error = new DSSError(37, exportKeyResult[0]);
            return result;
        }

        result.encryptedKAuth = encryptedKAuth;
        result.encryptedKConf = encryptedKConf;

        return result;
    }

    /**
     * Copies the user's plaintext metadata into the deviceInfo object. buildUserFromBackup later
     * requires uid, kid, serviceUrl, notAfter and notBefore, treats alias, externalId and userName
     * as optional, and does not read state back. A JSON error returns null, which exportUserBackup
     * reports as BACKUP_CORRUPTED.
     */
    private static JSONObject buildDeviceInfo(DSSUser user) {
        JSONObject deviceInfoJson;
        try {
            deviceInfoJson = new JSONObject();
            deviceInfoJson.put(DeviceInfo.ALIAS.jsonKey, user.keyAlias);
            deviceInfoJson.put(DeviceInfo.STATE.jsonKey, user.status.name());
            deviceInfoJson.put(DeviceInfo.NOT_AFTER.jsonKey, user.notAfter);
            deviceInfoJson.put(DeviceInfo.NOT_BEFORE.jsonKey, user.notBefore);
            deviceInfoJson.put(DeviceInfo.KID.jsonKey, user.myDssKeyId);
            deviceInfoJson.put(DeviceInfo.USER_ID.jsonKey, user.dssUserId);
            deviceInfoJson.put(DeviceInfo.SERVICE_URL.jsonKey, user.serviceUrl);
            deviceInfoJson.put(DeviceInfo.ALIAS.jsonKey, user.keyAlias);
            deviceInfoJson.put(DeviceInfo.EXTERNAL_ID.jsonKey, user.externalId);
            deviceInfoJson.put(DeviceInfo.USER_NAME.jsonKey, user.userName);
        } catch (JSONException e) {
            DssLog.error(TAG, "Cannot export user", e);
            return null;
        }
        return deviceInfoJson;
    }

    /**
     * Finds the container directory that belongs to keyInfo and collects its files as Base64
     * strings. It walks alrotia/keys, then each nested directory, then each container directory
     * inside it. A container matches when keyInfo.containerName contains the directory name, or
     * when its name.key file ends with the container name after its first 12 characters. The
     * holder returned carries the plaintext keyInfo JSON and the container JSON with files and
     * name, or an error.
     */
    private static KeysExport exportKeyContainers(KeyInfo keyInfo) {
        KeysExport result = new KeysExport();
        result.keyInfoJson = keyInfo.toJson();
        // requireNonNull throws NullPointerException when the core has no context, instead of
        // putting an error into the result.
        Context context = Objects.requireNonNull(_MyDssCore.getContext());
        File exportedContainers = new File(context.getDataDir(), "alrotia/keys");
        if (exportedContainers.exists() && exportedContainers.isDirectory()) {
            String[] exportedContainersContent = exportedContainers.list();
            if (exportedContainersContent == null) {
                DssLog.error(TAG, "Cannot get content of " + exportedContainers.getAbsolutePath());
                result.error = new DSSError(exportedContainers);
                return result;
            }
            // Every nested directory is searched here, and an unreadable one is skipped rather
            // than failing the export.
            for (String nestedKeysDirString : exportedContainersContent) {
                File nestedKeysDir = new File(exportedContainers, nestedKeysDirString);
                if (nestedKeysDir.isDirectory()) {
                    DssLog.debug(TAG, "Found nested keys dir: " + nestedKeysDir);
                    String[] nestedKeysDirContent = nestedKeysDir.list();
                    if (nestedKeysDirContent == null) {
                        DssLog.error(TAG, "Cannot get content of " + nestedKeysDir.getAbsolutePath());
                        continue;
                    }
                    DssLog.debug(TAG, "nestedKeysDirContent size: " + nestedKeysDirContent.length);
                    for (String keyContainer : nestedKeysDirContent) {
                        File keys = new File(nestedKeysDir, keyContainer);
                        if (keys.isDirectory()) {
                            DssLog.debug(TAG, "Found container: " + keys.getAbsolutePath());
                            String[] keysContent = keys.list();
                            if (keysContent == null) {
                                DssLog.error(TAG, "Cannot get content of " + keys.getAbsolutePath());
                                continue;
                            }
                            // Contents are gathered for each container directory before it is
                            // known to match, because the name.key check happens while its files
                            // are read.
                            JSONObject containerData = new JSONObject();
                            boolean isContainerProperty = false;
                            boolean exportFailed = false;
                            // A plain substring test: a directory named abc matches any
                            // containerName containing abc, such as xyzabc.
                            if (keyInfo.containerName.contains(keyContainer)) {
                                isContainerProperty = true;
                                DssLog.debug(TAG, keyInfo.containerName + " is likely to refer to " + keyContainer);
                            }
                            for (String file : keysContent) {

                                File nestedKeyFile = new File(keys, file);
                                DssLog.debug(TAG, file + " (" + nestedKeyFile.length() + " bytes)");
                                byte[] nestedKeyBytes = FileUtils.readFileBytes(nestedKeyFile);

                                try {
                                    containerData.put(file, ByteUtils.encodeBase64(nestedKeyBytes));
                                } catch (JSONException e) {
                                    DssLog.error(TAG, "Failed to export " + file + " to json", e);
                                    exportFailed = true;
                                }
                                if (!isContainerProperty) {

                                    // name.key ends with the container name (after its 12-character prefix)
                                    if (file.equals("name.key")) {
                                        // substring(12) needs a containerName of at least 12
                                        // characters. Example: a containerName of ABCDEFGHIJKLkey1
                                        // leaves key1 (4 bytes), and name.key matches when its
                                        // last 4 bytes are exactly those.
                                        byte[] containerNameBytes = keyInfo.containerName.substring(12).getBytes(StandardCharsets.UTF_8);
                                        if ((nestedKeyBytes.length < containerNameBytes.length)) {
                                            // continue only skips the tail comparison for this
                                            // file; its content was already added to
                                            // containerData.
                                            continue;
                                        }
                                        byte[] nestedKeyBytesLast = new byte[containerNameBytes.length];
                                        System.arraycopy(nestedKeyBytes, nestedKeyBytes.length - containerNameBytes.length, nestedKeyBytesLast, 0, containerNameBytes.length);

                                        if (Arrays.equals(containerNameBytes, nestedKeyBytesLast)) {
                                            isContainerProperty = true;
                                        }
                                    }
                                }
                            }

                            // A container that does not match is dropped together with the data
                            // collected for it.
                            if (!isContainerProperty) {
                                continue;
                            }
                            // exportFailed is only acted on for a matching container, so read
                            // errors in other containers never fail the export.
                            if (exportFailed) {
                                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED);
                                return result;
                            }
                            DssLog.info(TAG, "Container " + keyContainer + " will be exported");
                            // The assignment does not stop the search: when several containers
                            // match, the last one visited replaces earlier ones in
                            // result.containerJson.
                            try {
                                JSONObject forEncryption = new JSONObject();
                                forEncryption.put(KeysEncryptedData.FILES.jsonKey, containerData);
                                forEncryption.put(KeysEncryptedData.CONTAINER_NAME.jsonKey, keyContainer);
                                result.containerJson = forEncryption;
                            } catch (JSONException e) {
                                DssLog.error(TAG, "Failed to construct JSON for crypto containers", e);
                                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED);
                                return result;
                            }
                        }
                    }
                }
            }
            // No match anywhere is reported as BACKUP_INCOMPLETE; keyInfoJson is still set, but
            // exportKeysBackup checks error first.
            if (result.containerJson == null) {
                DssLog.error(TAG, "Failed to find container matching " + keyInfo);
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
            }
        } else {
            DssLog.error(TAG, exportedContainers.getAbsolutePath() + " is not a directory with keys");
            result.error = new DSSError(exportedContainers);
        }
        return result;
    }

    /**
     * Creates a fresh DSSUser from the plaintext deviceInfo and the decrypted inner JSON. Required
     * fields are checked one at a time, and the first missing one returns BACKUP_INCOMPLETE. KAuth
     * and KConf are then imported natively under the recovery password, and their handles are
     * stored in KeyHandles under aliases from calculateHandle. Last, the optional fingerprint and
     * password policy are restored. On return exactly one of result.user and result.error is set.
     */
    private static UserRestoreResult buildUserFromBackup(JSONObject deviceInfo, JSONObject decryptedData, byte[] backupPassword) {
        UserRestoreResult result = new UserRestoreResult();
        DSSUser user = new DSSUser();
        // Each restored user gets a new random uuid, is marked ACTIVATED and wasRestored, starts
        // with zero wrong attempts and takes the corrected current time as its last password
        // change.
        user.activationState = DSSUser.ActivationState.ACTIVATED;
        user.uuid = UUID.randomUUID().toString();
        user.wasRestored = true;
        user.wrongAttemptsCount = Base64Utils.encode(ByteUtils.intToBytes(0));
        byte[] lastPasswordChange = ByteUtils.longToBytes(_MyDssCore.getTimeSync().getCorrectedTimeMillis());
        user.lastPasswordChange = Base64Utils.encode(lastPasswordChange);
        try {
            if (!decryptedData.has(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonKey) || decryptedData.isNull(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonKey)) {
                DssLog.error(TAG, "No encrypted kAuth found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            if (!decryptedData.has(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonKey) || decryptedData.isNull(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonKey)) {
                DssLog.error(TAG, "No encrypted kConf found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            if (!deviceInfo.has(DeviceInfo.USER_ID.jsonKey) || deviceInfo.isNull(DeviceInfo.USER_ID.jsonKey)) {
                DssLog.error(TAG, "No user id found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            user.dssUserId = deviceInfo.getString(DeviceInfo.USER_ID.jsonKey);
            if (!deviceInfo.has(DeviceInfo.KID.jsonKey) || deviceInfo.isNull(DeviceInfo.KID.jsonKey)) {
                DssLog.error(TAG, "No kid found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            user.myDssKeyId = deviceInfo.getString(DeviceInfo.KID.jsonKey);
            if (!deviceInfo.has(DeviceInfo.SERVICE_URL.jsonKey) || deviceInfo.isNull(DeviceInfo.SERVICE_URL.jsonKey)) {
                DssLog.error(TAG, "No service url found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            user.serviceUrl = deviceInfo.getString(DeviceInfo.SERVICE_URL.jsonKey);

            if (!deviceInfo.has(DeviceInfo.NOT_AFTER.jsonKey) || deviceInfo.isNull(DeviceInfo.NOT_AFTER.jsonKey)) {
                DssLog.error(TAG, "No notAfter found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            user.notAfter = deviceInfo.getLong(DeviceInfo.NOT_AFTER.jsonKey);

            if (!deviceInfo.has(DeviceInfo.NOT_BEFORE.jsonKey) || deviceInfo.isNull(DeviceInfo.NOT_BEFORE.jsonKey)) {
                DssLog.error(TAG, "No notBefore found in backup");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_INCOMPLETE);
                return result;
            }
            user.notBefore = deviceInfo.getLong(DeviceInfo.NOT_BEFORE.jsonKey);

            // alias, externalId and userName are optional; when absent or null the new user simply
            // keeps its default values for them.
            if (deviceInfo.has(DeviceInfo.ALIAS.jsonKey) && !deviceInfo.isNull(DeviceInfo.ALIAS.jsonKey)) {
                user.keyAlias = deviceInfo.getString(DeviceInfo.ALIAS.jsonKey);
            }

            if (deviceInfo.has(DeviceInfo.EXTERNAL_ID.jsonKey) && !deviceInfo.isNull(DeviceInfo.EXTERNAL_ID.jsonKey)) {
                user.externalId = deviceInfo.getString(DeviceInfo.EXTERNAL_ID.jsonKey);
            }

            if (deviceInfo.has(DeviceInfo.USER_NAME.jsonKey) && !deviceInfo.isNull(DeviceInfo.USER_NAME.jsonKey)) {
                user.userName = deviceInfo.getString(DeviceInfo.USER_NAME.jsonKey);
            }

            String kAuth = decryptedData.getString(DSSUserEncryptedData.ENCRYPTED_KAUTH.jsonKey);
            String kConf = decryptedData.getString(DSSUserEncryptedData.ENCRYPTED_KCONF.jsonKey);

            byte[] kAuthBytes = ByteUtils.decodeBase64(kAuth);
            byte[] kConfBytes = ByteUtils.decodeBase64(kConf);

            if (kAuthBytes == null || kConfBytes == null) {
                DssLog.error(TAG, "Either KAuth or KConf cannot be parsed from JSON");
                result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED);
                return result;
            }

            // Both out parameters are reused for the KConf import, so KAuth's handle and flags
            // must be stored before the second call overwrites them.
            long[] importedKeyHandle = new long[1];
            byte[] newFlags = new byte[4];

            byte[] myDssKeyIdBytes = user.myDssKeyId.getBytes();
            int importResult = DSSNativeLibraryWrapper.importEncryptedKey(myDssKeyIdBytes, myDssKeyIdBytes.length, kAuthBytes, backupPassword, backupPassword.length, importedKeyHandle, newFlags);
            if (importResult != 0) {
                // Import status 6 is mapped to DSS_ERROR_PASS_INCORRECT; any other non-zero status
                // becomes DSSError(37, status).
                if (importResult == 6) {
                    DssLog.error(TAG, "Failed to decrypt KAuth with recovery password");
                    result.error = new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT);
                } else {
                    DssLog.error(TAG, "Error while decrypting KAuth, result is " + importResult);
                    result.error = new DSSError(37, importResult);
                }
                return result;
            }

            int flags = ByteUtils.bytesToInt(newFlags);

            DssLog.debug(TAG, "Imported KAuth flags: " + flags);
            // calculateHandle((byte) 2) gives the alias saved as handleAuth; KeyHandles maps that
            // alias to the native handle, and exportSymmetricKeys reads it back through
            // getHandleValue.
            long symmetricKeyAlias = user.calculateHandle((byte) 2);
            user.handleAuth = symmetricKeyAlias;
            KeyHandles.putHandle(symmetricKeyAlias, importedKeyHandle[0]);
            user.authKeyFlags = flags;
            DssLog.verbose(TAG, "Handle for KAuth = " + importedKeyHandle[0]);

            // If this second import fails, the KAuth handle stays registered in KeyHandles
            // although no user is returned.
            importResult = DSSNativeLibraryWrapper.importEncryptedKey(myDssKeyIdBytes, myDssKeyIdBytes.length, kConfBytes, backupPassword, backupPassword.length, importedKeyHandle, newFlags);
            if (importResult != 0) {
                if (importResult == 6) {
                    DssLog.error(TAG, "Failed to decrypt KConf with recovery password");
                    result.error = new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT);
                } else {
                    DssLog.error(TAG, "Error while decrypting KConf, result is " + importResult);
                    result.error = new DSSError(37, importResult);
                }
                return result;
            }

            flags = ByteUtils.bytesToInt(newFlags);
            DssLog.debug(TAG, "Imported KConf flags: " + flags);
            // Alias byte 1 identifies KConf, stored as handleHmac, which exportSymmetricKeys uses
            // for the KConf export.
            long kConfAlias = user.calculateHandle((byte) 1);
            user.handleHmac = kConfAlias;
            KeyHandles.putHandle(kConfAlias, importedKeyHandle[0]);
            user.confirmKeyFlags = flags;
            DssLog.verbose(TAG, "Handle for KConf = " + importedKeyHandle[0]);

            DssLog.info(TAG, "Symmetric keys successfully decrypted");

            // Mirrors the export: the fingerprint string becomes UTF-8 bytes, is Base64-encoded
            // and stored with its raw length, which exportUserBackup later passes to
            // Base64Utils.decode.
            if (decryptedData.has(DSSUserEncryptedData.FINGERPRINT.jsonKey) && !decryptedData.isNull(DSSUserEncryptedData.FINGERPRINT.jsonKey)) {
                String fingerprint = decryptedData.getString(DSSUserEncryptedData.FINGERPRINT.jsonKey);
                byte[] fingerprintBytes = fingerprint.getBytes(StandardCharsets.UTF_8);
                user.encryptedFingerprint = Base64Utils.encode(fingerprintBytes);
                user.rawFingerprintLength = fingerprintBytes.length;
                user.fingerprintSet = true;
                // fingerprintSet is already true when this check fails, but the result then
                // carries only the error and no user.
                if (user.encryptedFingerprint == null) {
                    DssLog.error(TAG, "Failed to save encoded transmitted fingerprint");
                    result.error = new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION);
                    return result;
                }
            }

            // An absent or null policy becomes 0; either way the value is stored as Base64 of
            // intToBytes, the form exportUserBackup decodes with length 4.
            if (decryptedData.has(DSSUserEncryptedData.PASSWORD_POLICY.jsonKey) && !decryptedData.isNull(DSSUserEncryptedData.PASSWORD_POLICY.jsonKey)) {
                user.passwordPolicy = Base64Utils.encode(ByteUtils.intToBytes(decryptedData.getInt(DSSUserEncryptedData.PASSWORD_POLICY.jsonKey)));
            } else {
                user.passwordPolicy = Base64Utils.encode(ByteUtils.intToBytes(0));
            }
        } catch (JSONException e) {
            DssLog.error(TAG, "Failed to parse backup JSON", e);
            result.error = new DSSError(DSSError.DSS_ERROR_BACKUP_CORRUPTED);
            return result;
        }

        result.user = user;

        return result;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Example:
     * directory /d/keys with child /d/keys/../x gives /d/x, which does not start with /d/keys/ and
     * is rejected. A sibling such as /d/keys2/a is rejected too, because of the appended
     * separator. getCanonicalPath can throw IOException, which restoreKeysBackup reports as
     * FILE_ACCESS.
     */
    private static boolean isInsideDirectory(File directory, File child) throws IOException {
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(directoryPath);
    }

    // Version 1 backups salt the KEK with the raw user id, later versions with its digest
    private static byte[] toVersionedBytes(String salt, int backupVersion) {
        // Example: uid u-1 gives its 3 raw bytes for version 1 or any lower value, and a 32-byte
        // digest for version 2 or higher.
        if (backupVersion < 2) {
            return salt.getBytes(StandardCharsets.UTF_8);
        }
        return CryptoHelper3.sha256(salt.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keys of the plaintext deviceInfo object inside a user backup; buildDeviceInfo writes and
     * buildUserFromBackup reads them, so changing a string breaks reading backups already written.
     */
    protected enum DeviceInfo {
        ALIAS("alias"),
        KID("kid"),
        USER_ID("uid"),
        SERVICE_URL("serviceUrl"),
        USER_NAME("userName"),
        STATE("state"),
        NOT_AFTER("notAfter"),
        NOT_BEFORE("notBefore"),
        EXTERNAL_ID("externalId");

        protected final String jsonKey;

        DeviceInfo(String key) {
            this.jsonKey = key;
        }
    }

    /**
     * Keys of the outer user backup object. ENCRYPTED_DATA, DATA_LENGTH, VERSION and HMAC share
     * their strings with KeysBackupFields, so either enum reads those fields from either backup
     * kind.
     */
    protected enum DSSUserBackupFields {
        KEY_NAME("name"),
        DEVICE_INFO("deviceInfo"),
        ENCRYPTED_DATA("encryptedData"),
        DATA_LENGTH("dataLength"),
        VERSION("version"),
        HMAC("hmac");

        protected final String jsonKey;

        DSSUserBackupFields(String key) {
            this.jsonKey = key;
        }
    }

    /**
     * Keys inside the encrypted part of a user backup, read back by buildUserFromBackup.
     */
    protected enum DSSUserEncryptedData {
        ENCRYPTED_KAUTH("encryptedKAuth"),
        ENCRYPTED_KCONF("encryptedKConf"),
        FINGERPRINT("fingerprint"),
        PASSWORD_POLICY("passwordPolicy");

        protected final String jsonKey;

        DSSUserEncryptedData(String key) {
            this.jsonKey = key;
        }
    }

    /**
     * Keys of the outer signature-key backup object; only keyInfo sits in plaintext beside the
     * encrypted container data.
     */
    protected enum KeysBackupFields {
        KEY_INFO("keyInfo"),
        ENCRYPTED_DATA("encryptedData"),
        DATA_LENGTH("dataLength"),
        VERSION("version"),
        HMAC("hmac");

        protected final String jsonKey;

        KeysBackupFields(String key) {
            this.jsonKey = key;
        }
    }

    /**
     * Keys inside the encrypted container JSON; CONTAINER_NAME uses "name", the same string as
     * DSSUserBackupFields.KEY_NAME, but in a different object.
     */
    protected enum KeysEncryptedData {
        PIN("pin"),
        CONTAINER_NAME("name"),
        FILES("files");

        protected final String jsonKey;

        KeysEncryptedData(String key) {
            this.jsonKey = key;
        }
    }

    /**
     * Outcome of exportKeyContainers: when error is null, containerJson holds files and name and
     * keyInfoJson the plaintext KeyInfo.
     */
    private static class KeysExport {
        protected JSONObject keyInfoJson;
        protected JSONObject containerJson;
        protected DSSError error;
    }

    /**
     * Filled by buildUserFromBackup with either the rebuilt user or the error that stopped it.
     */
    private static class UserRestoreResult {
        protected DSSUser user;
        protected DSSError error;
    }

    /**
     * Holds both wrapped keys from exportSymmetricKeys, or only an error when either export
     * failed.
     */
    private static class SymmetricKeysExport {
        protected byte[] encryptedKAuth;
        protected byte[] encryptedKConf;

        protected DSSError error;
    }
}
