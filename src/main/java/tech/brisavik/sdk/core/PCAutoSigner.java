/*
 * Keeps one process-wide autosigning state: the bound user, that user's scoring configuration, and
 * a MobileSdk collector built from it. init restores the stored user, either from saved authParams
 * or by fetching settings remotely. assignUser runs the chain of remote settings, then public-key
 * registration, then bindUser, through ScoringCallback and PublicKeyCallback. autoSign hands a
 * transaction and the session label to PCTransactionsManager. applySettings must run before
 * startMobileSdk, because it builds the MobileSdk that runSdk starts, and the callback field
 * carries a pending result from startMobileSdk into runSdk.
 */
package tech.brisavik.sdk.core;

import android.Manifest;
import android.content.Context;

import com.group_ib.sdk.MobileSdk;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

/**
 * Class for transaction autosigning
 */
public class PCAutoSigner {

    /**
     * Each constructor call overwrites this, so getInstance returns the most recently constructed
     * signer, or null before any exists.
     */
    private static PCAutoSigner instance;
    /**
     * Session id taken from DeviceInfo by the last initMobileSdk; applySettings copies it into the
     * settings label, which autoSign requires to be non-null.
     */
    protected String sessionId;
    /**
     * Set by init once the stored autosign JSON parses, even when no user is stored; assignUser
     * and autoSign refuse to run while it is false.
     */
    private boolean initialized;
    /**
     * Package-private so ScoringCallback can check it after applySettings; detach sets it back to
     * null.
     */
    MobileSdk mobileSdk;
    private PCUser user;
    private ScoringConfig scoringSettings;
    private Context context;
    /**
     * Pending callback that runSdk notifies on success; startMobileSdk sets it and clears it after
     * reporting an error.
     */
    private PCAutoSignerCallback callback;
    /**
     * True only between a successful run and the next stopSdk, so stop is called only on a
     * collector that actually ran.
     */
    private boolean sdkStarted;

    PCAutoSigner(Context ctx) {
        instance = this;
        context = ctx;
        sessionId = null;
        initialized = false;
    }

    public static PCAutoSigner getInstance(){
        return instance;
    }

    protected ScoringConfig getScoringSettings() {
        return scoringSettings;
    }

    /**
     * Reads the stored record {"user_id": ...}. A user with saved authParams is restored locally
     * and its SDK started without a callback. Otherwise settings are requested remotely and the
     * user is rebound, with outcomes only logged. Any exception, including unparsable storage,
     * clears initialized.
     */
    public void init() {
        try {
            JSONObject json = new JSONObject(PCStorageManager.getInstance().getAutoSign());
            String userId = SdkUtils.optStringOrNull(json, "user_id");

            // Set before the user lookup, so an empty or userless record still leaves the signer
            // usable for assignUser.
            initialized = true;

            if (userId == null)
                return;

            final PCUser user = PCStorageManager.getInstance().getRecord(userId);
            if (user == null) return;
            if (user.authParams == null) {
                PCUsersManager.requestScoringSettings(user, new ScoringSettingsCallback() {
                    @Override
                    public void onScoringSettings(ScoringConfig scoringConfig) {
                        // A non-zero error type means the settings request failed; the stored user
                        // then stays unbound, with nothing logged.
                        if (scoringConfig.getError().getType() != 0) {
                            return;
                        }
                        applySettings(user, scoringConfig);
                        bindUser(user, new PCAutoSignerCallback() {
                            @Override
                            public void error(PCError pcError, PCNetError pcNetError) {
                                String msg = pcNetError == null ? pcError.getMessage() : pcNetError.getMessage();
                                PcLogger.error("PCAutoSigner", "Failed to assign user " + userId + ": " + msg);

                            }

                            @Override
                            public void success() {
                                PcLogger.info("PCAutoSigner", "Successfully assigned user " + userId);
                            }
                        });

                    }

                    @Override
                    public void error(PCNetError pcNetError) {
                        String msg = pcNetError == null ? "null" : pcNetError.getMessage();
                        PcLogger.error("PCAutoSigner","Got error trying to load scoring settings: " + msg);
                    }
                });
            } else {
                // The user is assigned before startMobileSdk because runSdk runs nothing without
                // one; unlike bindUser, no save or user update happens here.
                this.user = user;
                ScoringConfig conf = new ScoringConfig();
                conf.setSettings(user.authParams);
                applySettings(user, conf);
                startMobileSdk(null);
            }
        } catch (Exception e) {
            initialized = false;
            PcLogger.error("PCAutoSigner", "Caught exception while initializing AutoSigner", e);
        }
    }

    /**
     * Replaces the current settings and writes the previous session id into their label;
     * initMobileSdk then overwrites that label with the fresh DeviceInfo session id.
     */
    void applySettings(PCUser user, ScoringConfig conf) {
        this.scoringSettings = conf;

        // Put the saved session id into the settings
        PcLogger.debug("PCAutoSigner", "Saved session id: " + sessionId);
        if (sessionId != null)
            scoringSettings.getSettings().setLabel(sessionId);

        initMobileSdk(user);
    }

