/*
 * Routes each server request for a user to a network interactor matching that user's server API
 * version, 1 through 6, and creates that interactor for the call. The version comes from the user
 * object first, then from an in-memory table keyed by system and user id, and otherwise from a
 * probe that starts at version 5 and steps down one version at a time. Most operations first
 * reject a null user or an empty server URL by posting an error to the SDK callback thread, then
 * call getInteractor and hand their own callback to the chosen interactor. A detected version is
 * written back to the user and to the table, so later calls for the same user skip the probe.
 */
package tech.brisavik.sdk.core;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

/**
 * Holds info about the current network interactor being used
 */
class InteractionManager {
    /**
     * Result of getInteractor: exactly one of the two methods is expected per request,
     * onInteractor with a ready interactor or error when none could be chosen.
     */
    interface InteractorCallback {
        void onInteractor(PCNetworkInteractor interactor);
        void error(PCNetError error);
    }

    /**
     * Passed to an interactor's detectAPIVersion during probing; onVersion leads to
     * saveInteractor, and error decides whether to try the next lower version or give up.
     */
    interface DetectVersionCallback extends PCTaskCallback {
        void onVersion(int version);
        void error(PCNetError error);
    }

    /**
     * Handed unchanged to the interactor's renewChallenge; the manager itself only calls its error
     * method, for a null user, a missing URL or a failed interactor lookup.
     */
    interface RenewChallengeCallback extends PCTaskCallback {
        void onResult(ChallengeInfo info);
        void error(PCNetError error);
    }

    /**
     * Handed unchanged to the interactor's renewResponse; as with the challenge callback, the
     * manager only reports its own precondition and lookup failures through error.
     */
    interface RenewResponseCallback extends PCTaskCallback {
        void success(PCUser externalUser);
        void error(PCNetError error);
    }


    /**
     * Passed to every interactor this class constructs, including the throwaway ones built while
     * probing versions.
     */
    private Context context;

    /**
     * Maps the key systemId + "_" + userId to the last API version saved for that user; it lives
     * only as long as this object, so versions are detected again after a new manager is built.
     */
    private final HashMap<String, Integer> interactorVersions;
    /**
     * Points at the most recently constructed manager; it is set in the constructor, so
     * getInstance returns null until one has been created.
     */
    private static InteractionManager instance;

    /**
     * Registers this object as the shared instance before the version table exists; nothing reads
     * the table during construction, so the order has no effect here.
     */
    protected InteractionManager(Context context) {
        this.context = context;
        instance = this;
        interactorVersions = new HashMap<>();
    }

    /**
     * Drops the cached version for the user so that the next getInteractor falls back to the
     * user's own apiVersion field or, if that is 0, to a fresh probe. The key must be built
     * exactly as in storeApiVersion and loadApiVersion or the entry is not found.
     */
    protected void removeApiVersion(PCUser externalUser) {
        String publicId = externalUser.systemId + "_" + externalUser.userId;
        interactorVersions.remove(publicId);
    }

