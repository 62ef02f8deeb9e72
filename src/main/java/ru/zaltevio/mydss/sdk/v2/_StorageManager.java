package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;

/**
 * The SDK's store on this device. Layout: the folder dsssdk in the app's no-backup files holds
 * three files, each a JSON array: users.json (one object per account, the keys of Fields, as
 * DSSUser exports it), keypairs.json (KeyInfo.toJson) and protection.json (ProtectionItem.toJson).
 * Key material is stored as Base64Utils protected it, so it opens on this device only.
 */
final class _StorageManager {

    private static final String TAG = "StorageManager";
    private static final String USERS = "users.json";
    private static final String KEY_PAIRS = "keypairs.json";
    private static final String PROTECTION = "protection.json";

    /**
     * The keys of an account record.
     */
    enum Fields {
        ID("id"), KEY_NAME("keyName"), UUID("uuid"), KID("kid"), USER_ID("userId"),
        SERVICE_URL("serviceUrl"), KEY_AUTH("keyAuth"), KEY_CONF("keyConf"),
        CHECKSUM_KEY_AUTH("checksumKeyAuth"), CHECKSUM_KEY_CONF("checksumKeyConf"),
        AUTH_KEY_FLAGS("authKeyFlags"), CONFIRM_KEY_FLAGS("confirmKeyFlags"),
        NOT_AFTER("notAfter"), NOT_BEFORE("notBefore"), ACTIVATION_STATE_ORDINAL("activationState"),
        STATUS("status"), CODE_EXPIRATION_INTERVAL("codeExpirationInterval"),
        IS_FINGERPRINT_SET("isFingerprintSet"), KEY_ALIAS("keyAlias"), DEVICE_TOKEN("deviceToken"),
        MFM_SECURITY_TOKEN("mfmSecurityToken"), PROFILE("profile"), IS_NONCE_REQUIRED("isNonceRequired"),
        EXTERNAL_ID("externalId"), QR_CODE("qrCode"), USER_NAME("userName"),
        ENCRYPTED_FINGERPRINT("encryptedFingerprint"), RAW_FINGERPRINT_LENGTH("rawFingerprintLength"),
        WAS_RESTORED("wasRestored"), PASSWORD_POLICY("passwordPolicy"),
        WRONG_ATTEMPTS_COUNT("wrongAttemptsCount"), LAST_WRONG_ATTEMPT_TIME("lastWrongAttemptTime"),
        LAST_PASSWORD_CHANGE("lastPasswordChange");

        final String key;

        Fields(String key) {
            this.key = key;
        }
    }

    private static _StorageManager instance;

    /**
     * Null before the SDK has a context: nothing is stored then.
     */
    private final File folder;

    private _StorageManager(Context context) {
        // getNoBackupFilesDir keeps these files out of Android auto backup. The folder is not
        // created here; isAvailable creates it when first needed.
        folder = context == null ? null : new File(context.getNoBackupFilesDir(), "dsssdk");
    }

    /**
     * The context is read once, on the first call. If it is null then, the store stays unavailable
     * until reset() lets a later call read it again.
     */
    static synchronized _StorageManager getInstance() {
        if (instance == null) {
            instance = new _StorageManager(_MyDssCore.getContext());
        }
        return instance;
    }

    /**
     * Forgets the open store; the next getInstance opens it again.
     */
    static synchronized void reset() {
        instance = null;
    }

    boolean isAvailable() {
        // While the folder is missing, mkdirs is tried on every call. The result is false only
        // when the folder cannot be created.
        return folder != null && (folder.isDirectory() || folder.mkdirs());
    }

    private synchronized JSONArray read(String name) {
        File file = folder == null ? null : new File(folder, name);
        // A missing file reads as an empty array, so first use needs no setup.
        if (file == null || !file.exists()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(new String(FileUtils.readFileBytes(file), StandardCharsets.UTF_8));
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot read " + name, e);
            return new JSONArray();
        }
    }

