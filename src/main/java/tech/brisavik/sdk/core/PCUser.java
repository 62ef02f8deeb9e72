package tech.brisavik.sdk.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * A key (user) of an application system: its identity, the server it works with, its flags and its key
 * material.
 * <p>
 * Key material: the raw key content is the HMAC (confirmation) key followed by the auth (request
 * authorisation) key, two halves of equal length. Each key is kept as
 * {@code CryptoStoreUtils.encode(CryptoHelper.encryptData(PBKDF2SHA256(secret, userId), key, true))}, the auth
 * key always under the default password, since requests and events (a wrong password's too) are made before a
 * password is given; an
 * activation blob is the two keys encrypted the same way under the activation code, before the hardware
 * encoding. The secret is cached in {@link KeyCache} under {@link #credentialsHandle} (the default password
 * until the key is stored, then the store password or the server's credentials), the user's password under
 * {@link #passwordHandle}; both handles are derived from {@link #handleSalt}, so a user read again from
 * storage finds them.
 * <p>
 * Flags (bits): 0 device fingerprint, 1 events, 2 device info, 3 SIM info, 4 location, 5 autosign,
 * 6 scoring, 7 remote update, 8 keys processor, 9-10 password policy level, 16 online credentials.
 */
public class PCUser {

    public enum ActivationState {
        ACTIVATED,
        NOT_ACTIVATED
    }

    public enum KeyPairType {
        ECDSA,
        AUTOSIGN
    }

    public enum PCCodeType {
        PC_CODE_TYPE_AUTH,
        PC_CODE_TYPE_SIGN
    }

    /**
     * Extended authentication methods; the code is the server's template type.
     */
    public enum ExtendedAuthMethods {
        PC_CODEWORD("codeword"),
        OZ_BIOMETRY("biometry");

        private final String code;

        ExtendedAuthMethods(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String getType() {
            return code;
        }

        /**
         * Returns null for an unknown code.
         */
        public static ExtendedAuthMethods fromCode(String code) {
            for (ExtendedAuthMethods method : values()) {
                // A null code matches nothing, so it also gives null.
                if (method.code.equalsIgnoreCase(code)) {
                    return method;
                }
            }
            return null;
        }
    }

    private static final int DEFAULT_CODE_INTERVAL = 30;
    /**
     * The policy level takes bits 9 and 10 of the flags, and setPasswordPolicy touches only bit 9.
     */
    private static final int POLICY_SHIFT = 9;

    String userId;
    String systemId;
    String systemName;
    String userName;
    String suggestedUserName;
    String storageId;

    String pcExternalUrl;
    int apiVersion;
    long keyIndex;
    int flags;
    Date expirationDate;
    ActivationState activationState;
    int activationAttempts;

    boolean fingerPrintSet;
    String registeredPushToken;
    String appExtra;
    String sessionToken;
    String legacyActivation;

    boolean delayed;
    boolean keyRotated;
    String handleSalt;
    String credentialsSalt;

    long passwordHandle;
    long credentialsHandle;

    byte[] encryptedHmacKey;
    byte[] authKey;
    byte[] encryptedEcdsaKey;
    byte[] encryptedAutoSignKey;
    byte[] publicKey;
    byte[] autoSignPublicKey;

    String ecdsaKeyAlias;
    String autoSignKeyAlias;
    String keyAlias;
    String externalKeyAlias;
    String checksumKeyValue;
    String checksumPrivateKey;
    String checksumPrivateAutoSignKey;
    String encryptingAlgorithm;

    ScoringConfig.ScoringSettings authParams;
    int[] codeExpirationIntervals;
    ExtendedAuthMethods[] extAuthMethods;

    PCUser() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUserId() {
        return userId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getName() {
        return userName;
    }

    public String getSuggestedUserName() {
        return suggestedUserName;
    }

    public String getStorageId() {
        return storageId;
    }

    public String getPCExternalUrl() {
        return pcExternalUrl;
    }

    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public ExtendedAuthMethods[] getExtAuthAvailableMethods() {
        return extAuthMethods;
    }

    long getPasswordHandle() {
        return passwordHandle;
    }

    /**
     * @return the password policy level, 0 to 3
     */
    public int getPasswordPolicy() {
        // Example: flags 0x600 give (0x600 >> 9) & 3 = 3, and flags 0x200 give 1.
        return (flags >> POLICY_SHIFT) & 3;
    }

    /**
     * @return the lifetime of a code of that type, in seconds
     */
    public int getCodeExpirationInterval(PCCodeType type) {
        // Entries are indexed by the type's ordinal, so reordering PCCodeType changes which
        // interval each type reads. An unset or non-positive entry falls back to 30 seconds.
        int interval = codeExpirationIntervals == null ? 0 : codeExpirationIntervals[type.ordinal()];
        return interval > 0 ? interval : DEFAULT_CODE_INTERVAL;
    }

    /**
     * @return the number of the current auth code window
     */
    long getTimeStep() {
        // Example: 95 corrected seconds with a 30-second interval give step 3. Both sides must use
        // the same interval, or the same moment falls in different windows.
        return PCHelper.timeInfo.getCorrectedTimeSeconds() / getCodeExpirationInterval(PCCodeType.PC_CODE_TYPE_AUTH);
    }

    /**
     * The code that the renewed key is activated with: the confirmation HMAC of the user id.
     */
    String getActivationCodeForRenewal() {
        // Type 1 needs the cached secret, so this returns whatever the code generation gives when
        // none is cached. userId.getBytes() uses the platform default charset, as the PBKDF2 salt
        // in protect and unprotect does.
        return ByteConverter.byteToHex(generateConfirmationCode(1, new PCPlainDataProvider(userId.getBytes())));
    }

    public boolean isActivated() {
        return activationState == ActivationState.ACTIVATED;
    }

    /**
     * True when the key is activated and its secret is in the cache (the password was given).
     */
    public boolean isReadyToSign() {
        // Activation caches the default password under credentialsHandle (storeKeys does it). This
        // is therefore true from activation on, even before a user password is set.
        return isActivated() && KeyCache.hasKey(credentialsHandle);
    }

    public boolean isWithFingerPrint() {
        return hasFlag(0);
    }

    public boolean isCollectEvents() {
        return hasFlag(1);
    }

    public boolean isAutosignEnabled() {
        return hasFlag(5);
    }

    public boolean isScoringEnabled() {
        return hasFlag(6);
    }

    public boolean isRemoteUpdateEnabled() {
        return hasFlag(7);
    }

    public boolean areOnlineCredentialsRequired() {
        return StatusFlags.isBit16(flags);
    }

    private boolean hasFlag(int bit) {
        return (flags & (1 << bit)) != 0;
    }

    /**
     * HMAC-SHA256 of the data with the key of the code type: 1 the confirmation (HMAC) key, 2 the auth key.
     *
     * @return the code, or null when the key is not available
     */
    byte[] generateConfirmationCode(int type, PCDataProvider dataProvider) {
        // Any type other than 1 takes the auth key under the default password. Only type 1 can
        // fail for want of a cached secret.
        byte[] secret = type == 1 ? KeyCache.getKeyBytes(credentialsHandle) : defaultPassword();
        if (secret == null) {
            PcLogger.error("PCUser", "No secret cached for " + userId + ", the password is needed");
            return null;
        }
        byte[] key = unprotect(type == 1 ? encryptedHmacKey : authKey, secret);
        return CryptoHelper.calculateConfirmationCode(key, dataProvider);
    }

    /**
     * ECDSA signature (hex) of the transaction's data, made with the given private key or, without one,
     * with the key kept in the KeyStore.
     */
    String signTransactionWithKey(PCTransaction transaction, long timestamp, byte[] privateKey) {
        // A given private key wins: the alias is then passed as null, so the KeyStore key is not
        // used.
        return sign(privateKey == null ? ecdsaKeyAlias : null, privateKey, transaction, timestamp);
    }

    /**
     * Same with the autosign key, which is protected by the default password, not the user's.
     */
    String signTransactionWithAutoSignKey(PCTransaction transaction, long timestamp) {
        // With an alias the KeyStore key is used and the stored encrypted key is not opened. The
        // default password lets autosign work without the user's password.
        byte[] privateKey = autoSignKeyAlias != null ? null : unprotect(encryptedAutoSignKey, defaultPassword());
        return sign(autoSignKeyAlias, privateKey, transaction, timestamp);
    }

    private String sign(String alias, byte[] privateKey, PCTransaction transaction, long timestamp) {
        byte[] signature = CryptoHelper.generateSignature(alias, privateKey, transaction.toDataProvider(this, timestamp));
        return ByteConverter.byteToHex(signature);
    }

    /**
     * Makes a new key pair of the type. A private key that the KeyStore can't keep is protected by the
     * user's secret (ECDSA) or the default password (autosign).
     *
     * @return 0, 13 when the user's secret is not cached, 16 when it can't be protected, or the key
     * generation's error
     */
    int generateKeyPair(KeyPairType type) {
        CryptoHelper.KeyPairGenerationResult result = CryptoHelper.generateKeyPair();
        if (result.errorCode != 0) {
            return result.errorCode;
        }
        byte[] encryptedKey = null;
        // A non-null private key is one the KeyStore does not keep, so it is kept encrypted. For a
        // KeyStore key, encryptedKey stays null.
        if (result.privateKey != null) {
            byte[] secret = type == KeyPairType.ECDSA ? KeyCache.getKeyBytes(credentialsHandle) : defaultPassword();
            if (secret == null) {
                return 13;
            }
            encryptedKey = protect(result.privateKey, secret);
            if (encryptedKey == null) {
                return 16;
            }
        }
        // Fields change only after every check has passed, so an early return leaves the previous
        // pair's fields as they were.
        if (type == KeyPairType.ECDSA) {
            publicKey = result.publicKey;
            ecdsaKeyAlias = result.keyAlias;
            encryptedEcdsaKey = encryptedKey;
        } else {
            autoSignPublicKey = result.publicKey;
            autoSignKeyAlias = result.keyAlias;
            encryptedAutoSignKey = encryptedKey;
        }
        return 0;
    }

    void clearKeyPair(KeyPairType type) {
        if (type == KeyPairType.ECDSA) {
            // Removes the KeyStore entry before the alias is forgotten. Afterwards signing without
            // a private key passes a null alias.
            CryptoHelper.removeKeyFromKeyStore(ecdsaKeyAlias);
            ecdsaKeyAlias = null;
            publicKey = null;
            encryptedEcdsaKey = null;
        } else {
            CryptoHelper.removeKeyFromKeyStore(autoSignKeyAlias);
            autoSignKeyAlias = null;
            autoSignPublicKey = null;
            encryptedAutoSignKey = null;
        }
    }

    /**
     * Keeps a private key made elsewhere (a renewal) under the user's secret.
     */
    boolean exportEcdsaKey(byte[] privateKey) {
        byte[] secret = KeyCache.getKeyBytes(credentialsHandle);
        // On failure the field is set to null, so the previously kept encrypted key is dropped as
        // well.
        encryptedEcdsaKey = secret == null ? null : protect(privateKey, secret);
        return encryptedEcdsaKey != null;
    }

    /**
     * Takes the raw key content (activated key) and keeps it under the default password.
     */
    int importRawKeys(byte[] keys) {
        // An odd length puts the extra byte in the second half, e.g. 65 bytes give 32 for HMAC and
        // 33 for auth. Both halves end up under the default password.
        int half = keys.length / 2;
        return storeKeys(Arrays.copyOfRange(keys, 0, half), Arrays.copyOfRange(keys, half, keys.length), defaultPassword());
    }

    /**
     * Keeps the activation blob (the two encrypted keys) until activation.
     */
    void storeSplitKeys(byte[] keyMaterial) {
        // The halves are kept as the blob holds them, without CryptoStoreUtils encoding, until
        // activation replaces them with protected keys.
        int half = keyMaterial.length / 2;
        encryptedHmacKey = Arrays.copyOfRange(keyMaterial, 0, half);
        authKey = Arrays.copyOfRange(keyMaterial, half, keyMaterial.length);
    }

    /**
     * @return the activation blob kept by {@link #storeSplitKeys}
     */
    byte[] combineKeys() {
        // This gives back the original blob only while neither half has been replaced. After
        // activation it returns the protected keys instead.
        return concatBytes(encryptedHmacKey, authKey);
    }

    /**
     * Offline activation: opens the activation blob with the activation code.
     *
     * @return 0, or 12 when the code does not open it
     */
    int importKeysWithPassword(byte[] keyMaterial, String activationCode) {
        // The activation code's UTF-8 bytes are the PBKDF2 password, with the user id as salt.
        return openKeyMaterial(keyMaterial, activationCode.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Online activation: opens the activation blob with the secret (base64) that the server returned for
     * the activation code.
     */
    int activate(byte[] keyMaterial, String encryptedCredentials) {
        return openKeyMaterial(keyMaterial, ByteConverter.base64ToByte(encryptedCredentials));
    }

    private int openKeyMaterial(byte[] keyMaterial, byte[] secret) {
        // A null blob or user id is reported as a wrong code before any decryption is tried.
        if (keyMaterial == null || userId == null) {
            return 12;
        }
        byte[] kek = CryptoHelper.PBKDF2SHA256(secret, userId.getBytes());
        int half = keyMaterial.length / 2;
        byte[] hmacKey = CryptoHelper.decryptData(kek, Arrays.copyOfRange(keyMaterial, 0, half), true);
        byte[] authorizationKey = CryptoHelper.decryptData(kek, Arrays.copyOfRange(keyMaterial, half, keyMaterial.length), true);
        if (hmacKey == null || authorizationKey == null) {
            return 12;
        }
        // Both keys are kept under the default password here. A user's secret replaces it later
        // through reencryptKeys.
        return storeKeys(hmacKey, authorizationKey, defaultPassword());
    }

    /**
     * Checks a secret against the stored key: on success it becomes the cached secret.
     *
     * @param hmacBytes the HMAC key as kept, after the hardware decoding
     * @return 0, or 5 when the secret does not open the key
     */
    int importEncryptedKeys(byte[] hmacBytes, byte[] secret) {
        // Only the HMAC key is tried, since the auth key is always under the default password. The
        // secret is cached only when it opens the key.
        if (userId == null || CryptoHelper.decryptData(CryptoHelper.PBKDF2SHA256(secret, userId.getBytes()), hmacBytes, true) == null) {
            return 5;
        }
        KeyCache.putKey(credentialsHandle, secret);
        return 0;
    }

    /**
     * Protects the keys with a new secret (the store password or the server's credentials), which then
     * becomes the cached secret.
     *
     * @return 0, 13 when the current secret is not cached, 39 when the keys can't be opened or kept
     */
    int reencryptKeys(byte[] newSecret) {
        // The HMAC and ECDSA keys are under the cached secret, while the auth key is always under
        // the default password. The autosign key is left as it is for the same reason.
        byte[] secret = KeyCache.getKeyBytes(credentialsHandle);
        if (secret == null) {
            return 13;
        }
        byte[] hmacKey = unprotect(encryptedHmacKey, secret);
        byte[] authorizationKey = unprotect(authKey, defaultPassword());
        // The ECDSA key is re-protected before storeKeys, so a failure here returns 39 before any
        // field changes.
        byte[] ecdsaKey = encryptedEcdsaKey == null ? null : protect(unprotect(encryptedEcdsaKey, secret), newSecret);
        // && binds tighter than ||: an ECDSA key that exists but could not be re-protected counts
        // as a failure.
        if (hmacKey == null || authorizationKey == null || encryptedEcdsaKey != null && ecdsaKey == null
                || storeKeys(hmacKey, authorizationKey, newSecret) != 0) {
            return 39;
        }
        // Replaced only after storeKeys succeeded, so all keys switch to the new secret together.
        // storeKeys has already cached newSecret.
        if (ecdsaKey != null) {
            encryptedEcdsaKey = ecdsaKey;
        }
        return 0;
    }

    private int storeKeys(byte[] hmacKey, byte[] authorizationKey, byte[] secret) {
        // The auth key always goes under the default password, whatever secret is passed.
        byte[] hmac = protect(hmacKey, secret);
        byte[] auth = protect(authorizationKey, defaultPassword());
        // Fields are assigned only when both keys were protected, so a failure leaves the stored
        // keys unchanged.
        if (hmac == null || auth == null) {
            return 16;
        }
        encryptedHmacKey = hmac;
        authKey = auth;
        // The checksum is SHA-256 over the decoded encrypted HMAC key followed by the auth key. It
        // changes each time the keys are protected again.
        checksumKeyValue = CryptoHelper.getSHA256(concatBytes(CryptoStoreUtils.decode(hmac), CryptoStoreUtils.decode(auth)));
        // From here the given secret is the one that opens the HMAC and ECDSA keys.
        KeyCache.putKey(credentialsHandle, secret);
        return 0;
    }

    private byte[] protect(byte[] key, byte[] secret) {
        // The PBKDF2 salt is the user id, so a key protected under one user id opens only under
        // the same id. A null key gives null.
        byte[] encrypted = key == null ? null : CryptoHelper.encryptData(CryptoHelper.PBKDF2SHA256(secret, userId.getBytes()), key, true);
        return encrypted == null ? null : CryptoStoreUtils.encode(encrypted);
    }

    private byte[] unprotect(byte[] stored, byte[] secret) {
        byte[] kek = CryptoHelper.PBKDF2SHA256(secret, userId.getBytes());
        // Null when nothing is stored, no KEK could be made or the secret does not open it.
        return stored == null || kek == null ? null : CryptoHelper.decryptData(kek, CryptoStoreUtils.decode(stored), true);
    }

    private static byte[] defaultPassword() {
        return PasswordPolicy.defaultPassword.getBytes(StandardCharsets.UTF_8);
    }

    boolean verifyChecksum(String checksum, byte[] data) {
        return CryptoHelper.validateCheckSum(checksum, data);
    }

    byte[] concatBytes(byte[] first, byte[] second) {
        // Returns the other array itself, not a copy, when one side is null. Two nulls give null.
        if (first == null) return second;
        if (second == null) return first;
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Forgets the cached password and secret.
     */
    void reset() {
        KeyCache.removeUserKeys(this);
    }

    @Override
    public String toString() {
        // Identity and state only, so no key material or tokens reach logs.
        return "PCUser{userId=" + userId + ", systemId=" + systemId + ", name=" + userName + ", storageId=" + storageId
                + ", state=" + activationState + "}";
    }

    private static long handle(String salt, String purpose) {
        // The first 8 bytes of SHA-256 over "salt/purpose", read big-endian (ByteBuffer's
        // default). The same salt gives the same handle on every load.
        return ByteBuffer.wrap(CryptoHelper.generateSHA256(salt + "/" + purpose)).getLong();
    }

    public static class Builder {
        private final PCUser user = new PCUser();
        private byte[] keyMaterial;

        public Builder setUserId(String userId) {
            user.userId = userId;
            return this;
        }

        public Builder setSystemId(String systemId) {
            user.systemId = systemId;
            return this;
        }

        public Builder setSystemName(String systemName) {
            user.systemName = systemName;
            return this;
        }

        public Builder setUserName(String userName) {
            user.userName = userName;
            return this;
        }

        public Builder setSuggestedUserName(String suggestedUserName) {
            user.suggestedUserName = suggestedUserName;
            return this;
        }

        public Builder setStorageId(String storageId) {
            user.storageId = storageId;
            return this;
        }

        public Builder setPcExternalUrl(String pcExternalUrl) {
            user.pcExternalUrl = pcExternalUrl;
            return this;
        }

        public Builder setApiVersion(int apiVersion) {
            user.apiVersion = apiVersion;
            return this;
        }

        public Builder setKeyIndex(long keyIndex) {
            user.keyIndex = keyIndex;
            return this;
        }

        public Builder setFlags(int flags) {
            user.flags = flags;
            return this;
        }

        /**
         * @param expirationDate dd.MM.yyyy, yyyy-MM-dd or epoch seconds or milliseconds
         */
        public Builder setExpirationDate(String expirationDate) {
            user.expirationDate = expirationDate == null ? null : PCHelper.parseDate(expirationDate);
            return this;
        }

        public Builder setActivationState(ActivationState activationState) {
            user.activationState = activationState;
            return this;
        }

        public Builder setActivationAttempts(int activationAttempts) {
            user.activationAttempts = activationAttempts;
            return this;
        }

        public Builder setHandleSalt(String handleSalt) {
            user.handleSalt = handleSalt;
            return this;
        }

        /**
         * The activation blob of a key that is not activated yet.
         */
        public Builder setKeyMaterial(byte[] keyMaterial) {
            this.keyMaterial = keyMaterial;
            return this;
        }

        public Builder setEncryptedHmacKey(byte[] encryptedHmacKey) {
            user.encryptedHmacKey = encryptedHmacKey;
            return this;
        }

        public Builder setAuthKey(byte[] authKey) {
            user.authKey = authKey;
            return this;
        }

        public Builder encryptedPrivateKey(byte[] encryptedPrivateKey) {
            user.encryptedEcdsaKey = encryptedPrivateKey;
            return this;
        }

        public Builder encryptedAutoSignPrivateKey(byte[] encryptedAutoSignKey) {
            user.encryptedAutoSignKey = encryptedAutoSignKey;
            return this;
        }

        public Builder publicKey(byte[] publicKey) {
            user.publicKey = publicKey;
            return this;
        }

        public Builder publicAutoSignKey(byte[] autoSignPublicKey) {
            user.autoSignPublicKey = autoSignPublicKey;
            return this;
        }

        /**
         * The KeyStore alias of the ECDSA key.
         */
        public Builder keyAlias(String ecdsaKeyAlias) {
            user.ecdsaKeyAlias = ecdsaKeyAlias;
            return this;
        }

        public Builder autoSignKeyAlias(String autoSignKeyAlias) {
            user.autoSignKeyAlias = autoSignKeyAlias;
            return this;
        }

        public Builder externalKeyAlias(String externalKeyAlias) {
            user.externalKeyAlias = externalKeyAlias;
            return this;
        }

        public Builder checksumKeyValue(String checksumKeyValue) {
            user.checksumKeyValue = checksumKeyValue;
            return this;
        }

        public Builder checksumPrivateKey(String checksumPrivateKey) {
            user.checksumPrivateKey = checksumPrivateKey;
            return this;
        }

        public Builder checksumPrivateAutoSignKey(String checksumPrivateAutoSignKey) {
            user.checksumPrivateAutoSignKey = checksumPrivateAutoSignKey;
            return this;
        }

        public Builder encrypting_algorithm(String encryptingAlgorithm) {
            user.encryptingAlgorithm = encryptingAlgorithm;
            return this;
        }

        public Builder registeredPushToken(String registeredPushToken) {
            user.registeredPushToken = registeredPushToken;
            return this;
        }

        public Builder fingerPrintSet(boolean fingerPrintSet) {
            user.fingerPrintSet = fingerPrintSet;
            return this;
        }

        public Builder wasAuthEncrypted(boolean keyRotated) {
            user.keyRotated = keyRotated;
            return this;
        }

        public Builder credentialsSalt(String credentialsSalt) {
            user.credentialsSalt = credentialsSalt;
            return this;
        }

        public Builder isDelayed(boolean delayed) {
            user.delayed = delayed;
            return this;
        }

        public Builder gib(ScoringConfig.ScoringSettings authParams) {
            user.authParams = authParams;
            return this;
        }

        public Builder extAuthAvailableMethods(ExtendedAuthMethods[] methods) {
            user.extAuthMethods = methods;
            return this;
        }

        public Builder setAuthCodeInterval(int seconds) {
            return setCodeInterval(PCCodeType.PC_CODE_TYPE_AUTH, seconds);
        }

        public Builder setSignCodeInterval(int seconds) {
            return setCodeInterval(PCCodeType.PC_CODE_TYPE_SIGN, seconds);
        }

        private Builder setCodeInterval(PCCodeType type, int seconds) {
            if (user.codeExpirationIntervals == null) {
                // Created on first use and sized to all code types. Types never set stay 0 and so
                // read the 30-second default.
                user.codeExpirationIntervals = new int[PCCodeType.values().length];
            }
            user.codeExpirationIntervals[type.ordinal()] = seconds;
            return this;
        }

        public Builder setCollectEvents(boolean value) {
            return setFlag(1, value);
        }

        public Builder setCollectDeviceInfo(boolean value) {
            return setFlag(2, value);
        }

        public Builder setCollectLocation(boolean value) {
            return setFlag(4, value);
        }

        public Builder setAutosignEnabled(boolean value) {
            return setFlag(5, value);
        }

        public Builder setKeysProcessorEnabled(boolean value) {
            return setFlag(8, value);
        }

        /**
         * Sets or clears bit 9 only: true gives level 1 unless bit 10 is also set.
         */
        public Builder setPasswordPolicy(boolean value) {
            return setFlag(POLICY_SHIFT, value);
        }

        public Builder setOnlineCredentialsRequired(boolean value) {
            return setFlag(16, value);
        }

        /**
         * @param level password policy level, 0 to 3
         */
        public Builder setPolicyBits(int level) {
            // Both policy bits are cleared first. Example: level 2 sets 0x400, and level 5 is
            // masked to 1.
            user.flags = (user.flags & ~(3 << POLICY_SHIFT)) | ((level & 3) << POLICY_SHIFT);
            return this;
        }

        private Builder setFlag(int bit, boolean value) {
            user.flags = value ? user.flags | (1 << bit) : user.flags & ~(1 << bit);
            return this;
        }

        public PCUser build() {
            // A null salt is hashed as the text "null". The handles must come from the salt alone,
            // so a user read again finds its cache entries.
            String salt = String.valueOf(user.handleSalt);
            user.passwordHandle = handle(salt, "password");
            user.credentialsHandle = handle(salt, "credentials");
            // Runs after the handles are set. It overwrites any encrypted HMAC or auth key given
            // to the builder.
            if (keyMaterial != null) {
                user.storeSplitKeys(keyMaterial);
            }
            return user;
        }
    }
}
