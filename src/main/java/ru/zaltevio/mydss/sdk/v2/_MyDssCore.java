/*
 * Holds the SDK's single process-wide core object and runs its start-up. initialize checks its
 * input and clears stale static state through destroy. It then loads the root certificate from raw
 * resources and waits for the network provider callback. After that callback it loads native
 * libraries, checks storage, starts time synchronization, builds the default appearance and
 * registers for process foreground and background events. Security findings (root, antivirus,
 * blacklisted apps) are stored in shared preferences and compared with the previous run, so "do
 * not ask again" choices are reset when a finding changes. Static getters return null until the
 * instance exists, and each failure after the instance is created sets it back to null.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import ru.ZalteVio.JCP.tools.pref_store.AndroidPrefStore;
import ru.ZalteVio.ssl.util.TLSSettings;
import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSErrorHandler;

/**
 * Only one instance is kept, in the static field below, and it is created by initialize. It also
 * observes the process lifecycle once initialization registers it.
 */
final class _MyDssCore extends CallbackInvoker implements LifecycleObserver {

    private static final String TAG = "MyDssCore";

    /* Network-related */
    static int timeoutMs = 15*1000; //currently 15 sec.
    /* Files-related */
    static String docExtension = ".dbd";
    /**
     * Static, like the other settings above, so these values outlive the instance; destroy resets
     * only timeoutMs, to 15 000 ms.
     */
    static String partExtension = ".Part";
    /* Directory to save downloaded document */
    static String downloadedDocsDir = "dss-downloaded-docs";
    /* Singleton instance, null until initialized */
    private static _MyDssCore instance;
    /**
     * When initialize is given an Activity, this is the application context instead; setContext
     * replaces it here and in several other modules.
     */
    private Context context;
    /**
     * Whole text of the raw certificate resource, or null when loading failed.
     */
    private String rootCertificate;
    /**
     * Set only after the network provider reports success; until then getCurrentTime falls back to
     * the device clock.
     */
    private ServerTimeCorrection timeSync;
    /**
     * True only after the Development certificate type loads successfully; it forces the warnings
     * screen and turns off the revocation default and the TLS validation prohibition.
     */
    private boolean developerMode;
    /**
     * Cached after the first getDeviceFingerprint call, so it is computed once per instance.
     */
    private String deviceFingerprint;
    private Appearance appearance;
    /**
     * These three fields are filled by saveSecurityState only; in non-qualified mode they keep
     * their defaults of false, false and an empty map.
     */
    private boolean antivirusInstalled;
    private boolean deviceRooted;
    private HashMap spyApps;

    /**
     * spyApps starts empty so that size() and keySet() work even when the security checks are
     * skipped.
     */
    _MyDssCore(final Context context) {
        spyApps = new HashMap();
        this.context = context;
    }

    /**
     * During initialize, onAppearanceReady is reported before the security step that leads to
     * success; error can come from any earlier step instead.
     */
    protected interface InitializationCallback extends DSSErrorHandler {
        /* successfully initialize the SDK. */
        void success();
        void onAppearanceReady(Appearance appearance);
        /* callback executed on error. */
        void error(DSSError e);
    }