    /**
     * Resolves the interactor for a user: a known version from 1 to 6 gives an interactor at once,
     * and anything else starts a probe. Requests do not share an interactor, so each call builds a
     * new one.
     */
    void getInteractor(PCUser user, final InteractorCallback callback) {
        if (user == null) {
            // A null user cannot be keyed or probed, so the failure is posted to the callback
            // thread instead of being reported inline.
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        PcLogger.info("PCInteractionManager", "Detecting interactor for " + user.userId);
        String externalUrl = user.pcExternalUrl;
        PcLogger.info("PCInteractionManager", "API version from user props: " + user.apiVersion);
        int apiVersion = user.apiVersion;
        // An apiVersion of 0 on the user means it is not yet known; the table is consulted, and
        // only a nonzero hit is copied back to the user so that 0 keeps meaning unknown.
        if (apiVersion == 0) {
            apiVersion = loadApiVersion(user);
            PcLogger.info("PCInteractionManager", "API version from versions table: " + apiVersion);
            if (apiVersion != 0) user.apiVersion = apiVersion;
        }

        PCNetworkInteractor interactor = null;

        // Only versions 1 to 6 match; 0 or any other value, for example 7, leaves interactor null
        // and sends the request into detection.
        switch (apiVersion) {
            case 1:
                interactor = new PCNetworkInteractorV1(externalUrl, context);
                break;
            case 2:
                interactor = new PCNetworkInteractorV2(externalUrl, context);
                break;
            case 3:
                interactor = new NetworkInteractorV3(externalUrl, context);
                break;
            case 4:
                interactor = new NetworkInteractorV4(externalUrl, context);
                break;
            case 5:
                interactor = new NetworkInteractorV5(externalUrl, context);
                break;
            case 6:
                interactor = new NetworkInteractorV6(externalUrl, context);
                break;
        }

        if (interactor == null) {
            PcLogger.warn("PCInteractionManager", "No interactor defined yet, trying to detect");
            // The probe begins with the V5 interactor rather than V6, so a version 6 answer
            // depends on what that interactor's detectAPIVersion reports.
            NetworkInteractorV5 detectInteractor = new NetworkInteractorV5(user.pcExternalUrl, context);
            detectInteractorVersion(user, callback, detectInteractor);
        } else {
            PcLogger.info("PCInteractionManager", "Network interactor is already defined: " + interactor.getApiVersion());
            // On this path onInteractor runs synchronously on the caller's thread, unlike the
            // error path above, which is posted.
            callback.onInteractor(interactor);
        }
    }

    /**
     * Sends a credentials hash through the user's interactor. Only the URL is checked here before
     * delegating, and lookup errors are reposted to the callback thread.
     */
    protected void setCredentials(PCUser externalUser, String credentialsHash, final PCCredentialsCallback callback) {
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl != null && !externalUrl.isEmpty()) {
            getInteractor(externalUser, new InteractorCallback() {
                @Override
                public void onInteractor(PCNetworkInteractor interactor) {
                    interactor.setCredentials(externalUser, credentialsHash, callback);
                }

                @Override
                public void error(PCNetError error) {
                    PCSDK.postToCallbackThread(() -> callback.error(error));
                }
            });
        } else {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
        }
    }

