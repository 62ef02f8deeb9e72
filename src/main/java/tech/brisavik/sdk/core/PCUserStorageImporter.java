/*
 * Rebuilds a saved PCUser from the JSON written for storage, reading every value under the column
 * names of PCStorageManager.PCStorageKey. Unlike the other importers it keeps the stored handle
 * salt and marks the user activated. It restores public keys, encrypted private, HMAC and auth
 * keys, checksums, code intervals and other settings. Records written without key flags are given
 * default flags, the API version is kept only when PCSDK is set to a fixed one, and any exception
 * is logged and yields null.
 */
package tech.brisavik.sdk.core;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.PCUser.ActivationState;
import tech.brisavik.sdk.core.PCUser.Builder;
import tech.brisavik.sdk.core.PCUser.ExtendedAuthMethods;

/**
 * This class implements {@link UserLookup} interface and allows to import {@link PCUser} from the storage.
 */
class PCUserStorageImporter implements UserLookup{

    /**
     * The implementation expects the following arguments:
     *
     * @param key {@link PCUser} fields serialized into {@link org.json.JSONObject}
     *
     * @return User or {@code null} in case the operation failed.
     */
    @Override
    public PCUser findUser(String key) {
        PcLogger.verbose("PCUserImportFromStorage", "Importing user from storage");

        if (key == null || key.isEmpty()) {
            return null;
        }

        PCUser user = null;
        try {
            JSONObject json = new JSONObject(key);
            Builder builder = new Builder();
            // The -1 default marks a record that has no key flags column, which the branch further
            // down handles.
            int keysFlag = SdkUtils.getIntOrMinusOne(json, PCStorageManager.PCStorageKey.KEY_KEYS_FLAG.getColumnName());

            // Every user read from storage is treated as activated, whatever the record holds.
            builder.setActivationState(ActivationState.ACTIVATED);
            // The storage row id goes into a field of its own, separate from the user id read
            // below.
            builder.setStorageId(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_ID.getColumnName()));
            builder.setExpirationDate(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.DATE.getColumnName()));
            // The stored key version column feeds activation attempts, as pc_key_version does in
            // the JSON import.
            builder.setActivationAttempts(SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_VERSION.getColumnName()));
            builder.setKeyIndex(SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_INDEX.getColumnName()));
            builder.setUserId(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.USER_ID.getColumnName()));
            builder.setUserName(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_NAME.getColumnName()));
            builder.setSuggestedUserName(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.SUGGESTED_USER_NAME.getColumnName()));
            builder.setSystemId(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_ID_SYSTEM.getColumnName()));
            builder.setSystemName(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_NAME_SYSTEM.getColumnName()));
            // Only a stored value of exactly 1 counts as set, and any other value gives false.
            builder.fingerPrintSet(SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_FINGERPRINT_SET.getColumnName()) == 1);
            builder.setFlags(keysFlag);
            builder.setPcExternalUrl(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_URL_IS.getColumnName()));
            builder.encrypting_algorithm(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.ENCRYPTING_ALGORITHM.getColumnName()));
            builder.registeredPushToken(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_DEVICETOKEN.getColumnName()));
            // The handle salt comes from storage instead of a new UUID, so the user keeps the salt
            // it was saved with.
            builder.setHandleSalt(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_UUID.getColumnName()));
            builder.externalKeyAlias(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_EXTERNAL_ALIAS.getColumnName()));

            // Keys are stored as hex strings and are turned back into bytes here and in the lines
            // that follow.
            byte[] publicKey = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.PUBLIC_KEY.getColumnName()));
            // With a KeyStore alias the public key is not stored but read from the KeyStore.
            String ecdsaKeyAlias = SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.ECDSA_KEY_PAIR_ALIAS.getColumnName());
            // The stored bytes win when present, and the KeyStore is asked only when they are null
            // and an alias exists; otherwise null is passed on.
            builder.publicKey(publicKey == null && ecdsaKeyAlias != null ? CryptoHelper.getPublicKey(ecdsaKeyAlias) : publicKey);

            byte[] publicAutoSignKey = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.PUBLIC_AUTOSIGN_KEY.getColumnName()));
            builder.publicAutoSignKey(publicAutoSignKey);

            // The same alias read for the public key lookup is also handed to the builder as the
            // key alias.
            builder.keyAlias(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.ECDSA_KEY_PAIR_ALIAS.getColumnName()));
            builder.autoSignKeyAlias(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.ECDSA_AUTOSIGN_KEY_PAIR_ALIAS.getColumnName()));
            // The three checksum values are passed through as stored strings without being checked
            // here.
            builder.checksumKeyValue(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_CHECKSUM_KEY_VALUE.getColumnName()));
            builder.checksumPrivateKey(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_CHECKSUM_PRIVATE_KEY.getColumnName()));
            builder.checksumPrivateAutoSignKey(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_CHECKSUM_PRIVATE_AUTO_SIGN_KEY.getColumnName()));
            if (json.has(PCStorageManager.PCStorageKey.EXT_AUTH_AVAILABLE_METHODS.getColumnName()) && !json.isNull(PCStorageManager.PCStorageKey.EXT_AUTH_AVAILABLE_METHODS.getColumnName())) {
                JSONArray methodsJsonArray = json.getJSONArray(PCStorageManager.PCStorageKey.EXT_AUTH_AVAILABLE_METHODS.getColumnName());
                // Unknown method codes leave null entries at their positions, so the array length
                // always equals the stored list length.
                ExtendedAuthMethods[] methodsArray = new ExtendedAuthMethods[methodsJsonArray.length()];
                for (int methodIndex = 0; methodIndex < methodsJsonArray.length(); methodIndex++) {
                    ExtendedAuthMethods method = ExtendedAuthMethods.fromCode(methodsJsonArray.getString(methodIndex));
                    if (method != null) {
                        methodsArray[methodIndex] = method;
                    }
                }

                builder.extAuthAvailableMethods(methodsArray);
            }

            // The HMAC key, auth key and both private keys are restored still encrypted, and
            // wasAuthEncrypted carries the stored boolean for the auth key.
            byte[] encryptedHmacKey = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_HMAC.getColumnName()));
            builder.setEncryptedHmacKey(encryptedHmacKey);

            byte[] keyKauth = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_KAUTH.getColumnName()));
            builder.setAuthKey(keyKauth);

            builder.wasAuthEncrypted(SdkUtils.getBooleanOrFalse(json, PCStorageManager.PCStorageKey.WAS_AUTH_ENCRYPTED.getColumnName()));

            byte[] privateKey = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.PRIVATE_KEY.getColumnName()));
            builder.encryptedPrivateKey(privateKey);

            byte[] privateAutosignKey = ByteConverter.hexStr2Bytes(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.PRIVATE_AUTOSIGN_KEY.getColumnName()));
            builder.encryptedAutoSignPrivateKey(privateAutosignKey);

            // The stored settings string is parsed by ScoringConfig before going to the builder.
            builder.gib(ScoringConfig.parseSettings(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_GIB.getColumnName())));
            builder.setAuthCodeInterval(SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_AUTH_CODE_EXPIRATION_INTERVAL.getColumnName()));
            builder.setSignCodeInterval(SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_CONFIRM_CODE_EXPIRATION_INTERVAL.getColumnName()));
            if (keysFlag == -1) { //flags are not created yet and we'll do it manually
                // In such records the location setting lives in the fingerprint column, where 1
                // means on.
                int collectLocation = SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.KEY_FINGERPRINT.getColumnName());
                builder.setFlags(0); //move all known flags to 0
                builder.setCollectLocation(collectLocation == 1); //reapply user location collection data flag
                // Events and device info collection start off for these older records.
                builder.setCollectEvents(false);
                builder.setCollectDeviceInfo(false);
            }

            if (PCSDK.getInstance().fixedApiVersion) { //api version is constant
                int apiVersion = SdkUtils.getIntOrZero(json, PCStorageManager.PCStorageKey.API_VERSION.getColumnName());
                PcLogger.info("PCUserImportFromStorage", "API version is fixed, last remembered API version = " + apiVersion);
                builder.setApiVersion(apiVersion);

            } else { //we'll enforce reset of API version always
                builder.setApiVersion(0);
            }

            // The credentials salt is copied whether or not any flag bit is set, unlike in the
            // JSON import.
            builder.credentialsSalt(SdkUtils.optStringOrNull(json, PCStorageManager.PCStorageKey.KEY_CREDENTIALS_SALT.getColumnName()));
            builder.isDelayed(SdkUtils.getBooleanOrFalse(json, PCStorageManager.PCStorageKey.IS_DELAYED.getColumnName()));

            // Nothing is built if any step above throws, so the method then returns the initial
            // null.
            user = builder.build();
            PcLogger.verbose("PCUserImportFromStorage", "User " + user + " built successfully");
        } catch (Exception e) {
            // The exception is only logged, so user stays null.
            PcLogger.error("PCUserImportFromStorage", "Caught exception while importing PCUser from storage", e);
        }

        return user;
    }
}
