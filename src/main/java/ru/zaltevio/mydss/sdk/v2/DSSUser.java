/*
 * Holds one user account's two keys, an authentication key (kAuth) and a confirmation/HMAC key
 * (kConf), along with the metadata that is stored with them. It converts the account between
 * server JSON, storage JSON and native key handles. Server data enters through importFromAPI.
 * decryptEncryptedKey then uses the transport key that getTransportKey registered to split the
 * decrypted blobs into authKey and confKey. activate imports both keys with the activation code,
 * and exportKey re-encrypts them under a password. The handleAuth and handleHmac fields are slot
 * keys into KeyHandles, derived from uuid, not native handles. getHandleAuth and
 * hasValidHmacHandle rebuild missing slots by re-importing the stored blobs.
 */
package ru.zaltevio.mydss.sdk.v2;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * Instances are created only through the protected constructor. They are then filled either from
 * storage JSON (importFromStorage) or in place from server JSON (importFromAPI, which also sets
 * the inherited imported flag).
 */
public final class DSSUser extends ApiImportable implements Serializable {

    /**
     * The ordinal of this enum is what storage JSON records, and it is read back by index.
     * Reordering or inserting constants would change the meaning of records that are already
     * stored.
     */
    protected enum ActivationState {
        INIT, NOT_ACTIVATED, ACTIVATED
    }

    /**
     * Returned by the static importEncryptedKey. resultCode stays at its default 0 on success,
     * becomes 5 when the native call reported 6, and becomes 37 for any other native error. handle
     * and flags are copied from the native out-parameters even when the import failed.
     */
    static class ImportResult {
        int resultCode;
        int flags;
        String label;
        long handle;

        ImportResult(String label) {
            this.label = label;
        }
    }

    /**
     * key is whatever the native call returned, so it is null on failure. errorCode is always the
     * native out-parameter.
     */
    protected static class PublicKeyInfo {
        int errorCode;
        byte[] key;
    }

    private static final String TAG = "DSSUser";

    protected DSSDevice.DSSDeviceStatus status;

    /**
     * Defaults to 180, but importFromStorage overwrites it with whatever JsonUtils.readInt yields
     * for the stored field.
     */
    protected int codeExpirationInterval = 180;

    protected long notAfter;
    protected long notBefore;
    protected boolean nonceRequired;

    protected String id;
    protected String dssUserId;
    protected String myDssKeyId;
    protected String deviceToken;

    protected String serviceUrl;
    protected ActivationState activationState = ActivationState.INIT;
    protected String externalId;
    protected String userName;
    protected boolean fingerprintSet;
    protected String keyAlias;
    protected boolean wasRestored;
    /**
     * These four byte arrays are persisted as hex strings. passwordPolicy is read as a 4-byte
     * integer by getPasswordPolicy.
     */
    protected byte[] passwordPolicy;
    protected byte[] wrongAttemptsCount;
    protected byte[] lastWrongAttemptTime;
    protected byte[] lastPasswordChange;
    protected String qrCode;
    protected String profile;

    protected String keyName;

    protected String uuid;                  // Will be added on import to ensure that handles will be unique
    protected String seed;                  // Will be used to add entropy before decoding keys
    protected String encryptedBlobs;        // Will be stored while private keys are not decrypted

    protected String publicKey;             // Used to decrypt user's private keys

    /**
     * Both flag words are filled from the 4-byte flag output of the native key import. Bits 128,
     * 512 and 1 of confirmKeyFlags are exposed by the is* getters, and activate requires the two
     * words to agree on those same bits.
     */
    protected int authKeyFlags;
    protected int confirmKeyFlags;

    /**
     * Depending on the stage, these hold the server blobs, the halves produced by
     * decryptEncryptedKey, or the password-encrypted output of exportKey. Whatever they hold is
     * what the lazy re-import paths try to import.
     */
    protected byte[] authKey;
    protected byte[] confKey;

    /**
     * Base64 SHA-256 strings written by saveChecksum. validateCheckSum treats null or empty as "no
     * check", so a user without checksums passes verification.
     */
    protected String confKeyChecksum;
    protected String authKeyChecksum;

    /**
     * Zero means no slot. A nonzero value is the key under which KeyHandles stores the native
     * handle, computed by calculateHandle from uuid and the key type.
     */
    protected long handleAuth;
    protected long handleHmac;


    protected String mfmSecurityToken;
    protected byte[] encryptedFingerprint;
    /**
     * Written to storage only together with encryptedFingerprint.
     */
    protected int rawFingerprintLength;

    protected DSSUser() { }

    /**
     * Hashes a constant literal, so every call yields the same slot. This lets getTransportKey
     * store the transport handle where getPublicKeyInfo and decryptEncryptedKey look it up. The
     * String hashCode is an int widened to long.
     */
    protected static long calculateTransportHandle() {
        return ByteUtils.toHexString(CryptoHelper3.sha256Text("4")).hashCode();
    }

    /**
     * The caller supplies result, and the native call fills it. The method returns the native
     * status unchanged on failure and 0 on success, logging the HMAC as hex only on success.
     */
    protected static int generateHMAC(long handle, byte[] data, byte[] result) {
        DssLog.debug(TAG, "   --- generateHMAC");
        int status = DSSNativeLibraryWrapper.generateHMAC(handle, data, data.length, 0, result);

        if (status != 0) {
            DssLog.error(TAG, "Failed go generate HMAC with result " + status);
            return status;
        }
        DssLog.debug(TAG, "Generated HMAC: " + ByteUtils.toHexString(result));
        return 0;
    }

