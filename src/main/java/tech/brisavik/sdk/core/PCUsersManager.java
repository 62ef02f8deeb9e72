/*
 * User lifecycle operations live here as static methods: server requests go to InteractionManager,
 * local records go through PCStorageManager, and a password that passes a check or a store is
 * cached in KeyCache under the user's password handle. Users that require online credentials take
 * asynchronous paths where a value returned by the server, not the typed password, unlocks or
 * re-encrypts the keys. Other users use synchronous methods that return 0 on success or a numeric
 * error code. Asynchronous results are posted through PCSDK to the callback thread, and renewal
 * runs through a chain of Renew callback objects that ends in finishRenew.
 */
package tech.brisavik.sdk.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Semaphore;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;
import tech.brisavik.sdk.v5.utils.PCSubmitPasswordCallback;

/**
 * Entry point class for user-related actions:
 * <ul>
 * <li>Discover users</li>
 * <li>Create a new user and register it on server</li>
 * <li>Restore existing user</li>
 * <li>Activate user on each device with corresponding code</li>
 * <li>Endless usage of the user: set password, save it to storage, use keys for signing, delete when logged out</li>
 * </ul>
 */
public class PCUsersManager {

    /**
     * Fair single-permit semaphore. checkPassword holds it while decoding, verifying and importing
     * the stored keys, so concurrent password checks run one at a time in arrival order.
     */
    protected static final Semaphore lock = new Semaphore(1, true);

    static final String TAG = "PCUsersManager";


    /**
     * Delegates to the four-argument overload with a null PCPushServiceType.
     */
    public static void register(final PCUser user, String pushToken, PCNetCallback callback) {

        register(user, pushToken, null, callback);
    }

