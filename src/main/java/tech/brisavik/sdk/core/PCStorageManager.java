/*
 * Sits in front of user persistence: it owns a PCKeyStorage, enforces the key count limit, and
 * turns storage results into status codes. It also keeps SDK-wide preferences (first-launch flag,
 * fingerprint version and random value, auto-sign settings) in the same preferences file. The
 * constructor registers the static instance and runs initialize, which may delete a stored crypto
 * key and sets the fingerprint version before the key storage is created. deleteRecord also
 * detaches the auto signer when needed and sends a KeyDeleted event through InteractionManager.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class PCStorageManager {

    /**
     * Max stored key count.
     */
    public static int MAX_KEY_COUNT = 64;

    /**
     * Holds the most recently constructed manager; getInstance returns null until a constructor
     * has run.
     */
    private static PCStorageManager instance;

    private final Context context;
    private PCKeyStorage keyStorage;

    /**
     * Picked once, at class initialization, from SdkUtils.isLegacy(), so legacy and current modes
     * read different files and flag keys.
     */
    static final String PREFS_NAME = SdkUtils.isLegacy() ? "com.safetech.paycontrol.sdk" : "tech.brisavik.sdk.v5";
    static final String FIRST_LAUNCH_KEY = SdkUtils.isLegacy() ? "PayControlFirstLaunch" : "PCSDKFirstLaunch";

    PCStorageManager(Context context) {
        // Registered before initialize runs, so code reached from initialize can already get this
        // manager through getInstance.
        PCStorageManager.instance = this;
        this.context = context;
        this.initialize();
    }

    void setFirstLaunch(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(FIRST_LAUNCH_KEY, value);
        editor.apply();
    }

    /**
     * Each call returns a new editor; changes are stored only after apply(), as the setters do.
     */
    SharedPreferences.Editor getEditor() {
        return context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        ).edit();
    }

    String getFingerprintRandom() {
        return getPrefs().getString("fingerprint_random", "");
    }

    int getFingerprintVersion() {
        return getPrefs().getInt("fingerprint_version", 0);
    }

    SharedPreferences getPrefs() {
        return context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
    }

    void initialize() {
        // A key left in the key store is deleted only once per install. The flag is then cleared,
        // so later launches keep the key.
        if (this.isFirstLaunch()) {
            CryptoStoreUtils.deleteKey(this.context);
            this.setFirstLaunch(false);
        }

        // Only a fresh state (no random value and version 0) moves to version 3. A stored version
        // is kept, including 2, for which getFingerprint returns the random value.
        if (getFingerprintRandom().isEmpty() && getFingerprintVersion() == 0)
            setFingerprintVersion(3);

        // Created last, so methods that use keyStorage work only after initialize has finished.
        keyStorage = new PCKeyStorage(this.context);
    }

    boolean isFirstLaunch() {
        // A missing flag counts as a first launch, so a new or cleared preferences file triggers
        // the key deletion in initialize.
        return this.getPrefs().getBoolean(FIRST_LAUNCH_KEY, true);
    }

    protected List<PCUser> getStoredUsers() {
        return keyStorage.getAllUsers();
    }

    String getAutoSign() {
        // Returns "{}" when nothing is stored, and setAutoSign stores "{}" for null, so the stored
        // value is never absent once set.
        return this.getPrefs().getString("auto_sign", "{}");
    }

    protected PCUser getRecord(final String storageId) {
        PcLogger.info("PCStorageManager", "   --- readRecord");
        return keyStorage.readUser(storageId);
    }

    void setAutoSign(String value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("auto_sign", value == null ? "{}" : value);
        editor.apply();
    }

    /**
     * Names compare ignoring case, so "Main" and "MAIN" match. Every call reads and imports all
     * stored users.
     */
    protected boolean hasUserNamed(final String name) {
        List<PCUser> users = this.keyStorage.getAllUsers();
        for (PCUser user : users) {
            if (user.getName().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    void setFingerprintVersion(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("fingerprint_version", value);
        editor.apply();
    }

    /**
     * Returns 0 on success and 11 for every failure: no storage id, no stored entry with that id,
     * or a failed update. The existence check reads the store once, and the update reads it again.
     */
    protected int updateRecord(final PCUser user) {
        PcLogger.info("PCStorageManager", "   --- updateRecord");

        if (user.getStorageId() == null) {
            PcLogger.info("PCStorageManager", "Storage ID is null, nothing to update");
            return 11;
        }
        if (isRecordStored(user)) {
            return keyStorage.updateUser(user) != -1 ? 0 : 11;
        } else {
            PcLogger.error("PCStorageManager", "Storage with id " + user.getStorageId() + " was not found");
            return 11;
        }
    }

    /**
     * Only version 2 returns the stored random value; every other version gives an empty string.
     */
    String getFingerprint() {
        String result = "";
        if (getFingerprintVersion() == 2)
            result = getFingerprintRandom();

        return result;
    }

    private boolean isRecordStored(final PCUser user) {
        return (user.storageId != null) && (keyStorage.readUser(user.storageId) != null);
    }

    /**
     * The limit counts only users the importer could read, so unreadable entries do not count
     * toward it.
     */
    protected int storeRecord(final PCUser user, String name) {
        PcLogger.info("PCStorageManager", "   --- storeRecord");

        List<PCUser> keys = this.getStoredUsers();
        if (keys.size() >= MAX_KEY_COUNT)
            return 10;

        return keyStorage.storeKeyWithName(user, name);
    }

    /**
     * Returns false for a null or empty id, an unknown id, or a failed delete. The auto-signer and
     * event steps below run only after the entry is removed.
     */
    protected boolean deleteRecord(final String storageId) {
        PcLogger.info("PCStorageManager", "   --- deleteRecord");

        if (storageId == null || storageId.isEmpty()) {
            return false;
        }

        PCUser pcUser = this.getRecord(storageId);
        if (pcUser == null) {
            return false;
        }

        if (!keyStorage.deleteUser(pcUser.storageId))
            return false;

        PCAutoSigner autoSigner = PCAutoSigner.getInstance();
        // The auto signer is detached only when it is assigned to this user's id, compared
        // ignoring case.
        if (autoSigner.getAssignedUserId() != null && autoSigner.getAssignedUserId().equalsIgnoreCase(pcUser.getUserId()))
            autoSigner.detach();

        // The event is sent without waiting for a reply. Its outcome is only logged, and the
        // method returns true either way.
        InteractionManager.getInstance().sendEvent(pcUser, new PCEvent(PCEvent.Type.KeyDeleted, pcUser.getRegisteredPushToken()), new PCNetCallback() {
            @Override
            public void error(PCNetError error) {
                PcLogger.debug("PCStorageManager", "Cannot register event about the user deletion: " + (error == null ? "unknown reason" : error.getMessage()));
            }

            @Override
            public void success() {
                PcLogger.debug("PCStorageManager", "The event about key deletion is registered successfully");
            }
        });
        return true;
    }

    protected static PCStorageManager getInstance() {
        return PCStorageManager.instance;
    }

    //region enums
    enum PCStorageKey {
        KEYS_TABLE_NAME("keys"),

        /**
         * Every lookup, update and delete matches on this column name. Renaming any column name
         * here makes entries already written under the old name unreadable under the new key.
         */
        KEY_ID("_id"),
        KEY_NAME("key_name"),
        SUGGESTED_USER_NAME("suggested_user_name"),
        USER_ID("user_id"),
        KEY_VALUE("key_value"),
        KEY_HMAC("key_hmac"),
        KEY_KAUTH("key_kauth"),
        KEY_TYPE_SYSTEM("key_type_system"),
        KEY_ID_SYSTEM("key_id_system"),
        KEY_NAME_SYSTEM("key_name_system"),
        KEY_FINGERPRINT("key_fingerprint"),
        KEY_FINGERPRINT_SET("key_fingerprint_set"),
        KEY_KEYS_FLAG("key_keys_flag"),
        KEY_DEVICETOKEN("key_devicetoken"),
        KEY_UUID("key_uuid"),
        KEY_CHECKSUM_KEY_VALUE("key_checksum_key_value"),
        KEY_CHECKSUM_PRIVATE_KEY("key_checksum_private_key"),
        KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY("key_checksum_private_autosign_key"),
        KEY_URL_ONLINE("key_url_online"),
        KEY_URL_IS("key_url_is"),
        DATE("date"),
        KEY_VERSION("key_version"),
        KEY_INDEX("key_index"),
        API_VERSION("api_version"),
        ENCRYPTING_ALGORITHM("encryptingAlgorithm"),
        EXT_AUTH_AVAILABLE_METHODS("ext_auth_available_methods"),
        WAS_AUTH_ENCRYPTED("was_auth_encrypted"),
        PUBLIC_KEY("public_key"),
        PRIVATE_KEY("private_key"),
        PUBLIC_AUTOSIGN_KEY("public_autosign_key"),
        PRIVATE_AUTOSIGN_KEY("private_autosign_key"),
        ECDSA_KEY_PAIR_ALIAS("ecdsa_key_pair_alias"),
        ECDSA_AUTOSIGN_KEY_PAIR_ALIAS("ecdsa_autosign_key_pair_alias"),
        KEY_EXTERNAL_ALIAS("key_external_alias"),
        KEY_GIB("key_gib"),
        KEY_AUTH_CODE_EXPIRATION_INTERVAL("key_auth_code_expiration_interval"),
        KEY_CONFIRM_CODE_EXPIRATION_INTERVAL("key_confirm_code_expiration_interval"),
        KEY_CREDENTIALS_SALT("key_credentials_salt"),
        IS_DELAYED("is_delayed");
        private final String columnName;

        PCStorageKey(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }
    //endregion
}