    /**
     * Needs the transport handle that getTransportKey registered first. The one-element int array
     * carries the native error code out, and it is copied into errorCode whether or not key came
     * back.
     */
    protected static PublicKeyInfo getPublicKeyInfo() {
        DssLog.debug(TAG, " --- getPublicKeyInfo");

        PublicKeyInfo key = new PublicKeyInfo();
        long keyHandle = KeyHandles.getHandleValue(calculateTransportHandle());


        int[] error = new int[1];
        if ((key.key = DSSNativeLibraryWrapper.getPublicKeyInfo(keyHandle, error)) == null) {
            DssLog.error(TAG, "Error in getPublicKeyInfo, result is " + error[0]);
        }
        key.errorCode = error[0];
        return key;
    }

    /**
     * Fields read with getString, getInt or getLong are required: if any is missing, the exception
     * is caught and the whole import returns null. Fields read through JsonUtils are optional.
     * handleAuth and handleHmac are not stored, so they start at zero and are rebuilt later by
     * getHandleAuth and hasValidHmacHandle using the restored uuid.
     */
    protected static DSSUser importFromStorage(JSONObject jsonObject) {
        try {
            DSSUser key = new DSSUser();
            DssLog.debug(TAG, "Importing DSSUser from " + jsonObject.toString());

            key.authKey  = ByteUtils.hexToBytes(jsonObject.getString(_StorageManager.Fields.KEY_AUTH.key));
            key.confKey  = ByteUtils.hexToBytes(jsonObject.getString(_StorageManager.Fields.KEY_CONF.key));
            key.authKeyChecksum = jsonObject.getString(_StorageManager.Fields.CHECKSUM_KEY_AUTH.key);
            key.confKeyChecksum = jsonObject.getString(_StorageManager.Fields.CHECKSUM_KEY_CONF.key);
            key.authKeyFlags = jsonObject.getInt(_StorageManager.Fields.AUTH_KEY_FLAGS.key);
            key.confirmKeyFlags = jsonObject.getInt(_StorageManager.Fields.CONFIRM_KEY_FLAGS.key);
            key.keyName = jsonObject.getString(_StorageManager.Fields.KEY_NAME.key);
            key.id = jsonObject.getString(_StorageManager.Fields.ID.key);
            key.uuid = jsonObject.getString(_StorageManager.Fields.UUID.key);
            key.notAfter = jsonObject.getLong(_StorageManager.Fields.NOT_AFTER.key);
            key.notBefore = jsonObject.getLong(_StorageManager.Fields.NOT_BEFORE.key);
            key.myDssKeyId = jsonObject.getString(_StorageManager.Fields.KID.key);
            key.dssUserId = jsonObject.getString(_StorageManager.Fields.USER_ID.key);
            key.serviceUrl = jsonObject.getString(_StorageManager.Fields.SERVICE_URL.key);
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which the
            // outer catch turns into a null result.
            key.activationState = ActivationState.values()[jsonObject.getInt(_StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key)];
            try {
                // This has its own try because exportToJSON puts a null status. org.json drops a
                // key that is put with null, so getString fails here. The user is still imported,
                // with status left null.
                key.status = DSSDevice.DSSDeviceStatus.valueOf(jsonObject.getString(_StorageManager.Fields.STATUS.key));
            } catch (Exception e) {
                DssLog.info(TAG, "Failed to parse status, it must be acquired via updateStatus(): " + e);
            }
            key.codeExpirationInterval = JsonUtils.readInt(jsonObject, _StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key);
            key.fingerprintSet = JsonUtils.readInt(jsonObject, _StorageManager.Fields.IS_FINGERPRINT_SET.key) == 1;
            key.keyAlias = JsonUtils.readString(jsonObject, _StorageManager.Fields.KEY_ALIAS.key);
            key.deviceToken = JsonUtils.readString(jsonObject, _StorageManager.Fields.DEVICE_TOKEN.key);
            key.mfmSecurityToken = JsonUtils.readString(jsonObject, _StorageManager.Fields.MFM_SECURITY_TOKEN.key);
            key.profile = JsonUtils.readString(jsonObject, _StorageManager.Fields.PROFILE.key);
            key.nonceRequired = JsonUtils.readBoolean(jsonObject, _StorageManager.Fields.IS_NONCE_REQUIRED.key);
            key.externalId = JsonUtils.readString(jsonObject, _StorageManager.Fields.EXTERNAL_ID.key);
            key.qrCode = JsonUtils.readString(jsonObject, _StorageManager.Fields.QR_CODE.key);
            key.userName = JsonUtils.readString(jsonObject, _StorageManager.Fields.USER_NAME.key);
            key.encryptedFingerprint = ByteUtils.hexToBytes(JsonUtils.readString(jsonObject, _StorageManager.Fields.ENCRYPTED_FINGERPRINT.key));
            key.rawFingerprintLength = JsonUtils.readInt(jsonObject, _StorageManager.Fields.RAW_FINGERPRINT_LENGTH.key);
            key.wasRestored = JsonUtils.readBoolean(jsonObject, _StorageManager.Fields.WAS_RESTORED.key);
            key.passwordPolicy = ByteUtils.hexToBytes(JsonUtils.readString(jsonObject, _StorageManager.Fields.PASSWORD_POLICY.key));
            key.wrongAttemptsCount = ByteUtils.hexToBytes(JsonUtils.readString(jsonObject, _StorageManager.Fields.WRONG_ATTEMPTS_COUNT.key));
            key.lastWrongAttemptTime = ByteUtils.hexToBytes(JsonUtils.readString(jsonObject, _StorageManager.Fields.LAST_WRONG_ATTEMPT_TIME.key));
            key.lastPasswordChange = ByteUtils.hexToBytes(JsonUtils.readString(jsonObject, _StorageManager.Fields.LAST_PASSWORD_CHANGE.key));
            return key;
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to import user from storage", e);
            return null;
        }
    }