    /**
     * Registers a new user on server.<br/>
     * Reports a network error to the callback when no network is available.
     *
     * @param pushToken current push token of the device
     * @param type      type of the push service that will be used by server to deliver notifications for this user
     * @param callback  result callback that should handle result
     */
    public static void register(final PCUser user, String pushToken, PCPushServiceType type, PCNetCallback callback) {

        PcLogger.info(TAG, "   --- register");

        // Network availability is checked first, so an offline device gets an immediate
        // no-connection error on the callback thread and no request is started.
        if (!SdkUtils.isNetworkAvailable(InteractionManager.getInstance().getContext())) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_NO_CONNECTION)));
        } else {
            InteractionManager.getInstance().registerUser(user, pushToken, type, callback);
        }
    }

    /**
     * Registers a new user on server using the given keys processor.<br/>
     * Reports a network error to the callback when no network is available.
     *
     * @param pushToken current push token of the device
     * @param type      type of the push service that will be used by server to deliver notifications for this user
     * @param processor implementation of {@link PCKeysProcessor} used for the user's keys
     * @param callback  result callback that should handle result
     */
    public static void register(final PCUser user, String pushToken, PCPushServiceType type, PCKeysProcessor processor, PCRegisterCallback callback) {

        PcLogger.info(TAG, "   --- register");

        // Same offline short-circuit as the other overload; only the InteractionManager call
        // differs, and it carries the keys processor along.
        if (!SdkUtils.isNetworkAvailable(InteractionManager.getInstance().getContext())) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_NO_CONNECTION)));
        } else {
            InteractionManager.getInstance().registerUserWithKeys(user, pushToken, type, processor, callback);
        }
    }

    /**
     * Pass-through to InteractionManager with no network check of its own, unlike register.
     */
    protected static void requestScoringSettings(PCUser user, PCAutoSigner.ScoringSettingsCallback callback) {

        PcLogger.info(TAG, "   --- getScoringSettings");

        InteractionManager.getInstance().getScoringSettings(user, callback);
    }

    protected static void registerAutoSignPublicKey(PCUser user, PCNetCallback callback) {

        PcLogger.info(TAG, "   --- registerAutoSignPublicKey");

        InteractionManager.getInstance().registerAutoSignPublicKey(user, callback);
    }

    /**
     * Forwards the extended-auth template to InteractionManager unchanged; the result arrives on
     * the given callback.
     */
    public static void registerExtAuthTemplate(PCUser user, PCExtendedAuth auth, PCNetCallback callback) {

        PcLogger.info(TAG, "   --- registerExtAuthTemplate");

        InteractionManager.getInstance().registerExtAuthTemplate(user, auth, callback);
    }

    /**
     * Store current user's keys to {@link PCStorageManager PCStorageManager} cache.
     */
    @Deprecated
    public static int store(PCUser user, String keyName, String password) {

        PcLogger.info(TAG, "   --- store: keyName = " + keyName);

        // The policy is checked only for a non-null password and gives 17 on mismatch. A null
        // password skips the check and is passed on as null, which storeUser accepts for an update
        // but rejects with 4 when creating a record.
        if (password != null && !PasswordPolicy.isValid(password, user.getPasswordPolicy())) {
            return 17;
        }
        byte[] passwordBytes = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        int result = storeUser(user, keyName, passwordBytes);
        // The password is cached only after a successful store and only when one was given, so an
        // update without a password change leaves KeyCache as it was.
        if (result == 0 && passwordBytes != null) {
            KeyCache.putKey(user.getPasswordHandle(), passwordBytes);
        }
        return result;
    }

    /**
     * Creates a storage record when the user has no storage id and otherwise updates the existing
     * one. Creation needs a non-empty password (else 4), a non-empty keyName (else 3) and a name
     * not already in storage (else 8). It then re-encrypts the keys with the password before
     * writing, and any nonzero reencryptKeys result is returned unchanged.
     */
    static int storeUser(PCUser user, String keyName, byte[] password) {

        String id = user.storageId;

        if (id == null || id.isEmpty()) {
            // create new record
            PcLogger.info(TAG, "   - create new record");

            if (password == null || password.length == 0) {
                return 4;
            }

            if (keyName == null || keyName.length() == 0) {
                return 3;
            }

            if (PCStorageManager.getInstance().hasUserNamed(keyName)) {
                return 8;
            }

            PcLogger.info(TAG, "   Key to store has been checked successfully");

            // Keys are re-encrypted before the record is written, so a failure here returns
            // without touching storage.
            int reencryptResult = user.reencryptKeys(password);
            if (reencryptResult != 0) {
                return reencryptResult;
            }

            PcLogger.info(TAG, "   keys exported with a new password successfully");

            int result = PCStorageManager.getInstance().storeRecord(user, keyName);
            PcLogger.info(TAG, "   stored with result " + result);
            return result;

        } else {

            PcLogger.info(TAG, "   --- update");

            // In update mode keyName and password are both optional; a null or empty value keeps
            // the current name or the current key encryption.
            if (keyName != null && !keyName.isEmpty()) {

                // The name comparison ignores case, so changing only the casing of the user's own
                // name skips the uniqueness check; any other name already in storage gives 8.
                if (!user.getName().equalsIgnoreCase(keyName) && PCStorageManager.getInstance().hasUserNamed(keyName)) {
                    // keyName must be unique in storage
                    return 8;
                }
                // replace key name
                user.userName = keyName;
            }

            if (password != null && password.length > 0) {
                int reencryptResult = user.reencryptKeys(password);
                if (reencryptResult != 0) {
                    return reencryptResult;
                }
                // The password-change event is sent only after re-encryption succeeded, and it
                // does not affect the returned result; its callback only logs.
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.Type.PasswordChanged), new PCNetCallback() {
                    @Override
                    public void success() {
                        PcLogger.debug(TAG, "The event about password change is registered successfully");
                    }

                    @Override
                    public void error(PCNetError error) {
                        String reason = error == null ? "unknown reason" : error.getMessage();
                        PcLogger.error(TAG, "Cannot register event about password change: " + reason);
                    }
                });
            }

            // The record is rewritten even when neither the name nor the password changed.
            int result = updateUser(user);
            PcLogger.info(TAG, "   updated with result: " + result);
            return result;
        }
    }

    protected static int updateUser(PCUser user) {

        PcLogger.info(TAG, "   --- update");

        return PCStorageManager.getInstance().updateRecord(user);
    }

    /**
     * Try to find user that corresponds to id
     *
     * @param userId user id to search
     * @return {@link PCUser} if user found. Return null otherwise
     */
    public static PCUser getById(String userId) {

        // Matching ignores case and walks the stored list in order, returning the first user whose
        // id matches.
        if (userId == null) return null;

        for (PCUser user : listStorage()) {
            if (userId.equalsIgnoreCase(user.getUserId())) {
                return user;
            }
        }

        return null;
    }

    public static void getCertificateInfo(PCUser user, PCGetCertificateInfoCallback callback) {

        PcLogger.info(TAG, "   --- getCertificateInfo");

        InteractionManager.getInstance().getCertificateInfo(user, callback);
    }

    /**
     * Checks the password against the user's keys and caches it on success.
     *
     * @param password password of the user
     * @return error code, 0 in case of success
     */
    @Deprecated
    public static int submitPassword(PCUser user, String password) {

        PcLogger.info(TAG, "   --- submitPassword");

        // A null or empty password returns 4 without touching the keys. Otherwise the UTF-8 bytes
        // are checked, and on 0 they are cached under the password handle.
        if (password == null || password.length() == 0) {
            return 4;

        } else {

            byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
            int result = checkPassword(user, passwordBytes);

            if (result == 0) {
                KeyCache.putKey(user.getPasswordHandle(), passwordBytes);
            }
            return result;
        }
    }

    /**
     * Verifies the stored key material and then tries to import the HMAC key with the given bytes,
     * returning 0 on success. The checksum is checked first, and a mismatch returns 16 before any
     * import or server event. Both import outcomes send a PasswordIncorrect or PasswordCorrect
     * event to the server; delivery failures are only logged and never change the result.
     */
    private static int checkPassword(PCUser user, byte[] passwordBytes) {
        try {
            // The permit is held for the whole check and released in finally, including on the
            // early checksum return.
            lock.acquireUninterruptibly();

            byte[] hmacBytes = CryptoStoreUtils.decode(user.encryptedHmacKey);
            byte[] encBytes = CryptoStoreUtils.decode(user.authKey);
            // The checksum is verified over a value built from both decoded fields, so a change to
            // either stored field makes verification fail.
            byte[] superString = user.concatBytes(hmacBytes, encBytes);

            if (!user.verifyChecksum(user.checksumKeyValue, superString)) {
                return 16;
            }

            // Only the decoded HMAC bytes go to the import; the auth key bytes are used just for
            // the checksum.
            int result = user.importEncryptedKeys(hmacBytes, passwordBytes);

            if (result != 0) {
                PcLogger.info(TAG, "Password is invalid. Sending event to server");
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.Type.PasswordIncorrect), new PCNetCallback() {
                    @Override
                    public void success() {
                        PcLogger.debug(TAG, "The event about submitting wrong password is registered successfully");
                    }

                    @Override
                    public void error(PCNetError error) {
                        String reason = error == null ? "unknown reason" : error.getMessage();
                        PcLogger.error(TAG, "Cannot register event about submitting wrong password: " + reason);
                    }
                });
            } else {
                PcLogger.info(TAG, "Password is valid, saving to handles table");
                InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.Type.PasswordCorrect), new PCNetCallback() {
                    @Override
                    public void success() {
                        PcLogger.debug(TAG, "The event about submitting correct password is registered successfully");
                    }

                    @Override
                    public void error(PCNetError error) {
                        String reason = error == null ? "unknown reason" : error.getMessage();
                        PcLogger.error(TAG, "Cannot register event about submitting correct password: " + reason);
                    }
                });
            }
            return result;
        } finally {
            lock.release();
        }
    }

    /**
     * Generates the device fingerprint.
     */
    public static String getFingerPrint() {

        // Zero means no truncation, and only the branch for fingerprint versions other than 3 sets
        // it. An empty string is returned when the storage manager or, for version 3, the SDK
        // context is missing.
        int maxLength = 0;

        PCStorageManager storageManager = PCStorageManager.getInstance();
        if (storageManager == null) {
            return "";
        }

        String fpInput;

        // fingerprint version 3 uses the APK signature hash and the Android ID, older versions use device properties
        if (storageManager.getFingerprintVersion() != 3) {
            maxLength = PCHelper.MAX_ATTEMPTS;

            // Device build properties joined by slashes, with the fingerprint string stored by the
            // storage manager appended directly with no separator.
            fpInput = Build.BRAND
                    + "/" + Build.DEVICE
                    + "/" + Build.MODEL
                    + "/" + Build.SERIAL
                    + "/" + Build.HARDWARE
                    + (PCStorageManager.getInstance() != null ? PCStorageManager.getInstance().getFingerprint() : "");

        } else {
            if (PCSDK.getInstance().getContext() == null) {
                return "";
            }

            // The hex signature hash and the Android ID are joined with no separator. If no
            // signature can be read, the hash part is empty and the input is just the Android ID.
            fpInput = getApkSignatureHash() + Settings.Secure.getString(PCSDK.getInstance().getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String fpHash = ByteConverter.byteToHex(CryptoHelper.generateSHA256(fpInput));
        if (maxLength != 0) {
            // Keeps the last maxLength characters. For a 64-character hex string and a maxLength
            // of 10, substring(54) returns characters 54 to 63. A maxLength larger than the string
            // length would throw.
            fpHash = fpHash.substring(fpHash.length() - maxLength);
        }

        PcLogger.info(TAG, "   --- Device fingerprint value is " + fpHash);

        return fpHash;
    }

    /**
     * Hex digest of the first APK signer's certificate bytes, read with the API that matches the
     * device's SDK level. Returns an empty string when there are no signers or any step throws.
     */
    private static String getApkSignatureHash() {
        try {
            PackageManager packageManager = PCSDK.getInstance().getContext().getPackageManager();
            String packageName = PCSDK.getInstance().getContext().getPackageName();
            PackageInfo info = packageManager.getPackageInfo(packageName,
                    Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // In the Java security API the algorithm name "SHA" selects SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String fingerprint = ByteConverter.byteToHex(md.digest());
                return fingerprint;
            }
        } catch (Exception e) {
            PcLogger.debug(TAG, "Cannot generate fingerprint: " + e);
        }
        return "";
    }

    /**
     * Builds confirmation data from the transaction and stamps it with the user and the timestamp.
     * When authKey is null it signs with the user's own keys in mode 1; otherwise it signs with
     * the supplied key through CryptoHelper.
     */
    protected static byte[] signTransaction(PCUser user,
                                            PCTransaction transaction, long timeStamp, byte[] authKey) {

        TransactionData dataProvider = transaction.buildConfirmationData();
        dataProvider.user = user;
        dataProvider.timestamp = timeStamp;
        if (authKey == null) {
            return user.generateConfirmationCode(1, dataProvider);
        } else {
            return CryptoHelper.calculateConfirmationCode(authKey, dataProvider);
        }
    }

    /**
     * Code over a registration payload for a time window: the timestamp is divided by the auth
     * code expiration interval. With an interval of 30 and integer division, timestamps 120 to 149
     * all give window 4 and the same code. computeKeyCode, computePushCode, computeFingerprintCode
     * and computeSecretCode use the same windowing.
     */
    protected static String computeTimedCode(PCUser user, String transactionId, long timeStamp) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(2,
                new PCPlainDataProvider(TlvEncoder.buildRegistrationPayload(user, transactionId,
                        timeStamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH)))));
    }

    /**
     * Signs the raw data bytes as given, in mode 2, with no timestamp window.
     */
    protected static String computeDataCode(PCUser user, byte[] data) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(
                2, new PCPlainDataProvider(data)));
    }

    protected static String computeKeyCode(PCUser user, String keyId, long timeStamp) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(2,
                new PCPlainDataProvider(TlvEncoder.buildTransactionStatusPayload(user, keyId,
                        timeStamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH)))));
    }

    protected static String computePushCode(PCUser user, PCPushServiceType type, String pushToken, long timeStamp) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(2,
                new PCPlainDataProvider(TlvEncoder.buildPushRegistrationPayload(user, type, pushToken,
                        timeStamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH)))));
    }

    /**
     * The device fingerprint is recomputed on every call, so the code changes if the stored
     * fingerprint version or the device inputs change.
     */
    protected static String computeFingerprintCode(PCUser user, long timeStamp) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(2,
                new PCPlainDataProvider(TlvEncoder.buildFingerPrintPayload(user, getFingerPrint(),
                        timeStamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH)))));
    }

    /**
     * Works like signTransaction, except the confirmation data comes from
     * createExtendedConfirmation with the transaction id.
     */
    protected static byte[] signTransactionWithKey(PCUser user, PCTransaction transaction, String transactionId, long timeStamp, byte[] authKey) {

        TransactionData dataProvider = transaction.createExtendedConfirmation(transactionId);
        dataProvider.user = user;
        dataProvider.timestamp = timeStamp;
        if (authKey == null) {
            return user.generateConfirmationCode(1, dataProvider);
        } else {
            return CryptoHelper.calculateConfirmationCode(authKey, dataProvider);
        }
    }

    protected static void freeAllKeysHandles() {

        PcLogger.info(TAG, "   --- freeAllKeysHandles");

        for (PCUser user : listStorage()) {
            user.reset();
        }
    }

    /**
     * Returns all users from the storage.
     */
    public static List<PCUser> listStorage() {

        return PCStorageManager.getInstance().getStoredUsers();
    }

    /**
     * Removes the stored record and then wipes the passed user object field by field. The wipe
     * happens whatever deleteRecord returns, and only that result is returned. Afterwards the
     * instance has no storage id, name or key material, so any value needed later must be read
     * before this call, as finishRenew does.
     */
    public static boolean delete(PCUser user) {
        InteractionManager.getInstance().removeApiVersion(user);
        final boolean result = PCStorageManager.getInstance().deleteRecord(user.getStorageId());
        user.clearKeyPair(PCUser.KeyPairType.ECDSA);
        user.clearKeyPair(PCUser.KeyPairType.AUTOSIGN);
        user.reset();
        user.userId = null;
        user.systemId = null;
        user.systemName = null;
        user.expirationDate = null;
        user.sessionToken = null;
        user.pcExternalUrl = null;
        user.flags = 0;
        user.storageId = null;
        user.activationAttempts = 0;
        user.apiVersion = 0;
        user.legacyActivation = null;
        user.keyRotated = false;
        user.userName = null;
        user.suggestedUserName = null;
        user.activationState = null;
        user.encryptedHmacKey = null;
        user.authKey = null;
        user.encryptingAlgorithm = null;
        user.fingerPrintSet = false;
        user.checksumKeyValue = null;
        user.checksumPrivateKey = null;
        user.checksumPrivateAutoSignKey = null;
        user.handleSalt = null;
        user.registeredPushToken = null;
        user.extAuthMethods = null;
        user.codeExpirationIntervals = null;
        user.authParams = null;
        user.credentialsSalt = null;
        return result;
    }

    /**
     * Picks an importer from the shape of the source string and lets it find the user; returns
     * null when the shape is not recognised.
     */
    public static PCUser importUser(String source) {
        final UserSourceType sourceType = detectSourceType(source);
        PcLogger.verbose(TAG, "source type defined as " + sourceType);
        if (sourceType != null) {
            // A new importer is created on each call, and its findUser decides whether a user
            // comes back.
            return sourceType.getImporter().findUser(source);
        } else {
            PcLogger.error(TAG, "importUser is going to return null");
            return null;
        }
    }

    /**
     * Text wrapped in braces is storage data when it contains the KEY_NAME column name and jsonV3
     * otherwise; text wrapped in angle brackets is xml. Any other text is a qrValue when its first
     * line has exactly 3 characters, as in "abc" followed by a newline and more lines. Null, empty
     * or other text gives null.
     */
    protected static UserSourceType detectSourceType(String source) {
        PcLogger.debug(TAG, "source user data: " + source);
        if (source != null && !source.isEmpty()) {
            if (source.startsWith("{") && source.endsWith("}")) {
                return source.contains(PCStorageManager.PCStorageKey.KEY_NAME.getColumnName()) ? UserSourceType.storage : UserSourceType.jsonV3;
            } else if (source.startsWith("<") && source.endsWith(">")) {
                return UserSourceType.xml;
            }
            // A limit of 7 stops splitting after six line breaks; only the first element is
            // examined.
            String[] lines = source.split("\n", 7);
            if (lines.length > 0 && lines[0].length() == 3) {
                return UserSourceType.qrValue;
            }
        }
        return null;
    }

    /**
     * Offline activation. A null or empty code returns 2, an already activated user returns 0
     * without checking the code, and a user that needs online credentials gets 37. Otherwise the
     * combined keys are imported with the activation code; any nonzero import result is reported
     * as 12, and on success the state becomes ACTIVATED.
     */
    @Deprecated
    public static int activate(PCUser user, String activationCode) {

        PcLogger.info(TAG, "Activating user");

        if (activationCode == null || activationCode.length() == 0) {
            return 2;
        }

        if (user.isActivated()) {
            return 0;
        }

        if (user.areOnlineCredentialsRequired()) {
            PcLogger.error(TAG, "Call activate(PCUser, String, PCActivateCallback) for activation");
            return 37;
        }

        PcLogger.info(TAG, "   encryptedKeyValue: " + ByteConverter.byteToHex(user.combineKeys()));

        int result = user.importKeysWithPassword(user.combineKeys(), activationCode);
        if (result != 0) {
            PcLogger.error(TAG, "   activation code incorrect");
            return 12;
        } else {
            user.activationState = PCUser.ActivationState.ACTIVATED;
            return result;
        }
    }

    /**
     * Already activated users succeed at once, and users without online credentials go through the
     * synchronous overload. Online users need a credentials salt, then the server supplies the
     * encrypted value that user.activate combines with the stored keys. RenewTokenCallback also
     * activates renewed users through this method.
     */
    public static void activate(PCUser user, String activationCode, PCActivateCallback callback) {

        PcLogger.info(TAG, "Activating user with online check = "
                + user.areOnlineCredentialsRequired());

        if (user.isActivated()) {
            PcLogger.warn(TAG, "User has already been activated");
            PCSDK.postToCallbackThread(callback::success);
            return;
        }

        if (!user.areOnlineCredentialsRequired()) {
            int result = activate(user, activationCode);
            if (result == 0) {
                PCSDK.postToCallbackThread(callback::success);
            } else {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(result)));
            }
        } else if (user.credentialsSalt == null) {
            // Online activation cannot proceed without the salt stored on the user, so it fails
            // with PC_ERROR_INVALID_METHOD_USAGE without contacting the server.
            PcLogger.error(TAG, "Missing credentials salt for online activation");
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
        } else {
            InteractionManager.getInstance().activate(user, activationCode, new PCCredentialsCallback() {
                @Override
                public void success(String encrypted) {
                    PcLogger.info(TAG, "Encrypted key value: " + ByteConverter.byteToHex(user.combineKeys()));
                    // Any nonzero result from user.activate is reported as
                    // PC_ERROR_ACTIVATION_CODE_INCORRECT.
                    int localResult = user.activate(user.combineKeys(), encrypted);
                    if (localResult != 0) {
                        PcLogger.error(TAG, "Activation code incorrect");
                        PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_ACTIVATION_CODE_INCORRECT)));
                    } else {
                        user.activationState = PCUser.ActivationState.ACTIVATED;
                        PcLogger.info(TAG, "Successfully activated user");
                        PCSDK.postToCallbackThread(callback::success);
                    }
                }

                @Override
                public void error(PCAbstractError error) {
                    PCSDK.postToCallbackThread(() -> callback.error(error));
                }

                // Task creation and cancellation from the server call are forwarded unchanged to
                // the caller's callback.
                @Override
                public void onTaskCancelled() {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                }

                @Override
                public void onTaskCreated(PCTask task) {
                    PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
                }
            });
        }
    }

    /**
     * Source formats recognised by detectSourceType; each maps to its own importer class.
     */
    enum UserSourceType {

        qrValue, jsonV3, xml, storage;

        public UserLookup getImporter() {
            switch (this) {
                case qrValue:
                    return new PCUserPipeImporter();

                case jsonV3:
                    return new PCUserJsonImporter();

                case storage:
                    return new PCUserStorageImporter();

                case xml:
                    return new PCUserXmlImporter();

                default:
                    return null;
            }
        }
    }

    /**
     * Users without online credentials use the synchronous check. Online users need a credentials
     * salt, and then the decoded base64 answer from the server is what checkPassword imports with.
     * The typed password is cached only after that local import returns 0.
     */
    public static void submitPassword(PCUser user, String password, PCSubmitPasswordCallback callback) {

        PcLogger.info(TAG, "Submitting password for " + user.userName + "; online credentials required? "
                + user.areOnlineCredentialsRequired());

        if (!user.areOnlineCredentialsRequired()) {
            int result = submitPassword(user, password);
            if (result == 0) {
                PCSDK.postToCallbackThread(callback::success);
            } else {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(result)));
            }
        } else {
            // Same salt precondition as online activation: when the salt is missing, the server is
            // not contacted.
            if (user.credentialsSalt == null) {
                PcLogger.error(TAG, "Missing credentials salt for online password check");
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
            } else {
                InteractionManager.getInstance().checkCredentials(user, password, new PCCredentialsCallback() {
                    @Override
                    public void success(String encrypted) {
                        PcLogger.info(TAG, "Successfully checked credentials online");
                        // The decoded server value, not the typed password, is passed as the
                        // password bytes that unlock the keys.
                        int localResult = checkPassword(user, ByteConverter.base64ToByte(encrypted));
                        if (localResult == 0) {
                            KeyCache.putKey(user.getPasswordHandle(), password.getBytes(StandardCharsets.UTF_8));
                            PCSDK.postToCallbackThread(callback::success);
                        } else {
                            PCSDK.postToCallbackThread(() -> callback.error(new PCError(localResult)));
                        }
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        PCSDK.postToCallbackThread(() -> callback.error(error));
                    }
                });
            }
        }
    }

    /**
     * The online path runs only for a non-empty password on a user that needs online credentials.
     * The user must be ready to sign and the password must meet the policy before a salt is
     * fetched. Any other combination, including a null or empty password, takes the synchronous
     * store, whose integer result becomes success or a PCError.
     */
    public static void store(PCUser user, String keyName, String password, final PCStoreCallback callback) {
        if (password != null && !password.isEmpty() && user.areOnlineCredentialsRequired()) {
            PcLogger.info(TAG, "Setting a new password online");

            if (!user.isReadyToSign()) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_USER_NOT_READY_TO_SIGN)));
                return;
            }

            if (!PasswordPolicy.isValid(password, user.getPasswordPolicy())) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_PASS_POLICY_MISMATCH)));
                return;
            }

            // The salt request starts a chain: StoreSaltCallback saves the salt on the user and
            // sets credentials, and CredentialsStoreCallback stores the user locally and reports
            // to the callback.
            InteractionManager.getInstance().getCredentialsSalt(user, new StoreSaltCallback(user, password, keyName, callback));
        } else {
            final int localResult = store(user, keyName, password);
            if (localResult == 0) {
                PCSDK.postToCallbackThread(() -> PCSDK.postToCallbackThread(callback::success));
            } else {
                PCSDK.postToCallbackThread(() -> callback.error(new PCError(localResult)));
            }
        }
    }

    /**
     * Unlike the other window codes, this payload is built from the fingerprint argument and the
     * window only, with no user passed to the builder.
     */
    protected static String computeSecretCode(PCUser user, String fingerPrint, long timeStamp) {
        return ByteConverter.byteToHex(user.generateConfirmationCode(2,
                new PCPlainDataProvider(TlvEncoder.buildTransactionIdPayload(fingerPrint,
                        timeStamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH)))));
    }

    /**
     * Renews with the shared PCRegularKeysProcessor instance.
     */
    public static void renew(PCUser user, final PCRenewCallback callback) {

        renew(user, PCRegularKeysProcessor.getInstance(), callback);
    }

    /**
     * Refreshes PCUser's keys. The method does the following:
     * <ul>
     * <li>Requests a challenge from server</li>
     * <li>Creates transaction from the challenge and a nonce</li>
     * <li>Passes transaction to the processor which calculates HMAC and signature and generates a new key pair</li>
     * <li>Sends signature and HMAC to server</li>
     * <li>Receives renewed PCUser's instance from server and activates it</li>
     * <li>Registers new public key if the renew request contains one</li>
     * <li>Replaces old PCUser in storage</li>
     * </ul>
     *
     * @param processor processor that calculates HMAC and signature for the renew transaction
     * @param callback  result callback that should handle result
     */
    public static void renew(PCUser user, PCKeysProcessor processor, final PCRenewCallback callback) {
        PcLogger.info(TAG, " -- renew() for " + user);
        PcLogger.info(TAG, " -- STEP 1. Getting challenge...");
        // Each later callback keeps a reference to the one before it. That is how the last steps
        // reach the caller's PCRenewCallback, the old user and the transaction id.
        InteractionManager.getInstance().renewChallenge(user, new RenewChallengeCallback(callback, processor, user));
    }

    /**
     * Last renew step. It carries values over from the old user, installs the new public key and
     * key alias from the request, and exports a new private key when the request has one. A failed
     * export gives PC_ERROR_ACCESSING_KEY. Errors here call the callback directly; the renew
     * callbacks passed in post to the callback thread themselves.
     */
    static void finishRenew(PCUser oldUser, PCUser newUser, PCRenewRequest request, PCStoreCallback callback) {

        newUser.registeredPushToken = oldUser.registeredPushToken;
        newUser.fingerPrintSet = oldUser.fingerPrintSet;
        // These values exist only on the old user, so they must be copied before delete wipes it.
        newUser.credentialsSalt = oldUser.credentialsSalt;

        newUser.publicKey = request.newPublicKey;
        newUser.ecdsaKeyAlias = request.newKeyAlias;

        if (request.newPrivateKey != null) {
            // A failed export returns before the old user is touched, so the old record stays in
            // storage.
            if (!newUser.exportEcdsaKey(request.newPrivateKey)) {
                callback.error(new PCError(PCError.PC_ERROR_ACCESSING_KEY));
                return;
            } else {
                PcLogger.info(TAG, "New private key is successfully exported with default password");
            }
        }

        // The password and the name must be read before delete, which sets the old user's userName
        // to null. A missing cached password stops the renew with PC_ERROR_PASS_EMPTY before
        // anything is deleted.
        byte[] passwordBytes = KeyCache.getKeyBytes(oldUser.passwordHandle);
        String keyName = oldUser.userName;

        if (passwordBytes == null) {
            callback.error(new PCError(PCError.PC_ERROR_PASS_EMPTY));
        } else {
            // The old record is removed first so that, when the new user is stored as a new record
            // under the same keyName, the uniqueness check in storeUser does not return 8.
            if (delete(oldUser)) {
                String password = new String(passwordBytes);
                store(newUser, keyName, password, callback);
            } else {
                PcLogger.error(TAG, "Failed to delete old user");
                callback.error(new PCError(PCError.PC_ERROR_KEY_SAVE_FAILED));
            }
        }
    }
}
