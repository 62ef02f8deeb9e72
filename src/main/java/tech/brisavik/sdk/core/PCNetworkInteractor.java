/*
 * Declares the set of server requests the SDK can make, from user registration and credentials to
 * transaction, operation and login handling, each reporting through an asynchronous callback.
 * detectAPIVersion is the only method without a default, so an implementation must provide it and
 * overrides only the requests its API version supports. Every other request method's default posts
 * PC_ERROR_OPERATION_NOT_SUPPORTED to the callback thread without any network call, so unsupported
 * calls fail through the normal callback path instead of throwing. The version getters default to
 * 0, and getJsonUrl builds its path from getJsonRequestVersion.
 */
package tech.brisavik.sdk.core;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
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
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

/**
 * Сетевое взаимодействие с сервером. Реализации по умолчанию сразу возвращают ошибку с кодом 7.
 */
interface PCNetworkInteractor {
    /**
     * The default of 0 applies to implementations that do not report a version.
     */
    default int getApiVersion() {
        return 0;
    }

    /**
     * No default, so each implementation must say how it determines the server API version.
     */
    void detectAPIVersion(InteractionManager.DetectVersionCallback callback);

    /**
     * Like the other defaults, the error is posted rather than thrown, so callers handle
     * unsupported requests the same way as network errors.
     */
    default void autoconfirm(PCUser user, String transactionId, String url, String deviceUuid, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * The HTTP methods an implementation can use for its requests.
     */
    enum TYPE_REQUEST {
        GET,
        POST,
        PATCH
    }

    /**
     * Depends on getJsonRequestVersion, so overriding only that method changes the path; for
     * example, a version of 2 gives "jsonrequest_v2" and the default gives "jsonrequest_v0".
     */
    default String getJsonUrl() {
        return String.format("jsonrequest_v%d", getJsonRequestVersion());
    }

    /**
     * Overridden by implementations whose JSON request endpoint is versioned.
     */
    default int getJsonRequestVersion() {
        return 0;
    }

    /**
     * The activation code is sent to the server; the result comes back through the credentials
     * callback.
     */
    default void activate(PCUser user, String code, final PCCredentialsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * renewChallenge, renewResponse and renewRegister form the renewal steps; each defaults to the
     * unsupported error.
     */
    default void renewChallenge(PCUser user, InteractionManager.RenewChallengeCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void renewResponse(PCUser user, String id, String challenge, String response, InteractionManager.RenewResponseCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void renewRegister(PCUser user, String id, String devUuid, PCRegisterCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getUserRestoreMethods(PCUser user, final PCRestoreMethodsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * Its callback takes two errors, so the default passes null for the first and the net error
     * second.
     */
    default void restoreUser(PCUser user, PCExtendedAuth ea, final PCRestoreCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(null, new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void registerExtAuthTemplate(PCUser user, PCExtendedAuth ea, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getCertificateInfo(final PCUser mUser, final PCGetCertificateInfoCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void registerAutoSignPublicKey(final PCUser mUser, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * The credentials group shares PCCredentialsCallback: salt, fetch by hash, set, and check by
     * route.
     */
    default void getCredentialsSalt(PCUser user, final PCCredentialsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getCredentials(PCUser user, String hash, final PCCredentialsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void setCredentials(PCUser user, String credentials, final PCCredentialsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void checkCredentials(PCUser user, String route, final PCCredentialsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getScoringSettings(PCUser user, final PCAutoSigner.ScoringSettingsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getTransactionList(PCUser user, final PCListTransactionsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * PCLogin reaches this through PCTransactionsManager.getTransaction after it obtains a
     * transaction ID.
     */
    default void getTransactionData(PCUser user, String transactionId, final PCGetTransactionCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * Two overloads; the second also carries extended authentication data, and both default to the
     * unsupported error.
     */
    default void confirmTransaction(PCUser user, String id, PCConfirmation confirmation, final String signature, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void confirmTransaction(PCUser user, String id, PCConfirmation transaction, PCExtendedAuth ea, final String signature, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void declineTransaction(PCUser user, String id, PCDeclination declination, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * Uses the two-error callback shape, passing null first and the net error second; PCLogin
     * forwards both to its caller unchanged.
     */
    default void getTransactionBinaryData(final PCUser user, final PCTransaction pcTransaction, final PCGetTransactionBinaryDataCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(null, new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getOperationsList(PCUser user, final PCListOperationsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void getOperationData(PCUser user, String operationId, final PCGetOperationCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * Carries the per-transaction confirmation and declination results of one operation together
     * with optional extended authentication.
     */
    default void processOperation(PCUser user, PCOperation operationModel, final List<PCConfirmationResult> confirmations, final List<PCDeclinationResult> declinations, final PCExtendedAuth pcExtendedAuth, final PCProcessOperationCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * The push service type and keys processor are supplied for registration; the default ignores
     * them and posts the error.
     */
    default void registerUser(PCUser mUser, String devUuid, PCPushServiceType type, PCKeysProcessor keysProcessor, final PCRegisterCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    default void sendEvent(PCUser mUser, final PCEvent event, final PCNetCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * PCLogin passes itself and its LoginTransactionIdCallback here; with this default,
     * requestLoginTransaction ends with a null PCError and this net error.
     */
    default void requestLoginTransactionId(PCLogin pcLogin, PCLogin.LoginTransactionIdCallback requestLoginTransactionCallback) {
        PCSDK.postToCallbackThread(() -> requestLoginTransactionCallback.error(null, new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }

    /**
     * Separate from getTransactionList and also defaults to the unsupported error.
     */
    default void getAutoSignTransactionList(PCUser user, final PCListTransactionsCallback callback) {
        PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
    }
}