    /**
     * The order matters. kConf is imported before kAuth, and both imports must succeed before the
     * flag check, because importEncryptedKey is what writes authKeyFlags and confirmKeyFlags. If
     * the flag check fails, the handles imported in steps 3 and 4 stay registered, and only
     * activationState is left unchanged.
     */
    protected DSSError activate(String code) {
        // Only a boolean is logged: whether the code equals the literal treated as the default.
        // The code itself never reaches the log.
        DssLog.info(TAG, "Activating DSSUser. Default activation code is used: " + "11111111".equals(code));
        // 1. Validate activation code
        if (code == null || code.isEmpty()) {
            return new DSSError(DSSError.DSS_ERROR_ACTIVATION_CODE_EMPTY);
        }

        // 2. Check that user is not activated yet
        if (this.activationState == ActivationState.ACTIVATED) {
            DssLog.warning(TAG, "No need for activation");
            return new DSSError(DSSError.DSS_ERROR_OK);
        }
        // isReadyToSign has side effects. It may import both keys with the fixed password and set
        // handleAuth and handleHmac, so this guard can register handles even when activation goes
        // on.
        if (this.authKeyChecksum != null && isReadyToSign()) {
            return new DSSError(DSSError.DSS_ERROR_ALREADY_ACTIVATED);
        }

        // 3. Import kConf
        DSSError error = importEncryptedKey(confKey, code, 1, true);
        DssLog.info(TAG, "Imported encrypted kConf with result " + error.getType());
        // An error of type 5 from either import is reported to the caller as an incorrect
        // activation code rather than a generic password error. Any other non-zero type is
        // returned unchanged.
        if (error.getType() == 5) {
            return new DSSError(DSSError.DSS_ERROR_ACTIVATION_CODE_INCORRECT);
        }
        if (error.getType() != 0) {
            return error;
        }
        // 4. Import kAuth
        error = importEncryptedKey(authKey, code, 2, true);
        DssLog.info(TAG, "Imported encrypted kAuth with result " + error.getType());
        if (error.getType() == 5) {
            return new DSSError(DSSError.DSS_ERROR_ACTIVATION_CODE_INCORRECT);
        }
        if (error.getType() != 0) {
            return error;
        }

        // 5. Check flags
        DssLog.debug(TAG, "Checking key flags");
        int flags1 = this.authKeyFlags;
        int flags2 = this.confirmKeyFlags;

        // Both keys must agree on bits 128, 512 and 1, and kAuth must have bits 32 and 64 clear.
        // For example, auth 0x81 and conf 0x01 differ in bit 128, so the result is
        // KEYFLAGS_CORRUPTED. Auth 0x201 with conf 0x201 passes.
        if (((flags1 & 128) == (flags2 & 128)) &&
            ((flags1 & 512) == (flags2 & 512)) &&
            ((flags1 & 1) == (flags2 & 1)) &&
            ((flags1 & 96) == 0)) {
            this.activationState = ActivationState.ACTIVATED;
            return new DSSError(DSSError.DSS_ERROR_OK);
        } else {
            return new DSSError(DSSError.DSS_ERROR_KEYFLAGS_CORRUPTED);
        }
    }

    /**
     * Preconditions: getTransportKey has registered the transport handle, and publicKey and
     * encryptedBlobs are set, as importFromAPI does. Both are base64-decoded and their lengths are
     * passed to the native call. Failures become error type 37 carrying the native code.
     */
    protected DSSError decryptEncryptedKey() {
        DssLog.debug(TAG, " --- decryptEncryptedKey");
        if (seed != null && !seed.isEmpty()) {
    // 1. Add entropy if seed is present
            int resultCode = DSSNativeLibraryWrapper.addEntropy(ByteUtils.decodeBase64(seed));
            DssLog.debug(TAG, "Added entropy with result: " + resultCode);
            if (resultCode != 0) {
                DssLog.error(TAG, "Failed to add entropy");
                // Entropy failure stops the method before any decryption, and authKey and confKey
                // keep their previous values.
                return new DSSError(37, resultCode);
            }
        }

    // 2. Decrypt key blobs

        // 2.1. Get transport key
        long handleTransportKey = KeyHandles.getHandleValue(calculateTransportHandle());

        // 2.2. Decrypt keys
        byte[] publicKeyData = ByteUtils.decodeBase64(publicKey);
        byte[] encryptedBlobsData = ByteUtils.decodeBase64(encryptedBlobs);
        int[] error = new int[1];
        byte[] data = DSSNativeLibraryWrapper.decryptEncryptedKey(
                handleTransportKey,
                publicKeyData,
                publicKeyData.length,
                encryptedBlobsData,
                encryptedBlobsData.length,
                error
        );
        if (data == null) {
            DssLog.error(TAG, "Error in decryptEncryptedKey, result is " + error[0]);
            return new DSSError(37, error[0]);
        }
        DssLog.debug(TAG, "Got blobs with length of " + data.length + " bytes");
        // The decrypted buffer is the two blobs laid end to end, split at the midpoint by integer
        // division. For 160 bytes, kAuth gets bytes 0 to 79 and kConf gets the rest, starting at
        // 80.
        this.authKey = KeyHandles.copyBytes(data, 0, data.length / 2);
        this.confKey = KeyHandles.copyBytes(data, data.length / 2, data.length);

        DssLog.verbose(TAG, "Decrypted blobs have been split into kAuth and kConf");

    // 3. Return success
        return new DSSError(DSSError.DSS_ERROR_OK);                                              // All set
    }