    /**
     * Bind user to autosigner
     * @param user PCUser to bind
     * @param callback Callback for result
     */
    public void assignUser(final PCUser user, final PCAutoSignerCallback callback) {
        // A null user means detach: the SDK is stopped, state and the stored record are cleared,
        // and success is reported.
        if (user == null) {
            detach();
            PcLogger.info("PCAutoSigner", "AutoSigner detached");
            PCSDK.postToCallbackThread(callback::success);
            return;
        }

        if (!initialized) {
            PcLogger.error("PCAutoSigner", "AutoSigner is not initialized before usage");
            PCSDK.postToCallbackThread(() ->
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null));
            return;
        }

        // Users with scoring disabled are rejected before any network request.
        if (!user.isScoringEnabled()) {
            PCSDK.postToCallbackThread(() ->
                    callback.error(new PCError(PCError.PC_ERROR_SCORING_DISABLED), null));
            return;
        } else
            PcLogger.verbose("PCAutoSigner", "user not null, scoring enabled");

        // The rest is asynchronous: ScoringCallback applies the settings and registers the public
        // key, and PublicKeyCallback then calls bindUser with this callback.
        PCUsersManager.requestScoringSettings(user, new ScoringCallback(this, callback, user));
    }

    /**
     * Detach current user
     */
    void detach() {
        // stopSdk must run before mobileSdk is cleared, since it needs the instance to stop it.
        stopSdk();
        mobileSdk = null;
        user = null;
        scoringSettings = null;
        // With user now null, save clears the stored record, so init will restore nobody.
        save();
    }

    /**
     * Requires scoringSettings to be set by applySettings first, otherwise reading its settings
     * throws. Stops the collector if a user is already bound, then persists and starts for the new
     * user.
     */
    void bindUser(PCUser user, PCAutoSignerCallback callback) {
        if (this.user != null)
            stopSdk();

        this.user = user;
        // store the current scoring settings in user.authParams
        user.authParams = getScoringSettings().getSettings();
        PCUsersManager.updateUser(this.user);


        // remember the current user as the assigned one
        save();
        // The callback receives success from runSdk, or an error from startMobileSdk.
        startMobileSdk(callback);
    }

    /**
     * Persists only the storage id; if JSON building fails the error is logged and the previous
     * record stays.
     */
    private void save() {
        if (user != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", user.getStorageId());
                PCStorageManager.getInstance().setAutoSign(json.toString());
            } catch (Exception e) {
                PcLogger.error("PCAutoSigner", "save() caught exception", e);
            }
        } else {
            PCStorageManager.getInstance().setAutoSign(null);
        }
    }

    /**
     * Returns UserId for which scoring is enabled at a moment
     * @return UserId
     */
    public String getAssignedUserId(){
        return user == null ? null : user.getUserId();
    }

    protected ScoringConfig getSettingsFor(String uId) {
        // Ids are compared case-insensitively, so a request for "ABC" gets the settings of a bound
        // "abc"; any other id, or no bound user, gets null.
        if (user == null || !user.getUserId().equalsIgnoreCase(uId))
            return null;

        return scoringSettings;
    }

    private void startMobileSdk(PCAutoSignerCallback cb) {
        // Сохраняем коллбек заранее, чтобы вызвать его позже в случае успеха
        PcLogger.debug("PCAutoSigner", "Saving callback in advance to call later in case of success");

        // Success is posted from inside runSdk through this field; errors are posted below, after
        // which the field is cleared so it is not reused. With cb null, as from init, failures are
        // only logged.
        callback = cb;
        PCError pcErr = runSdk();
        PcLogger.verbose("PCAutoSigner", "startMobileSdk() finished with result " + pcErr.getMessage());

        // если при старте произошла ошибка, сообщаем о ней
        if (pcErr.getType() != 0 && cb != null) {
            PCSDK.postToCallbackThread(() -> cb.error(pcErr, null));
            callback = null;
        }
    }

    /**
     * Builds, but does not run, a MobileSdk, and only when settings are complete. Throwables are
     * logged rather than propagated, so callers must check mobileSdk themselves.
     */
    private void initMobileSdk(PCUser user) {
        if (getScoringSettings() == null || getScoringSettings().getSettings() == null)
            return;

        try {
            PcLogger.verbose("PCAutoSigner", "Initializing MobileSdk");

            // Флаг "запущено" изначально выставляем в false
            sdkStarted = false;

            // This session id also becomes the settings label that autoSign sends with each
            // transaction.
            sessionId = DeviceInfo.getInstance().sessionId;

            scoringSettings.getSettings().setLabel(sessionId);

            MobileSdk.enableDebugLogs();

            mobileSdk = MobileSdk.init(context)
                    .setMaxPackagesPerCert(1)
                    .setAttribute("user_id", user.userId)
                    .setSessionId(sessionId)
                    .setTargetURL(getScoringSettings().getSettings().getTargetUrl())
                    .setCustomerId(getScoringSettings().getSettings().getCustomerId())
                    .enableCapability(MobileSdk.Capability.MotionCollectionCapability)
                    .disableCapability(MobileSdk.Capability.PackageCollectionCapability)
                    .enableCapability(MobileSdk.Capability.AccessPointsCollectionCapability)
                    .enableCapability(MobileSdk.Capability.ActivityCollectionCapability);

            // check for permissions and enable capabilities
            PermissionChecker pc = new PermissionChecker(PCSDK.getInstance().getContext());
            // Location collection is enabled if either coarse or fine permission is granted;
            // permissions are checked against PCSDK's context rather than the constructor's.
            if (pc.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || pc.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                PcLogger.info("PCAutoSigner", "Location permission is granted, enabling location collection");
                mobileSdk.enableCapability(MobileSdk.Capability.LocationCapability);
            }
            if (pc.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                PcLogger.info("PCAutoSigner", "Reading phone state permission is granted, enabling cellular info collection");
                mobileSdk.enableCapability(MobileSdk.Capability.CellsCollectionCapability);
            }

        } catch (Error | Exception err) {
            PcLogger.error("PCAutoSigner", "initMobileSdk() caught exception", err);
        }
    }

    /**
     * Performs the same settings and label checks as autoSign but ignores the bound user, logging
     * which check failed first.
     */
    public boolean isReady() {
        if (!initialized) {
            PcLogger.warn("PCAutoSigner",  "AutoSigner not initialized");
            return false;
        }
        if (scoringSettings == null) {
            PcLogger.warn("PCAutoSigner",  "No scoring settings available");
            return false;
        }
        if (scoringSettings.getSettings() == null) {
            PcLogger.warn("PCAutoSigner", "No scoring settings GIB component available");
            return false;
        }
        if (scoringSettings.getSettings().getLabel() == null) {
            PcLogger.warn("PCAutoSigner", "No session id available for scoring settings");
            return false;
        }
        return true;
    }

    /**
     * attempts to sign transaction with scoring engine data
     * @param transaction PCTransaction to sign
     * @param callback Callback for result
     */
    public void autoSign(final PCTransaction transaction, final PCAutoSignerCallback callback) {

        if (!initialized) {
            PcLogger.error("PCAutoSigner", "AutoSigner is not initialized before usage");
            PCSDK.postToCallbackThread(() ->
                    callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE), null));
            return;
        }

        // если нет пользователя или для него запрещена автоподпись
        if (user == null || !user.isAutosignEnabled()
                || transaction == null || !transaction.isAutosignEnabled()
                // или если в ScoringConfig чего-то не хватает
                || getScoringSettings() == null || getScoringSettings().getSettings() == null
                || getScoringSettings().getSettings().getLabel() == null) {

            // сообщаем об ошибке
            PCSDK.postToCallbackThread(() ->
                    callback.error(new PCError(PCError.PC_ERROR_AUTOSIGN_DISABLED), null));
        } else {
            // Все в порядке, пытаемся подписать транзакцию
            PCTransactionsManager.autoSign(user, transaction, getScoringSettings().getSettings().getLabel(),
                    new PCAutoSignerCallback() {
                        // Results from the transactions manager are re-posted to the callback
                        // thread rather than forwarded directly.
                        @Override
                        public void error(PCError pcError, PCNetError pcNetError) {
                            PCSDK.postToCallbackThread(() -> callback.error(pcError, pcNetError));
                        }

                        @Override
                        public void success() {
                            PCSDK.postToCallbackThread(callback::success);
                        }
                    });
        }
    }

    /**
     * Returns error code 21 when no SDK is built or run throws, 25 when a MobileSdk class cannot
     * be loaded, and 0 otherwise. For example, with mobileSdk set but no user bound, it returns 0
     * and nothing runs.
     */
    protected PCError runSdk() {
        int errCode = mobileSdk == null ? 21 : 0;

        if (mobileSdk != null && user != null) {
            // если MobileSdk уже запущен, то останавливаем его
            if (sdkStarted) {
                // Stops an already running collector before starting it again.
                stopSdk();
            }

            // запускаем и сообщаем об успехе через сохраненный коллбек
            try {
                mobileSdk.run();
                sdkStarted = true;
                if (callback != null) {
                    PCSDK.postToCallbackThread(callback::success);
                }
            } catch (Exception e) {
                PcLogger.error("PCAutoSigner", "Caught exception", e);
                errCode = 21;
            } catch (NoClassDefFoundError err) {
                PcLogger.error("PCAutoSigner", "Caught exception", err);
                errCode = 25;
            }
        }

        return new PCError(errCode);
    }

    /**
     * Clears sdkStarted even when nothing ran; returns code 24 when there is no SDK instance,
     * otherwise 0.
     */
    protected PCError stopSdk() {
        if (mobileSdk != null && sdkStarted) {
            mobileSdk.stop();
        }
        sdkStarted = false;

        return new PCError(mobileSdk == null ? 24 : 0);
    }

    /**
     * Receives the result of PCUsersManager.requestScoringSettings: settings that may carry an
     * error type, or a network error.
     */
    interface ScoringSettingsCallback extends PCTaskCallback {
        void onScoringSettings(ScoringConfig conf);
        void error(PCNetError pcErr);
    }
}
