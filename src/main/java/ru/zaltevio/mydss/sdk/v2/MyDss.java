package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.HashMap;

import org.json.JSONObject;

import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCSP.params.PasswordParamsSpec;
import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.AlternativeLogger;
import ru.zaltevio.mydss.sdk.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSInitCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSQRCodeCallback;

/**
 *  The main SDK class implementing entry point to the SDK.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class MyDss extends CallbackInvoker {

    /**
     * Set only by a successful init or initNonQual; destroy does not clear it, so it can outlive
     * the core.
     */
    private static MyDss instance;
    private static LayoutMapper layoutsMapper;
    private _MyDssCore core;

    /**
     * Log level for no logs output.
     * @see #setLogLevel(int) Use this function to set log level.
     */
    @SuppressWarnings("unused")
    public static final int DSS_NO_LOGGING = 0x0;

    /**
     * Output errors only to system log
     * @see #setLogLevel(int) Use this function to set log level.
     */
    @SuppressWarnings("unused")
    public static final int DSS_LOG_ERROR = 0x1;

    /**
     * Output errors and warnings to system log.
     * @see #setLogLevel(int) Use this function to set log level.
     */
    @SuppressWarnings("unused")
    public static final int DSS_LOG_WARNING = 0x1 | 0x2;

    /**
     * Output errors, warnings and info messages to system log.
     * @see #setLogLevel(int) Use this function to set log level.
     */
    @SuppressWarnings("unused")
    public static final int DSS_LOG_INFO = 0x1 | 0x2 | 0x4;

    /**
     * Output errors, warnings, info, and debug messages to system log.
     * @see #setLogLevel(int) Use this function to set log level.
     */
    @SuppressWarnings("unused")
    public static final int DSS_LOG_DEBUG = 0x1 | 0x2 | 0x4 | 0x8;

    /**
     * Output errors, warnings, info, debug and verbose messages to system log.
     * @see #setLogLevel(int) Use this function to set log level.
     */
    public static final int DSS_LOG_VERBOSE = 0x1 | 0x2 | 0x4 | 0x8 | 0x10;


    private MyDss(_MyDssCore core) {
        this.core = core;
    }

    /**
     * @param qrCodeKinit {@link DSSQRCodeKinit} generated from Kinit QR
     * @param password activation password
     * @param callback called after user object creating
     */
    public static void activate(final DSSQRCodeKinit qrCodeKinit,
                                final String password,
                                final DSSQRCodeCallback callback) {
        // An already activated code is returned as-is, before validity and password checks run.
        if (qrCodeKinit.content == DSSQRCodeKinit.QRContentState.activated) {
            finishWithSuccess(callback, qrCodeKinit);
            return;
        }
        if (!qrCodeKinit.isCorrect()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_QR_TYPE_INVALID));
            return;
        }
        // A null password throws here rather than reporting an error through the callback.
        if (password.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_ACTIVATION_CODE_EMPTY));
            return;
        }
        DSSUser.ImportResult importResult = DSSUser.importEncryptedKey(qrCodeKinit.content.data,
                                                                       password,
                                                                       qrCodeKinit.getKid());
        if (importResult.resultCode != 0) {
            int errorCode = importResult.resultCode;
            // Import result code 5 is reported to callers as error 10; other nonzero codes pass
            // through unchanged.
            if (importResult.resultCode == 5) errorCode = 10;
            finishWithError(callback, new DSSError(errorCode));
        } else {
            DSSQRCodeKinit.QRContentState newContent = DSSQRCodeKinit.QRContentState.activated;
            // Writes the import result onto the shared enum constant, so every activated code sees
            // the most recent result.
            newContent.init = importResult;
            DSSQRCodeKinit codeKinit = new DSSQRCodeKinit(qrCodeKinit.kid,
                                                          qrCodeKinit.uid,
                                                          qrCodeKinit.serviceUrl,
                                                          qrCodeKinit.weakness,
                                                          newContent);
            finishWithSuccess(callback, codeKinit);
        }
    }

    /**
     * Analyze QR-code contents
     * @param data contents of a QR-code provided as returned by camera
     * @return Object presenting QR code contents. In case of null being returned
     * details on the occurred error are logged.
     */
    public static DSSQRCode analyzeQR(final String data) {
        // Null is returned for malformed JSON, a missing or null type, and any unrecognized type.
        DSSQRCode result = null;
        try {
            JSONObject body = new JSONObject(data);
            if (body.has("type")) {
                String codeType = JsonUtils.readString(body, "type");
                if (codeType == null) {
                    DssLog.error("MyDss", "Type of QR-code is not specified");
                    return result;
                } else if (codeType.equalsIgnoreCase("verification")) {
                    result = new DSSQRCodeVerification(data);
                } else if (codeType.equalsIgnoreCase("newDev")) {
                    result = new DSSQRCodeNewDevice(data);
                } else if (codeType.equalsIgnoreCase("Kinit")) {
                    result = new DSSQRCodeKinit(data);
                }
            }
        } catch (Exception e) {
            DssLog.error("MyDss", "Cannot parse QR code", e);
        }
        return result;
    }

    /**
     * Checks android for rooted state
     * @return {@code true} if android is rooted.
     */
    public static boolean checkRoot() {
        return SecurityChecks.isRooted();
    }

    /**
     ***********************************************************************************************
     * Destroys the SDK core.
     ***********************************************************************************************
     */
    public static void destroy() {
        DssLog.invoked("MyDss", "destroy");
        _MyDssCore.destroy();
        DssLog.info("MyDss", "destroyed");
    }

    /**
     ***********************************************************************************************
     * @return object, which settings may be used for SDK appearance customization
     ***********************************************************************************************
     */
    public static Appearance getAppearance() {
        return _MyDssCore.getAppearance();
    }

    /**
     ***********************************************************************************************
     * @return Object for setting layout ids for DSS layouts.
     ***********************************************************************************************
     */
    public static LayoutMapper getLayoutsMapper() {
        // Lazy creation is not synchronized; concurrent first calls can create separate mappers
        // and lose setter changes on one.
        LayoutMapper lm = layoutsMapper;
        if (lm == null) {
            lm = new LayoutMapper();
            layoutsMapper = lm;
        }
        return lm;
    }

    /**
     ***********************************************************************************************
     * @param context application context
     * @param rootCertificateType For release app or your own config file select Production.
     * @param timeoutMillis timeout in milliseconds
     * @param dssInitializationCallback callback to process the initialization result
     ***********************************************************************************************
     */
    @SuppressWarnings("unused")
    public static void init(Context context,
                            RootCertificateType rootCertificateType,
                            int timeoutMillis,
                            final DSSInitCallback dssInitializationCallback) {
        // False selects qualified mode; initNonQual passes true.
        _MyDssCore.initialize(false,
                              context,
                              rootCertificateType,
                              timeoutMillis,
                              new _MyDssCore.InitializationCallback() {
            @Override
            public void success() {
                // The public instance is only published after core initialization succeeds.
                instance = new MyDss(_MyDssCore.getInstance());
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.success(instance);
                }
            }

            @Override
            public void error(final DSSError error) {
                // The core is destroyed before the caller hears of the error, so no
                // half-initialized core remains.
                _MyDssCore.destroy();
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.error(error);
                }
            }

            @Override
            public void onAppearanceReady(final Appearance appearance) {
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.onAppearanceReady(appearance);
                }
            }
        });
    }

    /**
     ***********************************************************************************************
     * Initialize DSS SDK to use non-qualified signature
     * for document reading and signing purposes.
     * @param context application context
     * @param rootCertificateType For release app or your own config file select Production.
     * @param timeoutMillis timeout in milliseconds
     * @param dssInitializationCallback callback to process the initialization result
     ***********************************************************************************************
     */
    @SuppressWarnings("unused")
    public static void initNonQual(Context context,
                                   RootCertificateType rootCertificateType,
                                   int timeoutMillis,
                                   final DSSInitCallback dssInitializationCallback) {
        _MyDssCore.initialize(true,
                              context,
                              rootCertificateType,
                              timeoutMillis,
                              new _MyDssCore.InitializationCallback() {
            @Override
            public void success() {
                instance = new MyDss(_MyDssCore.getInstance());
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.success(instance);
                }
            }

            @Override
            public void error(final DSSError error) {
                _MyDssCore.destroy();
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.error(error);
                }
            }

            @Override
            public void onAppearanceReady(Appearance appearance) {
                if (dssInitializationCallback != null) {
                    dssInitializationCallback.onAppearanceReady(appearance);
                }
            }
        });
    }

    /**
     * Checks device for installed antivirus
     * @return {@code true} if antivirus was found
     */
    public static boolean isAntivirusInstalled() {
        return SecurityChecks.hasAntivirusInstalled();
    }

    /**
     * @exclude
     * @return {@link HashMap} of {@link String} app names and {@link String} package names
     */
    public static HashMap<String, String> obtainSpyAppsList() {
        return SecurityChecks.findBlackListedApps();
    }

    /**
     * Sets callback for processing log messages.
     * @param logger callback for processing log messages; {@code null} restores the default logger.
     */
    public static void setAlternativeLogger(AlternativeLogger logger) {
        // Null restores the default logger instead of leaving logging without a sink.
        DssLog.logger = logger == null ? DssLog.androidLogger : logger;
    }

    /**
     * Clear caches.
     */
    public void clearCache() {
        final Context context = _MyDssCore.getContext();
        if (context == null) {
            DssLog.error("MyDss",
                         "Context is null, caches are not cleared");
            return;
        }
        File originalDocsDir = new File(context.getCacheDir(), _MyDssCore.downloadedDocsDir);
        if (originalDocsDir.exists()) {
            String[] docs = originalDocsDir.list();
            if (docs == null || docs.length == 0) {
                DssLog.debug("MyDss",
                             "No caches to be cleared");
                docs = new String[0];
            }
            for (String name : docs) {
                File docFile = new File(originalDocsDir,
                                        name);
                // Only files with the document or part extension are considered; other files in
                // this directory are kept.
                if (name.endsWith(_MyDssCore.docExtension) || name.endsWith(_MyDssCore.partExtension)) {
                    // The expiration is parsed from the file name; a null expiration means the
                    // file is always deleted.
                    Long expiration = (Long) DSSOperationsManagerNonQual.parseDocumentFileName(docFile).second;
                    // Keep files that have not expired yet
                    if (expiration != null && expiration > _MyDssCore.getTimeSync().getCorrectedTimeMillis()) continue;
                    DssLog.debug("MyDss",
                                 (expiration != null ? "Deleted expires " : "Deleted ") + name + ": " + docFile.delete());
                }
            }
        }
        // Uses the instance's context without the null check done above for the other directory.
        File sharedDir = new File(getContext().getCacheDir(), "dsssdk_downloaded_docs");
        try {
            if (sharedDir.exists()) {
                // listFiles returns null when the directory cannot be read, so this guard avoids a
                // null loop.
                File[] shared = sharedDir.listFiles();
                if (shared != null) {
                    for (File file : shared) {
                        DssLog.debug("MyDss",
                                     "Deleted original shared " + file.getName() + ": " + file.delete());
                    }
                }
            }
        } catch (SecurityException e) {
            DssLog.error("MyDss",
                         "Failed got list of original docs",
                         e);
        }
    }

    /**
     ***********************************************************************************************
     * Get available API versions.
     * @param customRootUrlString root URL of the API server
     * @param options allows specify, which versions must be received
     * @param callback callback for processing result or error
     ***********************************************************************************************
     */
    @SuppressWarnings("unused")
    public void getAvailableAPIVersions(String customRootUrlString, DSSEndpoint options, DSSAPIVersionsCallback callback) {
        DSSNetworkManager.getInstance().getApiVersions(customRootUrlString, options, callback);
    }

    /**
     ***********************************************************************************************
     * @return Android context which is now set to work with device
     ***********************************************************************************************
     */
    @SuppressWarnings("unused")
    public Context getContext() {
        return _MyDssCore.getContext();
    }

    /**
     ***********************************************************************************************
     * Sets context which to be used with device.
     * @param context application context
     ***********************************************************************************************
     */
    @SuppressWarnings("unused")
    public void setContext(Context context) {
        _MyDssCore.setContext(context);
    }

    /**
     ***********************************************************************************************
     * Sets the background timeout. Non-positive values are ignored.
     * @param timeoutMillis interval in milliseconds
     ***********************************************************************************************
     */
    public void setHandlesBackgroundTimeout(int timeoutMillis) {
        // Non-positive values leave the current timeout unchanged.
        if (timeoutMillis > 0) {
            _MyDssCore.timeoutMs = timeoutMillis;
        }
    }

    /**
     ***********************************************************************************************
     * Set the level of logging. The SDK supports 5 levels of logging defined by the following constants:
     * {@link #DSS_NO_LOGGING}, {@link #DSS_LOG_ERROR}, {@link #DSS_LOG_WARNING}, {@link #DSS_LOG_INFO},
     * {@link #DSS_LOG_DEBUG}, {@link #DSS_LOG_VERBOSE}.
     * Constants {@link #DSS_LOG_ERROR}, {@link #DSS_LOG_WARNING}, {@link #DSS_LOG_INFO},
     * {@link #DSS_LOG_DEBUG}, and {@link #DSS_LOG_VERBOSE} add errors, warnings, info, debug
     * and verbose messages correspondingly to the previous levels.
     * @param mask combination of the listed constants for the levels of logging to be output
     ***********************************************************************************************
     */
    public void setLogLevel(int mask) {
        DssLog.setLevel(mask);
        try {
            // The Java level is set first, so it still applies if the native library is not
            // loaded.
            DSSNativeLibraryWrapper.setLogLevel(mask);
        } catch (UnsatisfiedLinkError error) {
            DssLog.info("MyDss",
                        "Failed to set log level for native code: " + error);
        }
    }

    /**
     ***********************************************************************************************
     * @param millis sets timeout in millis for network requests. Non-positive values reset it to 15000
     ***********************************************************************************************
     */
    public void setRequestsTimeoutInterval(int millis) {
        // Non-positive input is logged and resets the timeout to the 15000 ms default rather than
        // keeping the old value.
        if (millis <= 0) {
            DssLog.error("MyDss",
                         "Interval must positive (received " + millis + ")");
            DSSNetworkManager.timeoutMillis = 15000;
            return;
        }
        DSSNetworkManager.timeoutMillis = millis;
    }

    /**
     * @exclude
     * Initializes ZalteVio CSP random number generator by generating a throwaway key pair.
     * @return {@code true} on success
     */
    public boolean initRNG() {
        try {
            // The generated key pair is discarded; only the side effect on the provider matters.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
                    "GOST3410_2012_256", "JCSP");
            NameAlgIdSpec spec = new NameAlgIdSpec("AlgIdSpec");
            keyGen.initialize(spec);
            PasswordParamsSpec params = new PasswordParamsSpec("unguessable password".toCharArray());
            keyGen.initialize(params);
            keyGen.generateKeyPair();
        } catch (Throwable e) {
            DssLog.error("MyDss",
                         "Initializing ZalteVio CSP RNG failed",
                         e);
            return false;
        }
        return true;
    }

    /**
     ***********************************************************************************************
     * @return instance created by the last successful initialization, or {@code null}
     ***********************************************************************************************
     */
    public static MyDss getInstance() {
        return instance;
    }

    /**
     * @return Version of SDK
     */
    public static String getVersion() {

        return "2.1.732";
    }

    /**
     * Endpoints which are available from API versions request.
     */
    public enum DSSEndpoint {
        certificates,
        data,
        devices,
        history,
        operations,
        policy;
    }

    /**
     * Specifies which root certificate to use.
     */
    public enum RootCertificateType {
        /**
         * Root certificates for development and testing
         */
        Development("development_root_cert"),
        /**
         * Root certificates to use in the final production application
         */
        Production("production_root_cert");

        private final String rawResourceName;

        /**
         * Each constant names the raw resource holding its root certificate.
         */
        RootCertificateType(String rawResourceName) {
            this.rawResourceName = rawResourceName;
        }

        public String getRawResourceName() {
            return rawResourceName;
        }

    }

}