    /**
     * Writes a new copy and then moves it over the old one, so a failed write leaves the old
     * file whole.
     */
    private synchronized boolean write(String name, JSONArray records) {
        if (!isAvailable()) {
            return false;
        }
        // The copy sits in the same folder, so renameTo only moves it within one directory.
        File copy = new File(folder, name + ".new");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
            // The data is synced to disk before the rename, so the name never points at a copy
            // that is only partly flushed.
            out.getFD().sync();
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot write " + name, e);
            return false;
        }
        // The rename result is the write result. On false the .new copy stays behind, and the next
        // write of that name overwrites it.
        return copy.renameTo(new File(folder, name));
    }

    /**
     * Index of the record whose field key holds value, or -1.
     */
    private static int indexOf(JSONArray records, String key, String value) {
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // A null value never matches. optString with a null default gives null for records
            // without the key, so those are skipped.
            if (record != null && value != null && value.equals(record.optString(key, null))) {
                return i;
            }
        }
        return -1;
    }

    // Accounts

    List<DSSUser> loadUsers() {
        List<DSSUser> users = new ArrayList<>();
        JSONArray records = read(USERS);
        for (int i = 0; i < records.length(); i++) {
            // Records that fail to import are skipped here but stay in the file.
            DSSUser user = DSSUser.importFromStorage(records.optJSONObject(i));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Exports both keys of the user under password, protects them and stores the account: as a
     * new record named keyName, or with replace over its own record (keyName null keeps the name).
     */
    synchronized DSSError storeRecord(DSSUser user, String keyName, String password, boolean replace) {
        if (password == null || password.isEmpty()) {
            return new DSSError(DSSError.DSS_ERROR_PASS_EMPTY);
        }
        String name = keyName == null ? user.keyName : keyName;
        if (name == null || name.isEmpty()) {
            return new DSSError(DSSError.DSS_ERROR_NAME_EMPTY);
        }
        JSONArray records = read(USERS);
        // With replace, a record with user.id must already exist.
        if (replace && indexOf(records, Fields.ID.key, user.id) < 0) {
            return new DSSError(DSSError.DSS_ERROR_USER_NOT_FOUND);
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // Key names are unique across records. Only the record being replaced may keep its own
            // name.
            if (name.equals(record.optString(Fields.KEY_NAME.key)) && !(replace && record.optString(Fields.ID.key).equals(user.id))) {
                return new DSSError(DSSError.DSS_ERROR_NAME_EXISTS);
            }
        }
        // Type 0 is success. The second export runs only after the first succeeds, and either
        // failure is returned as is.
        DSSError error = user.exportKey(password, 1);
        if (error.getType() == 0) {
            error = user.exportKey("KrB+DDJh,.),7R5V", 2);   // kAuth: the fixed password that DSSUser.getHandleAuth opens
        }
        if (error.getType() != 0) {
            return error;
        }
        // The checksum runs on the exported keys, before protect replaces them.
        user.saveChecksum();
        user.confKey = Base64Utils.protect(user.confKey);
        user.authKey = Base64Utils.protect(user.authKey);
        // A null result from protect means a key could not be protected. Nothing is written then.
        if (user.confKey == null || user.authKey == null) {
            return new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION);
        }
        String oldId = user.id;
        if (!replace) {
            // A new record always gets a fresh UUID, so storing without replace never overwrites
            // an existing record.
            user.id = UUID.randomUUID().toString();
        }
        user.keyName = name;
        JSONObject record = user.exportToJSON();
        int index = indexOf(records, Fields.ID.key, user.id);
        try {
            // An index equal to length() appends. An existing index replaces that record in place
            // and keeps its position.
            records.put(index < 0 ? records.length() : index, record);
        } catch (Exception e) {
            record = null;
        }
        if (record == null || !write(USERS, records)) {
            // The user gets its previous id back when nothing was stored.
            user.id = oldId;
            return new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED);
        }
        return new DSSError(DSSError.DSS_ERROR_OK);
    }

    /**
     * Writes the user over its stored record; false when it has none.
     */
    synchronized boolean updateRecord2(DSSUser user) {
        JSONArray records = read(USERS);
        int index = indexOf(records, Fields.ID.key, user.id);
        JSONObject record = user.exportToJSON();
        if (index < 0 || record == null) {
            return false;
        }
        try {
            records.put(index, record);
        } catch (Exception e) {
            return false;
        }
        return write(USERS, records);
    }

    synchronized boolean deleteRecord(String id) {
        JSONArray records = read(USERS);
        int index = indexOf(records, Fields.ID.key, id);
        if (index < 0) {
            return false;
        }
        // remove shifts later records down by one; records are matched by id, not position.
        records.remove(index);
        return write(USERS, records);
    }

    /**
     * Moves the protection item of an account to its new name; true when it has none.
     */
    synchronized boolean changeKeyName(String oldName, String newName) {
        ProtectionItem item = findProtectionItem(oldName);
        if (item == null) {
            return true;
        }
        item.setName(newName);
        // Removal comes first, and && stops there when it fails, leaving the item under oldName.
        // An item already stored under newName is overwritten.
        return removeProtectionItem(oldName) && replaceProtectionItem(item);
    }

    // Key pairs

    List<KeyInfo> getKeyPairs() {
        return findKeyPairs(null);
    }

    /**
     * The key pairs of a user, or all of them for null.
     */
    List<KeyInfo> findKeyPairs(String userId) {
        List<KeyInfo> keyPairs = new ArrayList<>();
        JSONArray records = read(KEY_PAIRS);
        for (int i = 0; i < records.length(); i++) {
            KeyInfo keyInfo = KeyInfo.fromJson(records.optJSONObject(i));
            if (keyInfo != null && (userId == null || userId.equals(keyInfo.userId))) {
                keyPairs.add(keyInfo);
            }
        }
        return keyPairs;
    }

    /**
     * Matching uses KeyInfo.equals. Adding needs no equal pair to exist, while update and delete
     * need one. keep only matters when add is false.
     */
    private synchronized boolean changeKeyPairs(KeyInfo keyInfo, boolean add, boolean keep) {
        List<KeyInfo> keyPairs = getKeyPairs();
        int index = keyPairs.indexOf(keyInfo);
        if (add == (index >= 0)) {
            return false;
        }
        if (add) {
            keyPairs.add(keyInfo);
        } else if (keep) {
            keyPairs.set(index, keyInfo);
        } else {
            keyPairs.remove(index);
        }
        // The file is rebuilt from the parsed list, so records that KeyInfo.fromJson rejects are
        // dropped on every change.
        JSONArray records = new JSONArray();
        for (KeyInfo each : keyPairs) {
            records.put(each.toJson());
        }
        return write(KEY_PAIRS, records);
    }

    /** False when an equal key pair is stored already. */
    boolean addKeyPair(KeyInfo keyInfo) {
        return changeKeyPairs(keyInfo, true, true);
    }

    /** Stores keyInfo over the equal key pair; false when there is none. */
    boolean updateKeyPair(KeyInfo keyInfo) {
        return changeKeyPairs(keyInfo, false, true);
    }

    boolean deleteKeyPair(KeyInfo keyInfo) {
        return changeKeyPairs(keyInfo, false, false);
    }

    // Protection items, by name (an account's key name, or a token's serial number)

    ProtectionItem findProtectionItem(String name) {
        JSONArray records = read(PROTECTION);
        int index = indexOf(records, "name", name);
        return index < 0 ? null : ProtectionItem.fromJson(records.optJSONObject(index));
    }

    synchronized boolean replaceProtectionItem(ProtectionItem item) {
        JSONArray records = read(PROTECTION);
        int index = indexOf(records, "name", item.getName());
        try {
            // An index equal to length() appends; otherwise the item with the same name is
            // replaced.
            records.put(index < 0 ? records.length() : index, item.toJson());
        } catch (Exception e) {
            return false;
        }
        return write(PROTECTION, records);
    }

    synchronized boolean removeProtectionItem(String name) {
        JSONArray records = read(PROTECTION);
        int index = indexOf(records, "name", name);
        if (index < 0) {
            return false;
        }
        records.remove(index);
        return write(PROTECTION, records);
    }

    /**
     * Once the biometric key is gone, no item can be opened: each keeps its name only (no salt,
     * size 0), which the screens read as invalidated.
     */
    synchronized void invalidateProtectionItems() {
        JSONArray records = read(PROTECTION);
        JSONArray invalidated = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            ProtectionItem item = ProtectionItem.fromJson(records.optJSONObject(i));
            if (item != null) {
                // Records that fail ProtectionItem.fromJson are left out of the new file.
                invalidated.put(new ProtectionItem(item.getName(), null, 0).toJson());
            }
        }
        // The write result is ignored, so a failed write leaves the old items as they were.
        write(PROTECTION, invalidated);
    }
}