    /**
     * Convenience method to assure proper initialization of the component
     * @param shouldInitializeWithoutSecurityChecking skips security checks when true
     * @param context context used for initialization
     * @param rootCertificate root certificate type. Specifies developer or prod environment
     * @param logLevel log level for SDK and native code
     * @param callback is used to report initialization status.
     */
    static void initialize(final boolean shouldInitializeWithoutSecurityChecking, final Context context, final MyDss.RootCertificateType rootCertificate, final int logLevel, final InitializationCallback callback) {
        // Set first so that every start-up message below obeys the requested level.
        DssLog.setLevel(logLevel);
        DssLog.info(TAG, "Initialization started in " + (shouldInitializeWithoutSecurityChecking ? "non-qualified" : "qualified") + " mode");
        DssLog.info(TAG, "SDK version: 2.1.732");
        DssLog.info(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT);
        DssLog.info(TAG, "Device name: " + Build.MANUFACTURER + ' ' + Build.BRAND + ' ' + Build.MODEL);
        try {
            if (context == null) {
                callback.error(new DSSError(DSSError.DSS_ERROR_NO_CONTEXT_PASSED));
                return;
            }
            // A second call is rejected rather than replacing a live instance; destroy must run
            // before initializing again.
            if (instance != null) {
                callback.error(new DSSError(context, DSSError.DSS_ERROR_SDK_ALREADY_INITIALIZED));
                return;
            }
            Context appContext;
            // The static instance keeps the application context rather than the Activity; the
            // original context is still used for error messages and the warnings screen.
            if (context instanceof Activity) {
                appContext = context.getApplicationContext();
            } else {
                appContext = context;
            }
            /* Clear storage and static fields, just in case */
            destroy();
            instance = new _MyDssCore(appContext);
            DssLog.info(TAG, "Extracting root certificates from raw resources");
            // On failure the instance is cleared so that a later initialize call is not rejected
            // as already initialized.
            if (!instance.loadRootCertificate(rootCertificate)) {
                instance = null;
                callback.error(new DSSError(context, DSSError.DSS_ERROR_NO_ROOT_CERT_FOUND));
                return;
            }
            DssLog.info(TAG, "Initializing CSP providers");

            // Final copy so the anonymous callbacks below can capture the application context.
            final Context finalAppContext = appContext;
            // Every remaining step runs only from this provider callback, so initialize may return
            // before success or error is reported.
            __tls_GostNetworkProvider.getInstance().initialize(appContext, new __tls_GostNetworkProvider.TlsGostNetworkProviderCallback(){
                @Override
                public void success() {
                    DssLog.info(TAG, "Initializing CSP providers ok");
                    try {
                        /* Job 1: load libraries */
                        final boolean librariesLoaded = DSSNativeLibraryWrapper.loadLibraries();
                        // Native libraries are required; without them the instance is dropped and
                        // the caller gets an error.
                        if (!librariesLoaded) {
                            DssLog.error(TAG, "Failed to load native libraries");
                            instance = null;
                            callback.error(new DSSError(context, DSSError.DSS_ERROR_NATIVE_LIBRARIES_NOT_LOADED));
                            return;
                        }

                        // Setting the native log level is optional; a missing native symbol is
                        // only logged.
                        try {
                            DSSNativeLibraryWrapper.setLogLevel(logLevel);
                        } catch (UnsatisfiedLinkError err) {
                            DssLog.info(TAG, "Failed to set log level for native code: " + err);
                        }

                        /* Job 2: instantiate storage manager - does not depend on Appearance */
                        _StorageManager storageManager = _StorageManager.getInstance();
                        if (!storageManager.isAvailable()) {
                            DssLog.error(TAG, "Failed to initialize storage manager");
                            instance = null;
                            callback.error(new DSSError(context, DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                            return;
                        }
                        // Stored before start() so that onResult can read it through the static
                        // instance.
                        instance.timeSync = new ServerTimeCorrection(finalAppContext);
                        // Every result here is only logged; none of them fail or delay
                        // initialization.
                        new PCDeviceInfo(instance.timeSync).start(new PCDeviceInfo.TimeSyncListener() {
                            @Override
                            public void onStarted() {
                                DssLog.debug(TAG, "Time synchronization manager started");
                            }
                            @Override
                            public void onResult(PCDeviceInfo.TimeSyncResult result) {
                                DssLog.debug(TAG, "Time synchronization manager got result " + result);
                                // The instance may have been destroyed or replaced before the
                                // synchronization result arrives.
                                if (instance == null || instance.timeSync == null) {
                                    DssLog.error(TAG, "Lost TOTPClock instance");
                                    return;
                                }
                                switch (result) {
                                    case CANCELLED_BY_USER: {
                                        DssLog.debug(TAG, "Time correction has been cancelled by user");
                                        break;
                                    }
                                    case ERROR_CONNECTIVITY_ISSUE: {
                                        DssLog.warning(TAG, "Time is not corrected due to connectivity issue, current values: " + instance.timeSync.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                                        break;
                                    }
                                    case TIME_CORRECTED: {
                                        /* clock correction has been done */
                                        DssLog.info(TAG, "Time corrected from " + System.currentTimeMillis() + " to " + instance.timeSync.getCorrectedTimeMillis());
                                        break;
                                    }
                                    case TIME_ALREADY_CORRECT: {
                                        /* it was not needed to correct time */
                                        DssLog.debug(TAG, "Time is correct" + instance.timeSync.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                                        break;
                                    }
                                    default:
                                        DssLog.warning(TAG, "Unknown time correction result " + result);
                                        break;
                                }
                            }
                        });
                        // Receives the context originally passed in, not the application context.
                        RtPcscBridgeWrapper.initRtpcscbridge(context);
                        /* Job 3: get default appearance */
                        DssLog.debug(TAG, "Initializing default appearance");
                        // Stored before the callback so that getAppearance already returns it
                        // inside onAppearanceReady.
                        instance.appearance = Appearance.makeDefault(finalAppContext);
                        callback.onAppearanceReady(instance.appearance);
                        /* Job 4: initialize lifecycle */
                        DssLog.debug(TAG, "Registering app lifecycle observer");
                        // After this, startApp and stopApp run whenever the whole process moves to
                        // the foreground or background.
                        ProcessLifecycleOwner.get().getLifecycle().addObserver(_MyDssCore.getInstance());
                        /* Job 5: save current security settings */
                        if (!shouldInitializeWithoutSecurityChecking) {
                            // Skipped in non-qualified mode, leaving the security fields at their
                            // defaults; checkSecurityWarnings then suppresses every warning except
                            // developer mode.
                            DssLog.debug(TAG, "Checking for root access, antivirus and apps from black list");
                            _MyDssCore.getInstance().saveSecurityState();
                        }
                        DssLog.debug(TAG, "Checking if security warnings will be shown");
                        // An Activity is passed only when the caller supplied one; otherwise the
                        // coordinator receives null.
                        instance.checkSecurityWarnings(context instanceof Activity ? (Activity)context : null, shouldInitializeWithoutSecurityChecking, callback);
                    } catch (Exception e) {
                        DssLog.error(TAG, "Caught exception while initializing MyDSS SDK: ", e);
                        // Any exception in the steps above drops the instance and reports the SDK
                        // as uninitialized.
                        instance = null;
                        callback.error(new DSSError(context, DSSError.DSS_ERROR_SDK_UNINITIALIZED));
                    }
                }
                @Override
                public void error(DSSError e) {
                    // The message combines a localized resource string with the provider's own
                    // error text.
                    final String completeMessage = context.getString(R.string.dsssdk_internal_error_initializing_csp) + ":\n"
                            + __tls_GostNetworkProvider.getInstance().getErrorMessage();
                    instance = null;
                    callback.error(new DSSError(25, completeMessage));
                }
            });

        } catch (Exception e) {
            // Covers only the steps before the provider callback; exceptions inside the callbacks
            // are handled there.
            DssLog.error(TAG, "Caught exception while initializing MyDSS SDK: ", e);
            instance = null;
            callback.error(new DSSError(context, DSSError.DSS_ERROR_SDK_UNINITIALIZED));
        }
    }

    /**
     * These getters return null before initialize and after destroy.
     */
    static String getRootCertificate() {
        return instance == null ? null : instance.rootCertificate;
    }

    static ServerTimeCorrection getTimeSync() {
        return instance == null ? null : instance.timeSync;
    }

    static Appearance getAppearance() {
        return instance == null ? null: instance.appearance;
    }

    static Context getContext() {
        return instance == null ? null : instance.context;
    }

    /**
     * Uses the server-corrected clock once time synchronization exists; before that, or after
     * destroy, it uses the device clock. It logs on every call.
     */
    static long getCurrentTime() {
        long time;
        if (instance == null || instance.timeSync == null) {
            /* Fallback to device time */
            time = System.currentTimeMillis();
            DssLog.info(TAG, "Time by device: " + time);
        } else {
            time = instance.timeSync.getCorrectedTimeMillis();
            DssLog.info(TAG, "Time by SDK: " + time);
        }
        return time;
    }

    /**
     * On return to the foreground, drops key handles that expired, judged by the device clock
     * rather than getCurrentTime.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void startApp() {
        DssLog.info(TAG, "In FG");
        KeyHandles.removeExpiredHandles(System.currentTimeMillis());
    }

    /**
     * On moving to the background, saves key handles with the current device time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stopApp() {
        DssLog.info(TAG, "In BG");
        KeyHandles.saveHandles(System.currentTimeMillis());
    }

    /**
     * Resets the static state of the network manager, the provider, the coordinator, storage,
     * device info and key handles, then the instance. initialize calls it before creating a new
     * instance.
     */
    static void destroy() {
        timeoutMs = 15*1000;
        DSSNetworkManager.destroy();
        __tls_GostNetworkProvider.destroy();
        SessionCoordinator.destroy();
        _StorageManager.reset();
        _DeviceInfo.reset();
        KeyHandles.clearHandles();
        instance = null;
    }

    /**
     * Hex SHA-256 of the signing-certificate digest followed by ANDROID_ID. If no signature can be
     * read, the prefix is empty and only ANDROID_ID feeds the hash.
     */
    String getDeviceFingerprint() {
        if (deviceFingerprint == null) { // compute once
            deviceFingerprint = ByteUtils.toHexString(CryptoHelper3.sha256Text(buildDeviceFingerprint() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            DssLog.info(TAG, "Newly generated device fingerprint: " + deviceFingerprint);
        }
        DssLog.debug(TAG, "Device fingerprint: " + deviceFingerprint);
        return deviceFingerprint;
    }

    /**
     * Uses signingInfo on API 28 and later and the older signatures field before that. Only the
     * first signer is hashed with the "SHA" algorithm, which the JCA treats as SHA-1. It returns
     * an empty string when there is no signer or any step throws.
     */
    private String buildDeviceFingerprint() {
        try {
            PackageManager mp = context.getPackageManager();
            PackageInfo packageInfo = mp.getPackageInfo(context.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] sigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
            if (sigs.length > 0) {
                MessageDigest d = MessageDigest.getInstance("SHA");
                d.update(sigs[0].toByteArray());
                return ByteUtils.toHexString(d.digest());
            }
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot generate device fingerprint", e);
        }
        return "";
    }

    /**
     * Does nothing before initialize. Otherwise it pushes the application context of ctx into
     * device info, the coordinator, the provider, the appearance and the core; a null ctx puts
     * null in all of them.
     */
    static void setContext(final Context ctx) {
        if (instance != null) {
            final Context appContext = ctx != null ? ctx.getApplicationContext() : null;
            /* Update context in all modules */
            final Appearance appearance = _MyDssCore.getAppearance();
            __tls_GostNetworkProvider tgnp = __tls_GostNetworkProvider.getInstance();
            __ui_BaseCoordinator coord = SessionCoordinator.getInstance();
            _DeviceInfo.getInstance().context = appContext;
            coord.appContext = appContext;
            tgnp.context = appContext;
            appearance.context = appContext;
            _MyDssCore.getInstance().context = appContext;
        }
    }

    /* Load relevant prod root certificate or developer root certificate depending on merchant config */
    private boolean loadRootCertificate(final MyDss.RootCertificateType cert) {
        // Cleared first so that any failed load leaves null behind.
        rootCertificate = null;
        if (cert == null) {
            return false;
        }
        String resourceName = cert.getRawResourceName();
        // The resource is looked up by name among raw resources at run time; an identifier of 0
        // means it does not exist.
        int resId = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        if (resId == 0) {
            DssLog.warning(TAG, "No resource ID extracted for root certificate of type " + cert);
            return false;
        }
        try {
            InputStream is = context.getResources().openRawResource(resId);
            // The buffer is sized from available(), and the bytes are decoded with the platform
            // default charset.
            byte [] buffer = new byte[is.available()];
            is.read(buffer);
            rootCertificate = new String(buffer);
            // Developer mode changes only when the load succeeds.
            developerMode = cert == MyDss.RootCertificateType.Development;
            return true;
        } catch (Exception e) {
            DssLog.error(TAG, "Cannot read content of raw resource for certificate of type " + cert, e);
            return false;
        }
    }

    /**
     * Runs the three checks, then compares them with the values stored by the previous run. For
     * example, if stored is_rooted is false and the device is now rooted, root_do_not_ask is reset
     * to false, so the root warning can appear again.
     */
    private void saveSecurityState() {
        deviceRooted = SecurityChecks.isRooted();
        spyApps = SecurityChecks.findBlackListedApps();
        antivirusInstalled = SecurityChecks.hasAntivirusInstalled();

        /* Compare security states and reset "Do not ask again" if necessary */
        final String PREFS_FOR_SECURITY = "p1c2o3n4t5r6o7l8";
        final String KEY_IS_ROOTED = "is_rooted", KEY_ANTIVIRUS_IS_INSTALLED = "antivirus_is_installed",
                KEY_SPY_APPS = "spy_apps", KEY_ROOT_DO_NOT_ASK = "root_do_not_ask",
                KEY_ANTIVIRUS_DO_NOT_ASK = "antivirus_do_not_ask",
                KEY_SPY_APPS_DO_NOT_ASK = "spy_apps_do_not_ask";
        SharedPreferences oldStates = context.getSharedPreferences(PREFS_FOR_SECURITY, Context.MODE_PRIVATE);
        SharedPreferences.Editor securityStatesEditor = oldStates.edit();

        // The defaults equal the current values, so on the first run nothing counts as changed and
        // no flag is reset.
        final boolean oldIsRooted = oldStates.getBoolean(KEY_IS_ROOTED, deviceRooted),
                oldAntivirusIsInstalled = oldStates.getBoolean(KEY_ANTIVIRUS_IS_INSTALLED, antivirusInstalled),
                spyAppsChanged = !oldStates.getStringSet(KEY_SPY_APPS, spyApps.keySet()).equals(spyApps.keySet());

        if (oldIsRooted != deviceRooted) {
            securityStatesEditor.putBoolean(KEY_ROOT_DO_NOT_ASK, false);
        }
        if (oldAntivirusIsInstalled != antivirusInstalled) {
            securityStatesEditor.putBoolean(KEY_ANTIVIRUS_DO_NOT_ASK, false);
        }
        if (spyAppsChanged) {
            securityStatesEditor.putBoolean(KEY_SPY_APPS_DO_NOT_ASK, false);
        }
        // The current state is always written after the comparison, becoming the baseline for the
        // next run.
        securityStatesEditor.putBoolean(KEY_IS_ROOTED, deviceRooted);
        securityStatesEditor.putBoolean(KEY_ANTIVIRUS_IS_INSTALLED, antivirusInstalled);
        securityStatesEditor.putStringSet(KEY_SPY_APPS, spyApps.keySet());
        securityStatesEditor.apply();
    }

    /**
     * Note that the antivirus warning fires when no antivirus is found. When any warning is due,
     * success is not called here; the callback is handed to the coordinator.
     */
    private void checkSecurityWarnings(final Activity activity, final boolean skipSecurityChecks, InitializationCallback callback) {
        boolean showAnyWarnings;
        final String PREFS_FOR_SECURITY = "p1c2o3n4t5r6o7l8";
        final String KEY_ROOT_DO_NOT_ASK = "root_do_not_ask", KEY_ANTIVIRUS_DO_NOT_ASK = "antivirus_do_not_ask", KEY_SPY_APPS_DO_NOT_ASK = "spy_apps_do_not_ask";
        SharedPreferences securityPrefs = context.getSharedPreferences(PREFS_FOR_SECURITY, Context.MODE_PRIVATE);
        // For example, on a rooted device with no antivirus and root_do_not_ask set to true, only
        // the antivirus warning is shown, unless its own flag is also set.
        final boolean showRootWarning = !skipSecurityChecks && deviceRooted && !securityPrefs.getBoolean(KEY_ROOT_DO_NOT_ASK, false),
                showAntivirusWarning = !skipSecurityChecks && !antivirusInstalled && !securityPrefs.getBoolean(KEY_ANTIVIRUS_DO_NOT_ASK, false),
                showSpyAppsWarning = !skipSecurityChecks && (spyApps.size() > 0) && !securityPrefs.getBoolean(KEY_SPY_APPS_DO_NOT_ASK, false);
        // Developer mode shows the warnings screen even when security checks are skipped.
        showAnyWarnings = developerMode || showRootWarning || showAntivirusWarning || showSpyAppsWarning;
        if (showAnyWarnings) {
            SessionCoordinator.getInstance().saveCallback(callback);
            SessionCoordinator.getInstance().showSecurityWarnings(activity, developerMode, showRootWarning, showAntivirusWarning, showSpyAppsWarning);
        } else {
            applyTlsSettings(callback);
        }
    }

    /**
     * Outside developer mode this sets the revocation default to true and prohibits disabled TLS
     * validation; in developer mode it does the opposite. It then reports success if a callback
     * was given.
     */
    void applyTlsSettings(InitializationCallback callback) {
        final String Enable_revocation = "Enable_revocation";
        AndroidPrefStore ps = new AndroidPrefStore(context);
        if (developerMode) {
            DssLog.warning(TAG, "Developer mode is ON");
            ps.putBoolean(Enable_revocation + "_default", false);
        } else {
            DssLog.info(TAG, "Developer mode is OFF");
            ps.putBoolean(Enable_revocation + "_default", true);
        }
        TLSSettings.setTlsProhibitDisabledValidation(!developerMode);
        if (callback != null) {
            callback.success();
        }
    }

    /**
     * The array needs at least four entries. Indexes 1, 2 and 3 map to the root, antivirus and
     * spy-app flags, and index 0 is not read. Flags are only ever set to true here;
     * saveSecurityState is what clears them.
     */
    void saveDoNotAskFlags(final boolean [] doNotAskFlags) {
        if (doNotAskFlags == null || doNotAskFlags.length < 4) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit();
        if (doNotAskFlags[1]) {
            editor.putBoolean("root_do_not_ask", true);
        }
        if (doNotAskFlags[2]) {
            editor.putBoolean("antivirus_do_not_ask", true);
        }
        if (doNotAskFlags[3]) {
            editor.putBoolean("spy_apps_do_not_ask", true);
        }
        editor.apply();
    }

    /**
     * Returns null before initialize, after destroy and after any failed initialization.
     */
    static _MyDssCore getInstance() {
        return instance;
    }

    /**
     * Returns the live map rather than a copy; its keys are what saveSecurityState stores and
     * compares.
     */
    HashMap getSpyApps() {
        return spyApps;
    }
}