    /**
     * Fetches the user's transaction list after the usual null-user and empty-URL checks; the
     * interactor reports the list straight to the caller's callback.
     */
    protected void getTransactionList(PCUser externalUser, final PCListTransactionsCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (externalUser.getPCExternalUrl() == null || externalUser.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getTransactionList(externalUser, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Sends an activation code for the user through the resolved interactor. Like setCredentials,
     * it checks only the URL before the interactor lookup.
     */
    protected void activate(PCUser externalUser, String code, final PCCredentialsCallback callback) {
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl != null && !externalUrl.isEmpty()) {
            getInteractor(externalUser, new InteractorCallback() {
                @Override
                public void onInteractor(PCNetworkInteractor interactor) {
                    interactor.activate(externalUser, code, callback);
                }

                @Override
                public void error(PCNetError error) {
                    PCSDK.postToCallbackThread(() -> callback.error(error));
                }
            });
        } else {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
        }
    }

    /**
     * Probes one API version and, on certain failures, calls itself with the interactor for the
     * next lower version. For example, if the probing interactor reports 5 and the probe fails
     * with a null error, a V4 interactor is probed, then V3, and so on down to V1, after which
     * CANNOT_DEFINE_API_VERSION is reported.
     */
    private void detectInteractorVersion(PCUser user, final InteractorCallback callback, PCNetworkInteractor initialInteractor) {
        // The version is read before the asynchronous probe so that the error handler knows which
        // lower version to try next.
        int apiVersion = initialInteractor.getApiVersion();
        PcLogger.info("PCInteractionManager", "Checking for supporting API version " + apiVersion);
        initialInteractor.detectAPIVersion(new DetectVersionCallback() {
            @Override
            public void onVersion(int version) {
                saveInteractor(user, callback, version);
            }

            @Override
            public void error(PCNetError error) {
                // An error of type 1 stops the descent and is passed to the caller unchanged. A
                // null error or any other type is taken to mean this version is unsupported, so a
                // lower one is tried.
                if (error == null || error.getType() != 1) {
                    // fall back to the previous API version
                    switch (apiVersion) {
                        case 1:
                            // Version 1 is the floor; once it fails there is nothing lower to try.
                            callback.error(new PCNetError(PCNetError.PCIS_ERROR_CANNOT_DEFINE_API_VERSION));
                            break;
                        case 2:
                            detectInteractorVersion(user, callback, new PCNetworkInteractorV1(user.getPCExternalUrl(), context));
                            break;
                        case 3:
                            detectInteractorVersion(user, callback, new PCNetworkInteractorV2(user.getPCExternalUrl(), context));
                            break;
                        case 4:
                            detectInteractorVersion(user, callback, new NetworkInteractorV3(user.getPCExternalUrl(), context));
                            break;
                        case 5:
                            detectInteractorVersion(user, callback, new NetworkInteractorV4(user.getPCExternalUrl(), context));
                            break;
                        case 6:
                            detectInteractorVersion(user, callback, new NetworkInteractorV5(user.getPCExternalUrl(), context));
                            break;
                    }
                } else {
                    // Reported directly rather than posted; callers of getInteractor repost errors
                    // to the callback thread in their own error handlers.
                    callback.error(error);
                }
            }
        });
    }

    /**
     * Records the detected version and hands back the matching interactor. A detected 0 is written
     * to the user as 1 but stored in the table as 0, and 0 reads back as unknown. Such a user
     * object therefore keeps using V1, while a fresh user object with the same ids probes again.
     */
    private void saveInteractor(PCUser user, final InteractorCallback callback, int version) {
        PcLogger.info("PCInteractionManager", "saveInteractor::interactor version = " + version);
        // A version outside 1 to 6, for example 9, is kept on the user as 9 and still yields a V1
        // interactor below. The next getInteractor call for this user then finds no match for 9
        // and probes again.
        user.apiVersion = version == 0 ? 1 : version;
        // The raw detected value is stored, not the adjusted one written to the user on the line
        // above.
        storeApiVersion(user, version);
        switch (version) {
            case 1:
                callback.onInteractor(new PCNetworkInteractorV1(user.pcExternalUrl, context));
                break;
            case 2:
                callback.onInteractor(new PCNetworkInteractorV2(user.pcExternalUrl, context));
                break;
            case 3:
                callback.onInteractor(new NetworkInteractorV3(user.pcExternalUrl, context));
                break;
            case 4:
                callback.onInteractor(new NetworkInteractorV4(user.pcExternalUrl, context));
                break;
            case 5:
                callback.onInteractor(new NetworkInteractorV5(user.pcExternalUrl, context));
                break;
            case 6:
                callback.onInteractor(new NetworkInteractorV6(user.pcExternalUrl, context));
                break;
            // Any version not listed, including 0, falls back to the V1 interactor.
            default:
                callback.onInteractor(new PCNetworkInteractorV1(user.pcExternalUrl, context));
                break;
        }
    }

    /**
     * Stores the version under systemId + "_" + userId; for example systemId "bank" and userId
     * "42" give the key "bank_42". String concatenation turns a null id into the text "null", so
     * such users still get a key.
     */
    protected void storeApiVersion(PCUser externalUser, int version) {
        String publicId = externalUser.systemId + "_" + externalUser.userId;
        interactorVersions.put(publicId, version);
    }
    /**
     * Returns the cached version, or 0 when there is no entry. Because 0 also means unknown, a
     * stored 0 cannot be told apart from a missing entry.
     */
    protected int loadApiVersion(PCUser externalUser) {
        String publicId = externalUser.systemId + "_" + externalUser.userId;
        Integer result = interactorVersions.get(publicId);
        return result == null ? 0 : result;
    }

    /**
     * Registers the user with the regular keys processor and adapts the register callback to the
     * plain network callback used by callers. Success and failure are both delivered on the
     * callback thread.
     */
    protected void registerUser(PCUser user, String externalToken, PCPushServiceType externalRegType, PCNetCallback callback) {
        registerUserWithKeys(user, externalToken, externalRegType, PCRegularKeysProcessor.getInstance(), new PCRegisterCallback() {
            @Override
            public void success() {
                PCSDK.postToCallbackThread(callback::success);
            }
            @Override
            public void error(PCAbstractError error) {
                // A PCNetworkCallback can only carry a PCNetError, so any other error kind is
                // replaced by a general network error and its details are lost.
                if (error instanceof PCNetError)
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) error));
                else
                    PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            }
        });
    }

    /**
     * Entry point for registration with a caller-chosen keys processor. It checks the user and the
     * URL, makes sure a key alias exists, then continues in registerUserAfterCheckTEE.
     */
    protected void registerUserWithKeys(PCUser user, final String externalToken, final PCPushServiceType externalRegType, final PCKeysProcessor keysProcessor, final PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }

        // A key alias is created only when missing, so registering the same user again reuses the
        // alias it already has.
        if (user.keyAlias == null) {
            user.keyAlias = UUID.randomUUID().toString();
        }

        registerUserAfterCheckTEE(keysProcessor, externalRegType, externalToken, user, callback);
    }

    /**
     * Resolves the interactor, optionally reports device-risk events, then registers the user. The
     * events are fire-and-forget: registration is started right after they are queued and does not
     * wait for them or depend on whether they succeed.
     */
    private void registerUserAfterCheckTEE(final PCKeysProcessor keysProcessor, final PCPushServiceType externalRegType, final String externalToken, final PCUser user, final PCRegisterCallback callback) {
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                int apiVersion = interactor.getApiVersion();
                // Risk events are only attempted against API version 3 or higher and only for
                // users that opt in to event collection.
                if (apiVersion >= 3 && user.isCollectEvents()) {
                    if (PCSDK.getInstance().checkRoot()) {
                        PcLogger.warn("PCInteractionManager", "Root access detected, sending event for user " + user.userId);
                        // Both callbacks only log. A failure here, including
                        // OPERATION_NOT_SUPPORTED from sendEvent when the user's flag bit is not
                        // set, does not affect registration.
                        sendEvent(user, new PCEvent(PCEvent.Type.RootDetected), new PCNetCallback() {
                            @Override
                            public void success() {
                                PcLogger.info("PCInteractionManager", "Event about the root access for user " + user.userId + " was registered");
                            }

                            @Override
                            public void error(PCNetError error) {
                                String errorMessage = "unknown reason";
                                if (error != null) errorMessage = error.getMessage();
                                PcLogger.warn("PCInteractionManager", "Could not send event about the root access for user " + user.userId + ": " + errorMessage);
                            }
                        });
                    }
                    // The map of detected high-risk apps travels inside the event, and an empty
                    // map sends nothing.
                    HashMap<String, String> spyApps = PCSDK.getInstance().getSpyAppsList();
                    if (!spyApps.isEmpty()) {
                        PcLogger.warn("PCInteractionManager", "High risk apps detected, sending event for user " + user.userId);
                        sendEvent(user, new PCEvent(PCEvent.Type.HighRiskAppsDetected, spyApps), new PCNetCallback() {
                            @Override
                            public void success() {
                                PcLogger.info("PCInteractionManager", "Event about high risk apps for user " + user.userId + " was registered");
                            }

                            @Override
                            public void error(PCNetError error) {
                                String errorMessage = "unknown reason";
                                if (error != null) errorMessage = error.getMessage();
                                PcLogger.warn("PCInteractionManager", "Could not send event about high risk apps for user " + user.userId + ": " + errorMessage);
                            }
                        });
                    }
                }
                // Runs for every resolved interactor, whether or not any event was sent; the
                // interactor reports the result through the caller's register callback.
                interactor.registerUser(user, externalToken, externalRegType, keysProcessor, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Uploads the user's auto-sign public key through the resolved interactor after the null-user
     * and URL checks.
     */
    protected void registerAutoSignPublicKey(PCUser user, PCNetCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.registerAutoSignPublicKey(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Both the user and the extended-auth template are required; either one being null gives a
     * general error before any network work.
     */
    protected void registerExtAuthTemplate(PCUser user, PCExtendedAuth extAuth, PCNetCallback callback) {
        if (user == null || extAuth == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.registerExtAuthTemplate(user, extAuth, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * First step of renewal: asks the interactor for a new challenge, whose ChallengeInfo goes to
     * the caller's callback.
     */
    protected void renewChallenge(PCUser user, RenewChallengeCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.renewChallenge(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Second step of renewal: answers the challenge identified by challengeId with the certificate
     * and its password. A successful reply hands the caller a PCUser through
     * RenewResponseCallback.success.
     */
    protected void renewResponse(PCUser user, String challengeId, String certificate, String certificatePassword, RenewResponseCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.renewResponse(user, challengeId, certificate, certificatePassword, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Re-registers the user with a new external token, passing the previous token along so the
     * interactor can match the old registration.
     */
    protected void renewRegister(PCUser user, String externalTokenNew, String externalPrevToken, PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.renewRegister(user, externalTokenNew, externalPrevToken, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });

    }

    /**
     * Sends a confirmation or rejection of the operation with a certificate through the plain
     * confirmTransaction overload of the interactor.
     */
    protected void confirmTransaction(PCUser user, String operationId, PCConfirmation resultType, String certificate, PCNetCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.confirmTransaction(user, operationId, resultType, certificate, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });

    }

    /**
     * Confirms a single transaction of an operation automatically; unlike confirmTransaction it
     * names both the operation and the transaction ids.
     */
    protected void autoconfirm(PCUser user, String operationId, String transactionId, String certificate, PCNetCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.autoconfirm(user, operationId, transactionId, certificate, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Same checks as confirmTransaction, but calls the interactor overload that takes extended
     * authentication and its confirmation code instead of a certificate.
     */
    protected void confirmTransactionWithExtAuth(PCUser user, String operationId, PCConfirmation resultType, PCExtendedAuth extAuth, String extAuthConfirmCode, PCNetCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.confirmTransaction(user, operationId, resultType, extAuth, extAuthConfirmCode, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Declines the operation with the given reason after the usual checks; the interactor reports
     * success or failure to the caller.
     */
    protected void declineTransaction(PCUser user, String operationId, PCDeclination declineReason, PCNetCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.declineTransaction(user, operationId, declineReason, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Lists the transactions queued for automatic signing, using the same list callback type as
     * getTransactionList.
     */
    protected void getAutoSignTransactionList(PCUser user, PCListTransactionsCallback callback) {
        if (user == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getAutoSignTransactionList(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Loads a single transaction by operation id after the null-user and URL checks.
     */
    protected void getTransactionData(PCUser externalUser, String operationId, PCGetTransactionCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (externalUser.getPCExternalUrl() == null || externalUser.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getTransactionData(externalUser, operationId, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Gives the transaction's binary content to the caller. The error callback takes a local error
     * first and a network error second, and only one of them is non-null.
     */
    protected void getTransactionBinaryData(PCUser externalUser, PCTransaction transaction, final PCGetTransactionBinaryDataCallback resultCallback) {
        if (externalUser == null) {
            // A missing user is reported as a local PCError with no network error, unlike the
            // other methods, which report a general network error.
            PCSDK.postToCallbackThread(() -> resultCallback.error(new PCError(PCError.PC_ERROR_PCUSER_NOT_FOUND), null));
            return;
        }
        if (externalUser.getPCExternalUrl() == null || externalUser.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> resultCallback.error(null, new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                // Below API version 3 no download is attempted: the content must already be in
                // storedBinaryFile, and the transaction is passed back unchanged when it is
                // present.
                if (interactor.getApiVersion() < 3) {
                    // A null or zero-length stored file means the data never arrived, so it is
                    // reported as unavailable.
                    if (transaction.storedBinaryFile == null ||
                            transaction.storedBinaryFile.length() == 0) {
                        PCSDK.postToCallbackThread(() -> resultCallback.error(new PCError(PCError.PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE), null));
                    }
                    else {
                        PCSDK.postToCallbackThread(() -> resultCallback.success(transaction));
                    }
                }
                else {
                    // From version 3 the transaction must state that it has binary data; otherwise
                    // the request is refused locally without a network call.
                    if (!transaction.hasBinaryData()) {
                        PCSDK.postToCallbackThread(() -> resultCallback.error(new PCError(PCError.PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE), null));
                    }
                    else {
                        // Only this branch contacts the server, and the interactor reports the
                        // downloaded data to the caller's callback.
                        interactor.getTransactionBinaryData(externalUser, transaction, resultCallback);
                    }
                }
            }

            @Override
            public void error(PCNetError error) {
                // Lookup failures occupy the second, network-error slot, with the local error left
                // null.
                PCSDK.postToCallbackThread(() -> resultCallback.error(null, error));
            }
        });
    }

    /**
     * Sends a single event for the user. Besides the usual checks, the user's flags must have bit
     * 1 set, as tested by StatusFlags.isBit1.
     */
    protected void sendEvent(PCUser user, final PCEvent event, final PCNetCallback callback) {
        if (user == null || event == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        // Without that flag the event is refused locally with OPERATION_NOT_SUPPORTED;
        // registration relies on this error only being logged.
        if (!StatusFlags.isBit1(user.flags)) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
            return;
        }
        getInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.sendEvent(user, event, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Fetches the auto-signer's scoring settings for the user, reported through the callback type
     * declared on PCAutoSigner.
     */
    protected void getScoringSettings(final PCUser externalUser, final PCAutoSigner.ScoringSettingsCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        if (externalUser.getPCExternalUrl() == null || externalUser.getPCExternalUrl().isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getScoringSettings(externalUser, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Restores an account known only by its ids and server URL. It builds a new PCUser carrying
     * just those three fields, so the interactor is chosen from the table entry for those ids, or
     * from a probe.
     */
    protected void restoreUser(final String systemId, final String userId, final String pcExternalUrl, final PCExtendedAuth externalAuth, final PCRestoreCallback callback) {
        final PCUser externalUser = new PCUser();
        externalUser.pcExternalUrl = pcExternalUrl;
        externalUser.systemId = systemId;
        externalUser.userId = userId;
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.restoreUser(externalUser, externalAuth, callback);
            }

            @Override
            public void error(PCNetError error) {
                // The restore callback takes two arguments; lookup failures fill the second one
                // and leave the first null.
                PCSDK.postToCallbackThread(() -> callback.error(null, error));
            }
        });
    }

    /**
     * Lists the operations for the user after the null-user and URL checks, read from the
     * pcExternalUrl field.
     */
    protected void getOperationsList(final PCUser externalUser, final PCListOperationsCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getOperationsList(externalUser, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });

    }

    /**
     * Loads one operation by id through the resolved interactor.
     */
    protected void getOperationData(final PCUser externalUser, final String operationId, final PCGetOperationCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getOperationData(externalUser, operationId, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Submits the approved and declined results of an operation together, with optional extended
     * authentication. Only the URL is checked before the interactor lookup.
     */
    protected void processOperation(final PCUser externalUser, final PCOperation operation, final List<PCConfirmationResult> approveList, final List<PCDeclinationResult> declineList, final PCExtendedAuth requireAuth, final PCProcessOperationCallback callback) {
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.processOperation(externalUser, operation, approveList, declineList, requireAuth, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Fetches certificate details for the user after the null-user and URL checks.
     */
    protected void getCertificateInfo(final PCUser externalUser, final PCGetCertificateInfoCallback callback) {
        if (externalUser == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
            return;
        }
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getCertificateInfo(externalUser, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Asks the server for the salt used to hash credentials. It checks only the URL before the
     * interactor lookup.
     */
    protected void getCredentialsSalt(PCUser user, PCCredentialsCallback callback) {
        final PCUser externalUser = user;
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getCredentialsSalt(externalUser, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Submits a credentials hash for checking, for example one computed with the salt returned by
     * getCredentialsSalt, and reports the result through the same credentials callback type.
     */
    protected void checkCredentials(PCUser user, String hash, PCCredentialsCallback callback) {
        final PCUser externalUser = user;
        String externalUrl = externalUser.pcExternalUrl;
        if (externalUrl == null || externalUrl.isEmpty()) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND)));
            return;
        }
        getInteractor(externalUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.checkCredentials(externalUser, hash, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.postToCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Returns the last manager constructed, or null if none has been constructed yet.
     */
    protected static InteractionManager getInstance() {
        return instance;
    }

    /**
     * Exposes the same context that is given to every interactor this manager creates.
     */
    protected Context getContext() {
        return context;
    }
}
