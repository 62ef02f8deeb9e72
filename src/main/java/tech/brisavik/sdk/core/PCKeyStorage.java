/*
 * Stores users as one JSON array string under the preference key PCSDKKeysListV5 in the SDK's
 * shared preferences file. Each operation reads and parses the whole array and finds entries by
 * their KEY_ID value; writes put the full array back with apply(). insertUser assigns numeric ids
 * one above the highest present, storeKeyWithName wraps it with naming and a status code, and
 * userToJson sets the field layout that PCUserStorageImporter is given back. Failures are logged
 * and returned as null, -1, false or an empty list rather than thrown.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class PCKeyStorage {
    /**
     * Opened on the same file name that PCStorageManager uses, so both classes see the same stored
     * values.
     */
    private final SharedPreferences preferences;

    PCKeyStorage(final Context context) {
        preferences = context.getSharedPreferences(PCStorageManager.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the name and the fixed algorithm label on the passed user before inserting, so the user
     * is changed even if the insert fails. Returns 0 on success, and 6 when insertUser reports -1,
     * which includes a user without an encrypted HMAC key.
     */
    public int storeKeyWithName(final PCUser user, String name) {
        user.userName = name;
        user.encryptingAlgorithm = "AES_ECB_SHA256";

        PcLogger.info("PCSharedPCStorage", "KEY_NAME and encrypting algorithm have been prepared");

        long insertResult = insertUser(user);
        PcLogger.info("PCSharedPCStorage", "Database have been updated");
        if (insertResult != -1) {
            // Repeats, as a string, the id that insertUser already wrote into the user.
            user.storageId = insertResult + "";
            return 0;
        } else
            return 6;
    }

    /**
     * Ids are compared as exact strings, so "1" does not match "01". Returns null when no entry
     * matches, and also when an entry lacks the id field or the stored text is not a JSON array,
     * because the exception is caught.
     */
    public PCUser readUser(final String storageId) {
        try {
            String s = preferences.getString("PCSDKKeysListV5", "[]");
            JSONArray keys = new JSONArray(s);
            for (int i = 0; i < keys.length(); i++) {
                JSONObject defaultDeserialized = keys.getJSONObject(i);
                if (defaultDeserialized.getString(PCStorageManager.PCStorageKey.KEY_ID.getColumnName()).equals(storageId))
                    return new PCUserStorageImporter().findUser(defaultDeserialized.toString());
            }
            PcLogger.error("PCSharedPCStorage", "Cannot find user with storage id " + storageId);
            return null;
        } catch (Exception e) {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to read user from storage", e);
            return null;
        }
    }

    /**
     * Returns 0 when the matching entry was replaced. Returns -1 when the user has no encrypted
     * HMAC key, when no entry has its storageId, or when anything throws. Only the first entry
     * with a matching id is replaced.
     */
    public int updateUser(final PCUser user) {

        int result = -1;

        PcLogger.debug("PCSharedPCStorage", "trying to update user");

        if (user.encryptedHmacKey == null)
            return result;

        try {
            String s = preferences.getString("PCSDKKeysListV5", "[]");
            PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + s.length());
            JSONArray keys = new JSONArray(s);
            int indexToUpdate = -1;
            for (int i = 0; i < keys.length(); i++) {
                JSONObject defaultDeserialized = keys.getJSONObject(i);
                if (defaultDeserialized.getString(PCStorageManager.PCStorageKey.KEY_ID.getColumnName()).equals(user.storageId)) {
                    indexToUpdate = i;
                    break;
                }
            }
            if (indexToUpdate >= 0) {
                // The replacement is built by userToJson, which may also give the user a new
                // external alias.
                keys.put(indexToUpdate, userToJson(user));
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following read in this process sees the change.
                preferences.edit().putString("PCSDKKeysListV5", keys.toString()).apply();
                result = 0;
            } else
                PcLogger.error("PCSharedPCStorage", "Cannot find user to be updated in storage");
        } catch (Exception e) {
            PcLogger.error("PCSharedPCStorage", "Caught exception while updating user", e);
        }
        return result;
    }

    /**
     * Returns true only when a matching entry was removed and the array written back; a missing
     * entry or any exception gives false.
     */
    public boolean deleteUser(final String storageId) {
        boolean result = true;

        try {
            JSONArray keys = new JSONArray(preferences.getString("PCSDKKeysListV5", "[]"));
            int indexToDelete = -1;
            for (int i = 0; i < keys.length(); i++) {
                JSONObject defaultDeserialized = keys.getJSONObject(i);
                if (defaultDeserialized.getString(PCStorageManager.PCStorageKey.KEY_ID.getColumnName()).equals(storageId)) {
                    indexToDelete = i;
                    break;
                }
            }
            if (indexToDelete >= 0) {
                // Removing by index shifts later entries down, but their ids live inside the
                // entries and do not change.
                keys.remove(indexToDelete);
                preferences.edit().putString("PCSDKKeysListV5", keys.toString()).apply();
            } else {
                PcLogger.warn("PCSharedPCStorage", "User with storage id " + storageId + " was not found");
                return false;
            }
        } catch (Exception e) {
            result = false;
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to delete user from storage", e);
        }

        return result;
    }

    /**
     * Returns the new id. Returns -1 without writing when the HMAC key is not encrypted or when
     * reading, parsing or writing fails.
     */
    protected long insertUser(final PCUser user) {
        if (user.encryptedHmacKey == null) {
            PcLogger.error("PCSharedPCStorage", "HMAC was not encrypted, cannot save key");
            return -1;
        }

        long result = -1;

        try {
            String s = preferences.getString("PCSDKKeysListV5", "[]");
            PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + s.length());
            JSONArray keys = new JSONArray(s);
            // Starting from 0 means the first user in an empty store gets id 1.
            int highestId = 0;
            for (int i = 0; i < keys.length(); i++) {
                JSONObject defaultDeserialized = keys.getJSONObject(i);
                int id = SdkUtils.parseIntDigits(defaultDeserialized.getString(PCStorageManager.PCStorageKey.KEY_ID.getColumnName()));
                if (id > highestId) {
                    highestId = id;
                }
            }
            // With entries whose ids read as 1 and 3, the new user gets 4. If the entry with 3 had
            // been deleted first, the new user would get 2. Gaps below the highest id are never
            // filled.
            result = highestId + 1;
            // Written into the user before serialization so the stored entry carries the new id.
            user.storageId = result + "";
            keys.put(userToJson(user));
            preferences.edit().putString("PCSDKKeysListV5", keys.toString()).apply();
        } catch (Exception e) {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to insert user ro storage", e);
            return -1;
        }

        return result;
    }

    /**
     * Never returns null. Entries the importer turns into null are skipped. An exception partway
     * through stops the loop, and the users collected so far are returned.
     */
    public List<PCUser> getAllUsers() {
        List<PCUser> users = new ArrayList<>();
        String s = preferences.getString("PCSDKKeysListV5", "[]");
        PcLogger.verbose("PCSharedPCStorage", "Json from storage read, length: " + s.length());
        try {
            JSONArray keys = new JSONArray(s);
            for (int i = 0; i < keys.length(); i++) {
                JSONObject defaultDeserialized = keys.getJSONObject(i);
                String userString = defaultDeserialized.toString();
                PcLogger.verbose("PCSharedPCStorage", "User will be imported from json entry " + i);
                PCUser user = new PCUserStorageImporter().findUser(userString);
                PcLogger.verbose("PCSharedPCStorage", "Imported user: " + user);
                if (user != null)
                    users.add(user);
            }
        } catch (Exception e) {
            PcLogger.error("PCSharedPCStorage", "Caught exception while trying to extract all users from storage", e);
        }
        return users;
    }

    /**
     * Builds the entry layout that the other methods search by KEY_ID. If a put throws, filling
     * stops and the partial object is still returned. A user without an external alias gets a new
     * random UUID, set on the user as well.
     */
    JSONObject userToJson(final PCUser user) {
        JSONObject result = new JSONObject();
        try {
            result.put(PCStorageManager.PCStorageKey.KEY_ID.getColumnName(), user.getStorageId());
            result.put(PCStorageManager.PCStorageKey.KEY_NAME.getColumnName(), user.getName());
            result.put(PCStorageManager.PCStorageKey.SUGGESTED_USER_NAME.getColumnName(), user.getSuggestedUserName());
            result.put(PCStorageManager.PCStorageKey.USER_ID.getColumnName(), user.getUserId());
            result.put(PCStorageManager.PCStorageKey.KEY_ID_SYSTEM.getColumnName(), user.getSystemId());
            result.put(PCStorageManager.PCStorageKey.KEY_NAME_SYSTEM.getColumnName(), user.getSystemName());
            result.put(PCStorageManager.PCStorageKey.KEY_KEYS_FLAG.getColumnName(), user.flags);
            // The flag is stored as 1 or 0, not as a JSON boolean.
            result.put(PCStorageManager.PCStorageKey.KEY_FINGERPRINT_SET.getColumnName(), user.fingerPrintSet ? 1 : 0);
            result.put(PCStorageManager.PCStorageKey.KEY_URL_IS.getColumnName(), user.getPCExternalUrl());
            // Expiration is stored as a decimal string of milliseconds. A null expiration date
            // throws here, and the entry is left partial from this field on.
            result.put(PCStorageManager.PCStorageKey.DATE.getColumnName(), String.valueOf(user.getExpirationDate().getTime()));
            result.put(PCStorageManager.PCStorageKey.ENCRYPTING_ALGORITHM.getColumnName(), user.encryptingAlgorithm);
            result.put(PCStorageManager.PCStorageKey.KEY_DEVICETOKEN.getColumnName(), user.getRegisteredPushToken());
            result.put(PCStorageManager.PCStorageKey.KEY_UUID.getColumnName(), user.handleSalt);
            result.put(PCStorageManager.PCStorageKey.KEY_HMAC.getColumnName(), ByteConverter.byteToHex(user.encryptedHmacKey));
            result.put(PCStorageManager.PCStorageKey.KEY_KAUTH.getColumnName(), ByteConverter.byteToHex(user.authKey));
            result.put(PCStorageManager.PCStorageKey.KEY_CHECKSUM_KEY_VALUE.getColumnName(), user.checksumKeyValue);
            result.put(PCStorageManager.PCStorageKey.KEY_CHECKSUM_PRIVATE_KEY.getColumnName(), user.checksumPrivateKey);
            result.put(PCStorageManager.PCStorageKey.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getColumnName(), user.checksumPrivateAutoSignKey);
            result.put(PCStorageManager.PCStorageKey.ECDSA_KEY_PAIR_ALIAS.getColumnName(), user.ecdsaKeyAlias);
            result.put(PCStorageManager.PCStorageKey.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getColumnName(), user.autoSignKeyAlias);
            // Raw public key hex is written only when no key pair alias is set. With an alias,
            // putting null removes the key in org.json, so the entry has no public_key field.
            if (user.ecdsaKeyAlias == null) {
                result.put(PCStorageManager.PCStorageKey.PUBLIC_KEY.getColumnName(), ByteConverter.byteToHex(user.publicKey));
            } else {
                result.put(PCStorageManager.PCStorageKey.PUBLIC_KEY.getColumnName(), null);
            }
            // The same rule applies to the auto-sign public key and its alias.
            if (user.autoSignKeyAlias == null) {
                result.put(PCStorageManager.PCStorageKey.PUBLIC_AUTOSIGN_KEY.getColumnName(), ByteConverter.byteToHex(user.autoSignPublicKey));
            } else {
                result.put(PCStorageManager.PCStorageKey.PUBLIC_AUTOSIGN_KEY.getColumnName(), null);
            }
            if (user.externalKeyAlias == null)
                user.externalKeyAlias = UUID.randomUUID().toString();
            result.put(PCStorageManager.PCStorageKey.KEY_EXTERNAL_ALIAS.getColumnName(), user.externalKeyAlias);
            result.put(PCStorageManager.PCStorageKey.PRIVATE_KEY.getColumnName(), ByteConverter.byteToHex(user.encryptedEcdsaKey));
            result.put(PCStorageManager.PCStorageKey.PRIVATE_AUTOSIGN_KEY.getColumnName(), ByteConverter.byteToHex(user.encryptedAutoSignKey));
            // Column names differ from field names here: KEY_VERSION holds activationAttempts and
            // WAS_AUTH_ENCRYPTED holds keyRotated. Keep both sides of this mapping in step when
            // renaming.
            result.put(PCStorageManager.PCStorageKey.KEY_VERSION.getColumnName(), user.activationAttempts);
            result.put(PCStorageManager.PCStorageKey.KEY_INDEX.getColumnName(), user.keyIndex);
            result.put(PCStorageManager.PCStorageKey.API_VERSION.getColumnName(), user.apiVersion);
            result.put(PCStorageManager.PCStorageKey.WAS_AUTH_ENCRYPTED.getColumnName(), user.keyRotated);
            // Missing auth params are stored as an empty string rather than left out.
            result.put(PCStorageManager.PCStorageKey.KEY_GIB.getColumnName(), user.authParams == null ? "" : user.authParams.toJsonString());
            result.put(PCStorageManager.PCStorageKey.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getColumnName(), user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
            result.put(PCStorageManager.PCStorageKey.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getColumnName(), user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_SIGN));
            // The methods array is written only when at least one method exists, so a null or
            // empty list leaves the key out.
            if (user.getExtAuthAvailableMethods() != null && user.getExtAuthAvailableMethods().length != 0) {
                JSONArray extAuthAvailableMethodsJSON = new JSONArray();
                for (PCUser.ExtendedAuthMethods extAuthMethod : user.getExtAuthAvailableMethods()) {
                    extAuthAvailableMethodsJSON.put(extAuthMethod.getCode());
                }
                result.put(PCStorageManager.PCStorageKey.EXT_AUTH_AVAILABLE_METHODS.getColumnName(), extAuthAvailableMethodsJSON);
            }
            // A null salt leaves the key out of the entry.
            if (user.credentialsSalt != null)
                result.put(PCStorageManager.PCStorageKey.KEY_CREDENTIALS_SALT.getColumnName(), user.credentialsSalt);
            result.put(PCStorageManager.PCStorageKey.IS_DELAYED.getColumnName(), user.delayed);
        } catch (Exception e) {
            PcLogger.error("PCSharedPCStorage", "Caught exception while constructing JSON for PCUser", e);
        }
        return result;
    }

}