    /**
     * Exports key by its handle, encrypted with the given password
     * @param password Password to encrypt
     * @param keyType Key type: 1 for KConf, 2 for KAuth
     * @return DSSError with the result of export
     */
    protected DSSError exportKey(String password, int keyType) {
        // A key type of 1 needs a nonzero handleHmac, and 2 needs a nonzero handleAuth; otherwise
        // the result is USER_NOT_READY_TO_SIGN. The stored flags travel with the key as 4 bytes,
        // and myDssKeyId is the label, the same label importEncryptedKey passes. On success the
        // exported bytes replace the matching blob, so saveChecksum must run again before the
        // checksums match.
        DssLog.info(TAG, "Exporting " + (keyType == 1 ? "KConf" : "KAuth"));
        long keyHandle = 0;
        int keyFlags = 0;
        switch (keyType) {
            case 2:
                if (this.handleAuth == 0) {
                    return new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN);
                }
                keyHandle = KeyHandles.getHandleValue(this.handleAuth);
                keyFlags = this.authKeyFlags;
                break;
            case 1:
                if (this.handleHmac == 0) {
                    return new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN);
                }
                keyHandle = KeyHandles.getHandleValue(this.handleHmac);
                keyFlags = this.confirmKeyFlags;
                break;

        }

        int[] error = new int[1];
        byte[] flagBytes = ByteUtils.intToBytes(keyFlags);
        DssLog.debug(TAG, "Exporting flags: " + ByteUtils.toHexString(flagBytes));
        // The label is encoded as UTF-8, as is the password. The remaining numeric argument is
        // passed to the native export as is.
        byte[] idBytes = this.myDssKeyId.getBytes(StandardCharsets.UTF_8);
        byte[] pswdBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] data = DSSNativeLibraryWrapper.exportKey(
                keyHandle,
                idBytes,
                idBytes.length,
                pswdBytes,
                pswdBytes.length,
                32820,
                flagBytes,
                error
        );

        if (data == null) {
            DssLog.error(TAG, "Error in exportKey, result is " + error[0]);
            return new DSSError(37, error[0]);
        }
        DssLog.info(TAG, "Key exported, length = " + data.length);

        // Only the blob for the exported key type is replaced. The other blob and both checksums
        // are left untouched.
        if (keyType == 1) {
            this.confKey = data;
        } else if (keyType == 2) {
            this.authKey = data;
        }
        return new DSSError(DSSError.DSS_ERROR_OK);
    }

    /**
     * Exports user data to JSON object
     * @return JSON object or null if failed
     */
    protected JSONObject exportToJSON() {
        // Uses the same field keys importFromStorage reads. Byte arrays are stored as hex, the
        // enum by ordinal and the status by name. handleAuth, handleHmac, seed, publicKey and
        // encryptedBlobs are not written, so a reloaded user has no handles until they are rebuilt
        // lazily. Any exception yields null.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(_StorageManager.Fields.KEY_AUTH.key, ByteUtils.toHexString(this.authKey));
            jsonObject.put(_StorageManager.Fields.KEY_CONF.key, ByteUtils.toHexString(this.confKey));
            jsonObject.put(_StorageManager.Fields.CHECKSUM_KEY_AUTH.key, this.authKeyChecksum);
            jsonObject.put(_StorageManager.Fields.CHECKSUM_KEY_CONF.key, this.confKeyChecksum);
            jsonObject.put(_StorageManager.Fields.AUTH_KEY_FLAGS.key, this.authKeyFlags);
            jsonObject.put(_StorageManager.Fields.CONFIRM_KEY_FLAGS.key, this.confirmKeyFlags);
            jsonObject.put(_StorageManager.Fields.ID.key, this.id);
            jsonObject.put(_StorageManager.Fields.KEY_NAME.key, this.keyName);
            jsonObject.put(_StorageManager.Fields.UUID.key, this.uuid);
            jsonObject.put(_StorageManager.Fields.NOT_AFTER.key, this.notAfter);
            jsonObject.put(_StorageManager.Fields.NOT_BEFORE.key, this.notBefore);
            jsonObject.put(_StorageManager.Fields.KID.key, this.myDssKeyId);
            jsonObject.put(_StorageManager.Fields.USER_ID.key, this.dssUserId);
            jsonObject.put(_StorageManager.Fields.SERVICE_URL.key, this.serviceUrl);
            jsonObject.put(_StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key, this.activationState.ordinal());
            // A null status makes org.json omit the key entirely. That is why importFromStorage
            // reads it in a guarded block.
            jsonObject.put(_StorageManager.Fields.STATUS.key, this.status == null ? null : this.status.name());
            jsonObject.put(_StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key, this.codeExpirationInterval);
            jsonObject.put(_StorageManager.Fields.IS_FINGERPRINT_SET.key, this.fingerprintSet ? 1 : 0);
            jsonObject.put(_StorageManager.Fields.KEY_ALIAS.key, this.keyAlias);
            jsonObject.put(_StorageManager.Fields.DEVICE_TOKEN.key, this.deviceToken);
            jsonObject.put(_StorageManager.Fields.MFM_SECURITY_TOKEN.key, this.mfmSecurityToken);
            jsonObject.put(_StorageManager.Fields.PROFILE.key, this.profile);
            jsonObject.put(_StorageManager.Fields.IS_NONCE_REQUIRED.key, this.nonceRequired);
            jsonObject.put(_StorageManager.Fields.EXTERNAL_ID.key, this.externalId);
            jsonObject.put(_StorageManager.Fields.QR_CODE.key, this.qrCode);
            jsonObject.put(_StorageManager.Fields.USER_NAME.key, this.userName);
            // The fingerprint blob and its raw length are written as a pair, and only when a
            // fingerprint exists.
            if (this.encryptedFingerprint != null) {
                jsonObject.put(_StorageManager.Fields.ENCRYPTED_FINGERPRINT.key,
                        ByteUtils.toHexString(this.encryptedFingerprint));
                jsonObject.put(_StorageManager.Fields.RAW_FINGERPRINT_LENGTH.key, this.rawFingerprintLength);
            }
            jsonObject.put(_StorageManager.Fields.WAS_RESTORED.key, this.wasRestored);
            jsonObject.put(_StorageManager.Fields.PASSWORD_POLICY.key, ByteUtils.toHexString(this.passwordPolicy));
            jsonObject.put(_StorageManager.Fields.WRONG_ATTEMPTS_COUNT.key, ByteUtils.toHexString(this.wrongAttemptsCount));
            jsonObject.put(_StorageManager.Fields.LAST_WRONG_ATTEMPT_TIME.key, ByteUtils.toHexString(this.lastWrongAttemptTime));
            jsonObject.put(_StorageManager.Fields.LAST_PASSWORD_CHANGE.key, ByteUtils.toHexString(this.lastPasswordChange));
            DssLog.debug(TAG, "DSSUser has been exported to " + jsonObject.toString());
            return jsonObject;
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot export user", e);
            return null;
        }
    }

    protected long getHandleAuth() {
        // Returns the slot key, not the native handle. If the field is zero, or KeyHandles has no
        // value for it, the method resizes authKey to 81 bytes, checks it against authKeyChecksum,
        // and imports it with the fixed password. That import sets handleAuth. It returns 0 when
        // authKey is null, the checksum differs, or the import fails.
        DssLog.debug(TAG, "Current handle for kAuth: " + this.handleAuth);
        long handle = 0;
        if (this.handleAuth != 0) {
            handle = KeyHandles.getHandleValue(this.handleAuth);
            DssLog.debug(TAG, "Got dss handle for kAuth: " + handle);
        }
        if (this.handleAuth == 0 || handle == 0) {
            if (this.authKey == null) {
                DssLog.warning(TAG, "kAuth is null, handle won't be calculated");
                return 0;
            }
            // A missing checksum is only logged. validateCheckSum then accepts any bytes, so the
            // import is still attempted.
            if (this.authKeyChecksum == null) {
                DssLog.warning(TAG, "Checksum for kAuth is null, probably it has not been exported yet");
            }
            // TODO: check, may be resize() shouldn't be applied
            byte[] resizedKeyBytes = Base64Utils.resize(this.authKey, 81);
            // The checksum is compared against the resized bytes, the same bytes that are imported
            // next.
            if (!validateCheckSum(this.authKeyChecksum, resizedKeyBytes)) {
                DssLog.error(TAG, "Checksums don't match for KAuth after hardware decryption");
                return 0;
            }
            DSSError error = importEncryptedKey(resizedKeyBytes, "KrB+DDJh,.),7R5V", 2, false);
            if (error.getType() != 0) {
                DssLog.error(TAG, "Decoding KAuth with default password failed with result: " + error.getMessage());
                return 0;
            }
        }
        return this.handleAuth;
    }

    protected int getPasswordPolicy() {
        // The stored policy bytes are resized to 4 before conversion. If the policy field holds no
        // bytes, the result depends entirely on what resize returns.
        return ByteUtils.bytesToInt(Base64Utils.resize(this.passwordPolicy, 4));
    }

    /**
     * Import encrypted user key and store its handle
     * @param encryptedKeyData Encrypted key data
     * @param password Password to decrypt
     * @param keyHandleType Key type: 1 for KConf, 2 for KAuth
     * @param fromActivate call during DSSUser activation
     * @return DSSError with the result of import
     */
    protected DSSError importEncryptedKey(byte[] encryptedKeyData, String password, int keyHandleType, boolean fromActivate) {
        // The label is myDssKeyId. Native code 6 becomes PASS_INCORRECT, and the branches under it
        // change only the log message. Any other non-zero code becomes type 37 with the native
        // code. On success the slot comes from calculateHandle, which reuses a nonzero field, so
        // re-importing the same key type overwrites the same KeyHandles entry.
        DssLog.info(TAG, "Importing encrypted " + (keyHandleType == 1 ? "KConf" : "KAuth"));
        long[] handle = new long[1];
        byte[] flagBytes = new byte[4];
        byte[] pswdBytes = password.getBytes();
        byte[] labelBytes = this.myDssKeyId.getBytes();
        int errorCode = DSSNativeLibraryWrapper.importEncryptedKey(
                labelBytes,
                labelBytes.length,
                encryptedKeyData,
                pswdBytes,
                pswdBytes.length,
                handle,
                flagBytes
        );

        if (errorCode != 0) {
            if (errorCode == 6) {
                if (fromActivate && "11111111".equals(password)) {
                    DssLog.info(TAG, (keyHandleType != 1 ? "KAuth" : "KConf") + " was not decrypted with default activation code");
                } else if (keyHandleType == 1 && "KrB+DDJh,.),7R5V".equals(password)) {
                    DssLog.info(TAG, "KConf was not decrypted with default password");
                } else {
                    DssLog.warning(TAG, (fromActivate ? "Activation code" : "Password") + " is wrong for " + (keyHandleType != 1 ? "KAuth" : "KConf"));
                }
                return new DSSError(DSSError.DSS_ERROR_PASS_INCORRECT);
            } else {
                DssLog.error(TAG, "Error in importEncryptedKey, result is " + errorCode);
                return new DSSError(37, errorCode);
            }
        }
        // The 4 flag bytes written by the native import are stored as that key's flags. This is
        // what activate's flag check later compares.
        int flags = ByteUtils.bytesToInt(flagBytes);
        DssLog.debug(TAG, "Imported flags: " + flags);
        if (keyHandleType == 2) {
            this.handleAuth = calculateHandle((byte) 2);
            KeyHandles.putHandle(this.handleAuth, handle[0]);
            this.authKeyFlags = flags;
        } else if (keyHandleType == 1) {
            this.handleHmac = calculateHandle((byte) 1);
            KeyHandles.putHandle(this.handleHmac, handle[0]);
            this.confirmKeyFlags = flags;
        }
        DssLog.verbose(TAG, "Handle for key type " + keyHandleType + " = " + handle[0]);
        return new DSSError(DSSError.DSS_ERROR_OK);
    }

    /**
     * Checks whether user has been activated
     * @return true if user is activated, false otherwise
     */
    public boolean isActivated() {
        // Reads the stored state only. No handle is checked, and only activate or a storage/API
        // import changes it.
        return this.activationState == ActivationState.ACTIVATED;
    }

    /**
     * Checks whether user is ready to sign: handles of both keys are valid
     * @return true if user is ready to sign, false otherwise
     */
    public boolean isReadyToSign() {
        DssLog.verbose(TAG, "isReadyToSign()");
        // Evaluated left to right with short-circuiting. If kAuth cannot be obtained, kConf is
        // never re-imported. Both checks may import keys with the fixed password as a side effect.
        return KeyHandles.hasHandle(getHandleAuth())
                && hasValidHmacHandle();
    }

    /**
     * Returns true if user must verify (QR code) in SDK
     * @return true if user must be verified
     */
    public boolean qRVerificationRequired() {
        // This and verificationRequired split the NotVerified status on nonceRequired, so at most
        // one of the two is true at a time.
        return this.status == DSSDevice.DSSDeviceStatus.NotVerified && this.nonceRequired;
    }

    /**
     * Reset user: free handleAuth and handleHmac and set them to zero
     */
    public int reset() {
        // Frees each native handle and removes its KeyHandles entry, then zeroes the field. The
        // next calculateHandle therefore derives the slot from uuid again. qrCode is kept only
        // while the status is ApproveRequired. The return value is always 0.
        if (this.handleAuth != 0
                && KeyHandles.getHandleValue(this.handleAuth) != 0) {
            DSSNativeLibraryWrapper.freeHandle(KeyHandles.getHandleValue(this.handleAuth));
            KeyHandles.removeHandle(this.handleAuth);
            this.handleAuth = 0;
        }
        // Unlike the kAuth branch above, this goes through hasValidHmacHandle. That may first
        // re-import kConf with the fixed password just so it can be freed.
        if (hasValidHmacHandle()) {
            DSSNativeLibraryWrapper.freeHandle(KeyHandles.getHandleValue(this.handleHmac));
            KeyHandles.removeUserHandles(this);
            this.handleHmac = 0;
        }
        // Reset qr code
        if (this.status != DSSDevice.DSSDeviceStatus.ApproveRequired) {
            this.qrCode = null;
        }
        return 0;
    }

    protected void saveChecksum() {
        // Hashes the blobs as they are now. It should follow exportKey or decryptEncryptedKey so
        // that later validateCheckSum calls compare against the current bytes.
        this.confKeyChecksum = CryptoHelper3.sha256Base64(this.confKey);
        this.authKeyChecksum = CryptoHelper3.sha256Base64(this.authKey);
    }

    @Override
    public String toString() {
        // Only identifiers and the name are included, never key material or tokens.
        return "DSSUser{" +
                "dssUserId='" + dssUserId + '\'' +
                ", myDssKeyID='" + myDssKeyId + '\'' +
                ", name='" + keyName + '\'' +
                '}';
    }

    protected void update(DSSUser user) {
        // Byte arrays are assigned by reference, so both objects share the same array instances
        // afterwards. id, qrCode, encryptedFingerprint, rawFingerprintLength and wasRestored are
        // not copied, so this object keeps its own values for them.
        this.authKey = user.authKey;
        this.confKey = user.confKey;
        this.authKeyChecksum = user.authKeyChecksum;
        this.confKeyChecksum = user.confKeyChecksum;
        this.authKeyFlags = user.authKeyFlags;
        this.confirmKeyFlags = user.confirmKeyFlags;
        this.handleAuth = user.handleAuth;
        this.handleHmac = user.handleHmac;
        this.keyName = user.keyName;
        this.uuid = user.uuid;
        this.notAfter = user.notAfter;
        this.notBefore = user.notBefore;
        this.myDssKeyId = user.myDssKeyId;
        this.dssUserId = user.dssUserId;
        this.serviceUrl = user.serviceUrl;
        this.activationState = user.activationState;
        this.fingerprintSet = user.fingerprintSet;
        this.externalId = user.externalId;
        this.userName = user.userName;
        this.codeExpirationInterval = user.codeExpirationInterval;
        this.encryptedBlobs = user.encryptedBlobs;
        this.keyAlias = user.keyAlias;
        this.seed = user.seed;
        this.publicKey = user.publicKey;
        this.profile = user.profile;
        this.nonceRequired = user.nonceRequired;
        this.status = user.status;
        this.deviceToken = user.deviceToken;
        this.mfmSecurityToken = user.mfmSecurityToken;
        this.passwordPolicy = user.passwordPolicy;
        this.wrongAttemptsCount = user.wrongAttemptsCount;
        this.lastWrongAttemptTime = user.lastWrongAttemptTime;
        this.lastPasswordChange = user.lastPasswordChange;
    }

    protected boolean updateFromDeviceInfo(DSSDevice deviceInfo) {
        // A null alias from the device keeps the current keyAlias, while the other fields are
        // overwritten even with null. The record is persisted only when id is set; otherwise true
        // is returned without storing anything.
        this.profile = deviceInfo.profile;
        this.nonceRequired = deviceInfo.nonceRequired;
        this.dssUserId = deviceInfo.dssUserId;
        this.userName = deviceInfo.userName;
        this.status = deviceInfo.status;
        this.qrCode = deviceInfo.qrCode;
        if (deviceInfo.alias != null) {
            this.keyAlias = deviceInfo.alias;
        }
        if (this.id != null) {
            return _StorageManager.getInstance().updateRecord2(this);
        }
        return true;
    }

    protected boolean validateCheckSum(String referenceCheckSum, byte[] key) {
        // An absent reference counts as a match. Otherwise the Base64 SHA-256 of key is compared
        // to it ignoring case.
        if (referenceCheckSum == null || referenceCheckSum.isEmpty()) {
            return true;
        }
        String checkSum = CryptoHelper3.sha256Base64(key);
        DssLog.debug(TAG, "Checksums: " + referenceCheckSum + "/" + checkSum);
        return referenceCheckSum.equalsIgnoreCase(checkSum);
    }

    /**
     * Returns true if user must be verified and no nonce is required
     * @return true if user must be verified
     */
    public boolean verificationRequired() {
        // True only for NotVerified accounts that need no nonce.
        return this.status == DSSDevice.DSSDeviceStatus.NotVerified && !this.nonceRequired;
    }

    protected static int getTransportKey() {
        // Must run before decryptEncryptedKey and getPublicKeyInfo. Any native failure is reported
        // as 37, dropping the native code. Each success stores its handle in the same fixed slot,
        // replacing the previous one.
        long[] handle = new long[1];
        int result = DSSNativeLibraryWrapper.getTransportKey(handle);
        if (result != 0) {
            return 37;
        }
        KeyHandles.putHandle(calculateTransportHandle(), handle[0]);
        return 0;
    }

    @Override
    protected DSSUser importFromAPI(String data) {
        DSSUser key;
        try {
            key = this;
            key.uuid = UUID.randomUUID().toString();
            JSONObject jsonData = new JSONObject(data);
            key.dssUserId = jsonData.getString("uid");
            key.myDssKeyId  = jsonData.getString("kid");
            key.seed = JsonUtils.readString(jsonData, "seed");
            key.keyAlias = JsonUtils.readString(jsonData, "alias");
            key.notAfter = JsonUtils.readLong(jsonData, "notAfter");
            key.notBefore = JsonUtils.readLong(jsonData, "notBefore");
            key.publicKey = JsonUtils.readString(jsonData, "publicKey");
            key.userName = JsonUtils.readString(jsonData, "userName");
            key.serviceUrl = JsonUtils.readString(jsonData, "serviceUrl");

            // activationRequired true means NOT_ACTIVATED. A false or missing value leaves the
            // user in INIT.
            key.activationState = JsonUtils.readBoolean(jsonData, "activationRequired") ? ActivationState.NOT_ACTIVATED : ActivationState.INIT;
            key.qrCode = JsonUtils.readString(jsonData, "qrCode");
            String status = JsonUtils.readString(jsonData, "state");
            // An unknown state name is logged and ignored, leaving status as it was.
            if (status != null) {
                try {
                    key.status = DSSDevice.DSSDeviceStatus.valueOf(status);
                } catch (Exception e) {
                    DssLog.info(TAG, "Failed to parse device status: " + e);
                }
            }
            String authBlob = JsonUtils.readString(jsonData, "authKeyBlob");
            // Each blob is decoded only when present, so a missing blob leaves the previous
            // authKey or confKey in place.
            if (authBlob != null) {
                key.authKey = ByteUtils.decodeBase64(authBlob);
            }
            String confirmBlob = JsonUtils.readString(jsonData, "confirmKeyBlob");
            if (confirmBlob != null) {
                key.confKey = ByteUtils.decodeBase64(confirmBlob);
            }
            key.encryptedBlobs = JsonUtils.readString(jsonData, "encryptedBlobs");

            key.imported = true;
        } catch (Exception e) {
            DssLog.error(TAG, "Failed to import user from API", e);
            key = this;
            key.imported = false;
        }
        return key;
    }

    protected boolean hasValidHmacHandle() {
        // There are three outcomes. If the field is zero but KeyHandles already has the slot
        // derived from uuid, for example after a reload from storage, the field adopts that slot.
        // If the field is set and present, it is valid. Otherwise kConf is resized to 81 bytes,
        // checked against confKeyChecksum and imported with the fixed password, which sets
        // handleHmac on success.
        boolean seemsValid;
        if (this.handleHmac == 0) {
            long calculatedHandle = calculateHandle((byte) 1);
            seemsValid = KeyHandles.hasHandle(calculatedHandle);
            if (seemsValid) {
                this.handleHmac = calculatedHandle;
            }
        } else {
            seemsValid = KeyHandles.hasHandle(this.handleHmac);
        }
        if (!seemsValid) {
            // TODO: check, may be resize() shouldn't be applied
            if (this.confKey == null) {
                DssLog.warning(TAG, "kConf is null, handle won't be calculated");
                return false;
            }
            byte[] resizedKeyBytes = Base64Utils.resize(this.confKey, 81);
            if (!validateCheckSum(this.confKeyChecksum, resizedKeyBytes)) {
                DssLog.error(TAG, "Checksums don't match for kConf after hardware decryption");
                return false;
            }
            DSSError error = importEncryptedKey(resizedKeyBytes, "KrB+DDJh,.),7R5V", 1, false);
            // Failing here is an expected result when the user encrypted kConf with a password of
            // their own. The method returns false without reporting an error.
            if (error.getType() != 0) {
                // Account could have been encoded with password chosen by user
                DssLog.debug(TAG, "Decoding kHMAC with default password failed (result " + error.getMessage() + "), probably it was encoded with user-defined password");
                return false;
            } else {
                DssLog.debug(TAG, "kHMAC was decoded with default password");
                seemsValid = true;
            }
        } else {
            DssLog.debug(TAG, "handleHMac is correct");
        }
        return seemsValid;
    }

    protected long calculateHandle(byte keyHandleType) {
        // A nonzero field for the requested type is returned unchanged. Otherwise the slot is the
        // String hashCode of the hex SHA-256 of uuid followed by the type's decimal digit. For
        // uuid "u" and type 1, that hashes "u1". The same uuid always gives the same slot, which
        // is why uuid is persisted. Any other type with no field gives the uuid-based value as
        // well.
        long handle = 0;

        switch (keyHandleType) {
            case 1:
                handle = this.handleHmac;
                break;
            case 2:
                handle = this.handleAuth;
                break;
        }

        if (handle == 0) {
            handle = ByteUtils.toHexString(CryptoHelper3.sha256Text(this.uuid + keyHandleType)).hashCode();
        }
        DssLog.verbose(TAG, "Handle of type " + keyHandleType + ": " + handle);
        return handle;
    }

    protected static ImportResult importEncryptedKey(byte[] encryptedKeyData, String password, String label) {
        // This version takes an explicit label and returns the native result instead of storing it
        // in fields. No user instance is involved, so it can import keys before any user exists.
        DssLog.info(TAG, "Importing encrypted KInit");
        ImportResult result = new ImportResult(label);
        long[] handle = new long[1];
        byte[] flagBytes = new byte[4];
        byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
        byte[] pswdBytes = password.getBytes(StandardCharsets.UTF_8);
        int errorCode = DSSNativeLibraryWrapper.importEncryptedKey(
                labelBytes,
                labelBytes.length,
                encryptedKeyData,
                pswdBytes,
                pswdBytes.length,
                handle,
                flagBytes
        );

        if (errorCode != 0) {
            DssLog.error(TAG, "Error in importEncryptedKey, result is " + errorCode);
            // A native 6 maps to 5, and every other failure maps to 37. Execution continues, so
            // handle and flags are still read from the out-parameters.
            result.resultCode = errorCode == 6 ? 5 : 37;
        }

        result.handle = handle[0];
        result.flags = ByteUtils.bytesToInt(flagBytes);
        DssLog.debug(TAG, "Imported flags: " + result.flags);
        return result;
    }

    /**
     * Get a user-specified key alias
     * @return key alias
     */
    public String getAlias() {
        // The value comes from the server alias, from storage, or from a non-null device alias.
        return keyAlias;
    }

    /**
     * Get key authentication flags
     * @return Key authentication flags. Value between 0x0 and 0xffffffff
     */
    public int getAuthKeyFlags() {
        // Written when kAuth is imported. activate requires bits 32 and 64 to be clear.
        return authKeyFlags;
    }

    /**
     * Get code expiration interval
     * @return Code expiration interval
     */
    public int getCodeExpirationInterval() {
        // 180 unless storage or update supplied another value.
        return codeExpirationInterval;
    }

    /**
     * Get key confirmation flags
     * @return Key confirmation flags. Value between 0x0 and 0xffffffff
     */
    public int getConfirmKeyFlags() {
        // Written when kConf is imported. Bits 128, 512 and 1 are read by the is* getters below.
        return confirmKeyFlags;
    }


    /**
     * Get unique DSS user ID
     * @return unique DSS user ID
     */
    public String getDSSUserId() {
        return dssUserId;
    }

    /**
     * Get external ID
     * @return external ID
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Get user My DSS key ID
     * @return user My DSS key ID
     */
    public String getMyDSSKeyID() {
        // Also used as the label when keys are imported and exported, so a changed value would no
        // longer match the existing blobs.
        return myDssKeyId;
    }

    /**
     * Get user-defined name
     * @return user name
     */
    public String getName() {
        return this.keyName;
    }

    /**
     * Get the time until when the key pair is valid.
     * @return Time until when the key pair is valid.
     */
    public long getNotAfter() {
        return notAfter;
    }

    /**
     * Get the time from which the key pair is valid
     * @return Time from which the key pair is valid.
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * Get the key pair profile name.
     * @return Profile name
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Returns current push token, used during latest activation or device info retrieval
     * @return Push token or null if it has not been registered
     */
    public String getRegisteredPushToken() {
        return deviceToken;
    }

    /**
     * Get service url
     * @return service url
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Get device status
     * @return device status or null if it is not initialised
     */
    public DSSDevice.DSSDeviceStatus getStatus() {
        // Null when the stored or server status could not be parsed.
        return status;
    }

    /**
     * Get user name
     * @return user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns true if storing the key with OS protection is denied
     * @return denial status
     */
    public boolean isDenyStoreWithOSProtection() {
        // Reads bit 128 of the confirmation key flags. activate requires kAuth to carry the same
        // bit.
        return (this.confirmKeyFlags & 128) != 0;
    }

    /**
     * Returns true if the weakness flag is set in the confirmation key flags
     * @return weakness
     */
    public boolean isWeakness() {
        // Reads bit 512, one of the bits activate checks for equality between the two keys.
        return (this.confirmKeyFlags & 512) != 0;
    }

    /**
     * returns true if key available via fingerprint
     * @return true if the fingerprint flag is set
     */
    public boolean isWithFingerPrint() {
        // Reads bit 1, the third bit that must match between both keys during activation.
        return  (this.confirmKeyFlags & 1) != 0 ;
    }

}
