/*
 * Implements the SDK's HTTP transport on top of HttpURLConnection. It builds request URLs and JSON
 * bodies, signs bodies for authenticated users, sends the requests and turns each HTTP result into
 * a ResponseItem. request() is the entry point: it checks the context and connectivity, then hands
 * PCTasksManager a thread that calls executeRequest, follows at most one redirect and posts the
 * final item to the callback thread. executeRequest handles GET itself and sends every other
 * method through buildResponseItem, which adds version-dependent params, builds the body with
 * buildJsonBody and bundleToJson, sends it with sendPostRequest and parses the answer according to
 * the request type. The static testMode flag skips network I/O and stores the body or query that
 * would have been sent in lastTestParams. The value of getApiVersion() decides the URL shape, the
 * auth header, the body envelope and the extra params.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Network interactor bound to one server base URL and one Android context. The binary-data
 * progress callback is an instance field that callers set before a download.
 */
@SuppressWarnings("deprecation")
class HttpNetworkInteractor implements PCNetworkInteractor {

    private static final String TAG = "PCNetwork";
    /**
     * Shared by every instance. When it is true, request() runs executeRequest synchronously on
     * the calling thread and discards the result, and no connection is opened: the POST path
     * returns null from buildResponseItem and the GET path gets null from sendGetRequest.
     */
    static boolean testMode = false;
    /**
     * Holds the last JSON body (non-GET path) or encoded query string (GET path) captured in test
     * mode. Each test-mode call overwrites it.
     */
    static String lastTestParams;
    /**
     * Optional listener. When it is non-null, saveTransactionBinaryData calls it on the worker
     * thread, first with zero bytes and then after every chunk, always passing the connection's
     * Content-Length, which is -1 when the server sends none.
     */
    PCGetTransactionBinaryDataCallback transactionBinaryCallback;


    /**
     * Receiver for request(). After a worker task is registered, request() posts onTaskCreated and
     * later posts onResponse with the final item, resolved after any redirect. When the network is
     * unavailable, only onResponse is posted, and no task is created.
     */
    interface ResponseCallback {
        void onResponse(ResponseItem response);

        void onTaskCreated(PCTask task);
    }


    private final String serverUrl;
    private final Context context;


    /**
     * A null context makes request() return immediately, so no callback of any kind is ever
     * delivered for that instance.
     */
    HttpNetworkInteractor(String serverUrl, Context context) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    @Override
    public void detectAPIVersion(final InteractionManager.DetectVersionCallback callback) {
        request(new Request(Request.RequestEnum.METHOD_HEALTH_CHECK), TYPE_REQUEST.GET,
                new Bundle(), DeviceInfo.getInstance(), null,
                new ResponseCallback() {
                    @Override
                    public void onResponse(final ResponseItem response) {
                        // TaskCancelled is checked first. On success, executeRequest stores the
                        // server's pc_api_version in the code. A code of 0 comes from the 405
                        // success case, which carries no version, and then onVersion reports the
                        // current getApiVersion() instead. Example: a 200 with
                        // {"pc_api_version":5} gives onVersion(5).
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        } else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            // A PCNetError whose type is 1 becomes a no-connection error. Any
                            // other failure becomes a no-connection error only when the code is
                            // 504, which executeRequest sets after a response-code timeout. All
                            // other failures reach callback.error with null.
                            if (response.getData() instanceof PCNetError
                                    && ((PCNetError) response.getData()).getType() == 1) {
                                PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_NO_CONNECTION)));
                            } else
                                PCSDK.postToCallbackThread(() -> callback.error(
                                        response.getCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ?
                                        new PCNetError(PCNetError.PCIS_ERROR_NO_CONNECTION) : null));
                        } else
                            PCSDK.postToCallbackThread(() -> callback.onVersion(
                                    response.getCode() == 0 ?
                                            getApiVersion() :
                                            response.getCode()));
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
                    }
                }
        );
    }


    /**
     * Runs a non-GET request and classifies the outcome. isRedirect means url is already a full
     * Location value and must not be rebuilt. The method returns null in test mode. When sending
     * throws anything other than a timeout or an interruption, result stays null and the final
     * failure branch reports the error with code 404.
     */
    private ResponseItem buildResponseItem(String url, Request request, TYPE_REQUEST type_request, Bundle params, DeviceInfo info, PCUser user, boolean isRedirect) {
        ResponseItem responseItem = new ResponseItem();
        KeyPayload result = null;
        SdkUtils.logBundle(params);
        PcLogger.info(TAG, "request = " + request + ", values = " + Arrays.toString(request.getArgs()));
        try {
            // Only signed requests get a rewritten URL. Versions up to 2 append the JSON endpoint
            // path. Version 3 and later build a per-user URL, and key update v4 and key activation
            // v6 add a "/remote" suffix to the endpoint.
            if (request.getRequestType().isRequiresSignature()) {
                if (getApiVersion() <= 2) {
                    if (!isRedirect) {
                        url = SdkUtils.buildUrlWithPath(url, getJsonUrl());
                    }
                } else {
                    if (!isRedirect) {
                        url = SdkUtils.buildUserRequestUrl(url, getJsonUrl() + (request.getRequestType() == Request.RequestEnum.METHOD_KEY_UPDATE_V4 || request.getRequestType() == Request.RequestEnum.METHOD_KEY_ACTIVATE_V6 ? "/remote" : ""), request, user);
                    }
                }
            }
            // These puts change the caller's Bundle in place. On a redirect the same bundle comes
            // back through here, so the keys are overwritten, not duplicated. key_index is omitted
            // when it is 0, and device_fingerprint is added only for users with fingerprinting
            // enabled.
            if (getApiVersion() >= 4 && request.getRequestType().isRequiresAuth() && user != null) {
                params.putLong("time_interval", user.getTimeStep());
            }
            if (getApiVersion() >= 5 && request.getRequestType().isRequiresAuth() && user != null) {
                if (user.keyIndex != 0) {
                    params.putLong("key_index", user.keyIndex);
                }
                if (user.isWithFingerPrint()) {
                    params.putString("device_fingerprint", PCUsersManager.getFingerPrint());
                }
            }
            // In test mode the body is built exactly as it would be sent, stored for inspection
            // and nothing is transmitted. Callers of this method then receive null.
            if (testMode) {
                lastTestParams = buildJsonBody(request, params, info, user);
                PcLogger.warn(TAG, "Saved JSON params for testing: " + lastTestParams);
                return null;
            }
            // The body string is built before sending because getAuthCode hashes this exact
            // string. Any change to it after signing would make the header disagree with the body.
            String json = buildJsonBody(request, params, info, user);
            // A user is passed for signing only when the API version is at least 2 and the request
            // type requires auth. Otherwise no authorization header is added.
            result = sendPostRequest(url, type_request, json, getApiVersion() >= 2 && request.getRequestType().isRequiresAuth() ? user : null, null);
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
            responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_SERVER_NOT_AVAILABLE));
            return responseItem;
        } catch (InterruptedIOException e) {
           PcLogger.error(TAG, "Task was interrupted, returning a corresponding type of error", e);
            responseItem.setType(ResponseItem.ResponseEnum.TaskCancelled);
            return responseItem;
        } catch (Exception e) {
            // Any other exception is only logged. result stays null, and the final else branch
            // turns this into a RequestFail.
            PcLogger.error(TAG, "Error has occurred while POST request", e);
        }

        PcLogger.info(TAG, "Result response = " + result + ", response code = " + ((result == null) ? 0 : result.getMode()) + ", version = " + getApiVersion());

        // A 404 is handled before the success window. parseErrorResponse receives no body text, so
        // the error comes only from the request type and the status code.
        if (result != null && result.getMode() == HttpURLConnection.HTTP_NOT_FOUND) {
            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
            responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result.getMode(), null));
            return responseItem;
        }

        // The accepted window is 2xx plus 301, 302, 303, 307 and 308. Every other status, such as
        // 304, 400 or 500, and a null result fall through to the failure branch at the end.
        if ((result != null && result.getMode() >= 200 && (result.getMode() < 300 ||
                result.getMode() == HttpURLConnection.HTTP_MOVED_PERM ||
                result.getMode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                result.getMode() == HttpURLConnection.HTTP_SEE_OTHER ||
                result.getMode() == 307 ||
                result.getMode() == 308)
        )) {
                // 307 и 308 перенаправляет без преобразования метода Post->Get
            if (result.getMode() == HttpURLConnection.HTTP_MOVED_PERM ||
                    result.getMode() == HttpURLConnection.HTTP_MOVED_TEMP ||
                    result.getMode() == HttpURLConnection.HTTP_SEE_OTHER ||
                    result.getMode() == 307 ||
                    result.getMode() == 308) {
                PcLogger.info(TAG, "response json redirect");
                // A redirect with a non-empty Location becomes a Redirect item carrying that URL,
                // which request() may follow once. A redirect without a Location is parsed as an
                // error from its body.
                if (result.getName() != null && !result.getName().isEmpty()) {
                    responseItem.setType(ResponseItem.ResponseEnum.Redirect);
                    responseItem.setData(result.getName());
                } else {
                    String resultJson = result.getStringValue();
                    responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                    responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result.getMode(), resultJson));
                }
                return responseItem;
            }

            // resultJson may be null, for example when the payload was kept as bytes or as a file,
            // so the length log treats null as 0.
            String resultJson = result.getStringValue();
            PcLogger.info(TAG, "Response json result (" + (resultJson == null? 0 : resultJson.length()) + " bytes)");
            // The item is marked as a success up front. Individual cases below downgrade it to
            // RequestFail when their payload does not parse, and the surrounding catch does the
            // same for any thrown parse error.
            responseItem.setType(ResponseItem.ResponseEnum.RequestSuccess);
            try {
                switch (request.getRequestType()) {
                    case METHOD_GET_TEMPLATES_V3: {
                        responseItem.setData(SdkUtils.parseNestedJson(resultJson, "answer").getString("auth_template"));
                        break;
                    }
                    case METHOD_GET_TRANSACTION_DATA:
                    case METHOD_GET_TRANSACTION_DATA_V3: {
                        // A null import means the body could not be read as a transaction, so the
                        // error is parsed from the body. A parsed transaction is tagged with the
                        // requesting user's userId and systemId when a user was supplied.
                        PCTransaction transaction = PCTransactionsManager.importTransaction(resultJson);

                        if (transaction == null) {
                            PcLogger.error(TAG, "Parsing of transaction data failed");
                            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                            responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result.getMode(), result.getStringValue()));
                        } else {
                            if (user != null) {
                                transaction.userId = user.userId;
                                transaction.systemId = user.systemId;
                            }
                            responseItem.setData(transaction);
                        }
                        break;
                    }
                    case METHOD_GET_TRANSACTIONS:
                    case METHOD_GET_TRANSACTIONS_V3:
                    case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:    {
                        // The result defaults to an empty array, so an empty body or a missing or
                        // JSON-null transaction_list is a success with no IDs. Example: a list of
                        // two strings yields a two-element array in the same order.
                        String[] transactionIDs = new String[]{};
                        if (resultJson != null && !resultJson.isEmpty()) {
                            JSONObject jsonObject = SdkUtils.parseNestedJson(resultJson, "answer");
                            if (jsonObject.has("transaction_list") && !jsonObject.isNull("transaction_list")) {
                                JSONArray stringsArray = jsonObject.getJSONArray("transaction_list");
                                transactionIDs = new String[stringsArray.length()];
                                for (int i = 0; i < stringsArray.length(); i++) {
                                    transactionIDs[i] = stringsArray.getString(i);
                                    PcLogger.debug(TAG, transactionIDs[i]);
                                }
                            }
                        }
                        responseItem.setData(transactionIDs);
                        break;
                    }
                    case METHOD_GET_BINARY_DATA_V3: {
                        // The payload is a File only when sendPostRequest recognised the
                        // transaction-binary URL and saveTransactionBinaryData stored the
                        // response. A null file is reported as a save failure.
                        File tbd = result.getFileValue();
                        if (tbd == null) {
                            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                            responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_CANNOT_SAVE_RESPONSE));
                            break;
                        }
                        responseItem.setFile(tbd);
                        break;
                    }
                    case METHOD_GET_SCORING_SETTINGS: {
                        JSONObject jsonObject = SdkUtils.parseNestedJson(resultJson, "answer", "scoring_settings");
                        ScoringConfig config = new ScoringConfig();
                        config.loadSettings(jsonObject);
                        responseItem.setData(config);
                        break;
                    }
                    case METHOD_LOQ_GET_TRANSACTION_ID_V3: {
                        // Unlike the other cases, transactionId is read from the top level of the
                        // parsed answer, without an "answer" path.
                        responseItem.setData(SdkUtils.parseNestedJson(resultJson).getString("transactionId"));
                        break;
                    }
                    case METHOD_GET_OPERATIONS_V4: {
                        // Mirrors the transaction-list case: an empty body or a missing or
                        // JSON-null operations_list yields an empty array, not a failure.
                        String[] operationIDs = new String[]{};
                        if (resultJson != null && !resultJson.isEmpty()) {
                            JSONObject jsonObject = SdkUtils.parseNestedJson(resultJson, "answer");
                            if (jsonObject.has("operations_list") && !jsonObject.isNull("operations_list")) {
                                JSONArray stringsArray = jsonObject.getJSONArray("operations_list");
                                operationIDs = new String[stringsArray.length()];
                                for (int i = 0; i < stringsArray.length(); i++) {
                                    operationIDs[i] = stringsArray.getString(i);
                                    PcLogger.debug(TAG, operationIDs[i]);
                                }
                            }
                        }
                        responseItem.setData(operationIDs);
                        break;
                    }
                    case METHOD_GET_OPERATION_DATA_V4: {
                        PCOperation operation = PCOperationsManager.importOperation(resultJson);

                        // An unparsable operation is reported with a fixed unexpected-format error
                        // rather than an error parsed from the body, which is what the transaction
                        // case does.
                        if (operation == null) {
                            PcLogger.error(TAG, "Parsing of operation data failed");
                            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                            responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT));
                        } else {
                            responseItem.setData(operation);
                        }
                        break;
                    }
                    case METHOD_PROCESS_OPERATION_V4: {
                        responseItem.setData(SdkUtils.parseNestedJson(resultJson, "answer").getJSONArray("operation_processed"));
                        break;
                    }
                    case METHOD_PKI_GET_CERTIFICATE_STATUS_V4: {
                        // Returns directly, which has the same effect as break because nothing
                        // after the switch changes the item on the success path.
                        PCCertificateInfo certificate = PCCertificateInfo.parse(resultJson);
                        if (certificate == null) {
                            PcLogger.error(TAG, "Cannot parse cert status from answer");
                            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                            responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result.getMode(), result.getStringValue()));
                        } else {
                            responseItem.setData(certificate);
                        }
                        return responseItem;
                    }
                    case METHOD_KEY_UPDATE_V4: {
                        JSONObject jsonObject = SdkUtils.parseNestedJson(resultJson, "answer","key_updated");
                        // Every backslash character is stripped from key_json before the user is
                        // imported. Example: a value holding \" becomes a plain double quote.
                        responseItem.setData(PCUsersManager.importUser(jsonObject.getString("key_json").replace("\\", "")));
                        break;
                    }
                    case METHOD_KEY_RENEW_CHALLENGE_V4:
                        // The renew-key challenge object is handed to ChallengeInfo, which reads
                        // its own fields from it.
                        JSONObject jsonObject = SdkUtils.parseNestedJson(resultJson,"answer", "renew_key_challenge");
                        ChallengeInfo challengeInfo = new ChallengeInfo();
                        challengeInfo.readFromJson(jsonObject);
                        responseItem.setData(challengeInfo);
                        break;
                    case METHOD_KEY_RENEW_RESPONSE_V4: {
                        JSONObject jobject = SdkUtils.parseNestedJson(resultJson,"answer", "key_updated");
                        PCUser user2 = PCUsersManager.importUser(jobject.getString("key_json").replace("\\", ""));
                        responseItem.setData(user2);
                        break;
                    }
                    // The three v6 credential calls share one answer shape and all return the
                    // credential_value string.
                    case METHOD_KEY_ACTIVATE_V6:
                    case METHOD_KEY_CREDENTIALS_SET_V6:
                    case METHOD_KEY_CREDENTIALS_AUTH_V6: {
                        String credentialValue = SdkUtils.parseNestedJson(resultJson,"answer", "credentials")
                                .getString("credential_value");
                        responseItem.setData(credentialValue);
                        break;
                    }
                    case METHOD_KEY_CREDENTIALS_GET_SALT_V6: {
                        JSONObject json = SdkUtils.parseNestedJson(resultJson,"answer", "credentials");
                        String salt = json.getString("salt");
                        responseItem.setData(salt);
                        break;
                    }
                    default: {
                        // Any request type not listed above, including registration, returns the
                        // raw body string. registerUser2 relies on this when it casts the data to
                        // String.
                        responseItem.setData(resultJson);
                        break;
                    }
                }
            } catch (Exception e) {
                // JSON errors and missing fields land here. When there are no byte values, the
                // error is parsed from the string body. When there are byte values, a fixed
                // unexpected-format error is used.
                PcLogger.error(TAG, "Error parsing answer from server", e);
                responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                if (result.getBytesValue() == null) {
                    responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result.getMode(), result.getStringValue()));
                }
                else responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT));
            }
        } else {
            // The null-result case passes 404 as the status, so a transport exception is reported
            // the same way as a missing resource.
            String strData = result != null? result.getStringValue()
                    : null;

            PcLogger.info(TAG, "response result fail = " + strData);
            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
            responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), result == null ? HttpURLConnection.HTTP_NOT_FOUND : result.getMode(), strData));
        }
        return responseItem;
    }

    /**
     * Asynchronous entry point. In test mode the request runs synchronously and no callback fires.
     * Without a network, a NO_CONNECTION failure is posted and no task is created. Otherwise a
     * thread is wrapped into a PCTask tagged with the request type.
     */
    public void request(Request request, TYPE_REQUEST type_request, Bundle params, DeviceInfo info, PCUser user, ResponseCallback responseCallback) {
        // если контекст невалидный то ничего не делаем дальше
        if (context == null) return;
        if (testMode) {
            PcLogger.warn(TAG, "SDK in test mode");
            executeRequest(serverUrl,request,type_request, params,info,user, false);
        } else {
            if (!SdkUtils.isNetworkAvailable(context)) {
                ResponseItem responseItem = new ResponseItem();
                responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_NO_CONNECTION));
                PCSDK.postToCallbackThread(() -> responseCallback.onResponse(responseItem));
            } else {
                // The worker resolves at most one redirect. The second executeRequest reuses the
                // same params with isReRequest set, so the Location URL is used unchanged. Its
                // result is delivered as it is, even if it is another Redirect.
                PCTask task = PCTasksManager.createTask(new Thread(() -> {
                    ResponseItem responseItem = executeRequest(serverUrl, request, type_request, params, info, user, false);
                    PcLogger.info(TAG,"response type = " + responseItem.getType());
                    if (responseItem.getType() == ResponseItem.ResponseEnum.Redirect) {
                        String location = responseItem.getData().toString();
                        // The downgrade check compares the Location with the configured serverUrl.
                        // An https server redirecting to an http URL or to a relative path yields
                        // URL_NOT_FOUND instead of a second request.
                        if (isSchemeDowngrade(serverUrl, location)) {
                            PcLogger.error(TAG, "Redirect from https to a non-https location is not followed");
                            responseItem = new ResponseItem();
                            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                            responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND));
                        } else {
                            responseItem = executeRequest(location, request, type_request, params, info, user, true);
                        }
                    }
                    // Task entries for this thread are removed before the result is posted, using
                    // the id of the thread executing this code.
                    PCTasksManager.removeTasksByThreadId(Thread.currentThread().getId());
                    ResponseItem finalResponseItem = responseItem;
                    PCSDK.postToCallbackThread(() -> responseCallback.onResponse(finalResponseItem));
                }), PCTasksManager.tagForRequest(request.getRequestType()));

                // Posted from the calling thread once createTask has returned the task handle.
                PCSDK.postToCallbackThread(() -> responseCallback.onTaskCreated(task));
            }
        }
    }

    private static boolean isSchemeDowngrade(String from, String to) {
        if (from == null || !from.regionMatches(true, 0, "https:", 0, 6)) {
            return false;
        }
        return to == null || !to.regionMatches(true, 0, "https:", 0, 6);
    }

    /**
     * GET requests are sent and parsed here. Any other method gets a fresh event id and goes
     * through buildResponseItem. isReRequest prevents the URL from being rebuilt when url already
     * holds a redirect Location.
     */
    private ResponseItem executeRequest(String url, Request request, TYPE_REQUEST type_request, Bundle params, DeviceInfo info, PCUser user, boolean isReRequest) {
        ResponseItem responseItem = new ResponseItem();
        if (type_request == TYPE_REQUEST.GET) {
            KeyPayload response = null;
            try {
                if (!request.getRequestType().isRequiresSignature()) {
                    // Unsigned GET requests ignore the url argument and use the request's own
                    // path. Signed ones build a per-user "/remote" URL for the v3 templates call,
                    // a request URL for other v3+ calls, or the JSON endpoint path below version
                    // 3.
                    url = request.buildPath();
                } else {
                    if (!isReRequest) {
                        if (getApiVersion() >= 3 && request.getRequestType() == Request.RequestEnum.METHOD_GET_TEMPLATES_V3)
                            url = SdkUtils.buildUserRequestUrl(url, getJsonUrl() + "/remote", request, user);
                        else if (getApiVersion() >= 3)
                            url = SdkUtils.buildRequestUrl(url, request);
                        else
                            url = SdkUtils.buildUrlWithPath(url, getJsonUrl());
                    }
                }
                response = sendGetRequest(url, params, null);
            } catch (SocketTimeoutException e) {
                PcLogger.error(TAG, "Reached socket timeout", e);
                responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_SERVER_NOT_AVAILABLE));
            } catch (InterruptedIOException e) {
                PcLogger.error(TAG, "Task was interrupted, returning a corresponding type of error", e);
                responseItem.setType(ResponseItem.ResponseEnum.TaskCancelled);
                return responseItem;
            } catch (Exception e) {
                PcLogger.error(TAG, "Error has occurred while GET request", e);
            }


            PcLogger.info(TAG, request.getRequestType().name() + ": response = " + response + "; response code = " + ((response == null) ? 0 : response.getMode()) + ", version = " + getApiVersion());
            // The item starts as a failure. Only 405, or a 200 whose payload parses, turns it into
            // a success. Any other status leaves a failure with no data.
            responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
            if (response != null) {
                // A 405 counts as success with no data and code 0, which detectAPIVersion reads as
                // "keep the current version". A 504, the synthetic timeout code from
                // sendGetRequest, stays a failure but records the code.
                if (response.getMode() == HttpURLConnection.HTTP_BAD_METHOD) responseItem.setType(ResponseItem.ResponseEnum.RequestSuccess);
                else if (response.getMode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)responseItem.setCode(response.getMode());
                else if (response.getMode() == HttpURLConnection.HTTP_OK)
                    switch (request.getRequestType()) {
                        case METHOD_GET_TEMPLATES_V3:
                            try {
                                JSONObject jsonObject = SdkUtils.parseNestedJson(response.getStringValue(), "answer");
                                String authTemplate = jsonObject.getString("auth_template");
                                responseItem.setType(ResponseItem.ResponseEnum.RequestSuccess);
                                responseItem.setData(authTemplate);
                            } catch (Exception e) {
                                // When byte values exist, the item stays a failure with no data,
                                // because the type was already set to RequestFail before the
                                // switch.
                                if (response.getBytesValue() == null) {
                                    responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                                    responseItem.setData(SdkUtils.parseErrorResponse(request.getRequestType(), response.getMode(), response.getStringValue()));
                                }
                            }
                            break;
                        case METHOD_HEALTH_CHECK:
                            try {
                                // The server's pc_api_version is returned through the code field.
                                // A body that does not parse leaves a data-less failure, which
                                // detectAPIVersion reports as error(null).
                                int version = new JSONObject(response.getStringValue()).getInt("pc_api_version");
                                responseItem.setType(ResponseItem.ResponseEnum.RequestSuccess);
                                responseItem.setCode(version);
                            } catch (Exception ignored) {
                            }
                            break;
                        default:
                            responseItem.setData(response.getStringValue());
                            responseItem.setType(ResponseItem.ResponseEnum.RequestSuccess);
                            break;
                    }
            }
        } else {
            if (info != null) {
                // A new event id is generated for each non-GET send, so a redirected re-send
                // carries a different id from the first attempt.
                info.generateEventId();
            }
            if (!request.getRequestType().isRequiresSignature()) {
                url = request.buildPath();
            }
            // For signed requests the caller's url (serverUrl or a redirect Location) is used. A
            // null or empty url fails with URL_NOT_FOUND before anything is sent.
            if (url == null || url.isEmpty()) {
                responseItem.setType(ResponseItem.ResponseEnum.RequestFail);
                responseItem.setData(new PCNetError(PCNetError.PCIS_ERROR_URL_NOT_FOUND));
            } else {
                responseItem = buildResponseItem(url, request, type_request, params, info, user, isReRequest);
            }
        }
        return responseItem;
    }

    /**
     * Create request in json format from params bundle, device info and user info
     *
     * @param request  request
     * @param params   input params
     * @param info     device info
     * @param user     user
     * @return json body if success or "{}" on error
     */
    private String buildJsonBody(Request request, Bundle params, DeviceInfo info, PCUser user) {
        try {
            JSONObject requestJson = new JSONObject();

            // The caller's params become the top-level fields first. The event and envelope fields
            // added below overwrite same-named keys.
            bundleToJson(
                    requestJson,
                    params
            );

            // The event block is added only for signed requests with a user, API version above 1,
            // flag bit 1 set and device info present. Flag bit 2 adds device_info at the top level
            // for version 2 and inside the event for version 3 and later.
            if (request.getRequestType().isRequiresSignature() && user != null) {
                if (getApiVersion() > 1) {
                    if (StatusFlags.isBit1(user.flags)) {
                        JSONObject eventJson = null;
                        if (info != null) {
                            eventJson = info.eventJson(getJsonRequestVersion());
                            if (StatusFlags.isBit2(user.flags)) {
                                (getApiVersion() == 2 ? requestJson : eventJson).put("device_info", info.deviceInfoJson(user.flags));
                            }

                            requestJson.put("event", eventJson);
                        }
                    }
                }
            }
            // Versions up to 2 wrap the fields in an envelope. Example: for version 2 the keys are
            // $schema "pc-request-schema-v2.json", request_version 2, request_type (the request
            // path with slashes removed) and request holding the original object. Version 3 and
            // later send the fields unwrapped.
            if (getApiVersion() <= 2) {
                JSONObject innerJson = requestJson;
                requestJson = new JSONObject();
                requestJson.put("$schema", String.format("pc-request-schema-v%d.json", getApiVersion()));
                requestJson.put("request_version", getApiVersion());
                requestJson.put("request_type", Request.RequestEnum.removeSlashes(request.buildPath()));
                requestJson.put("request", innerJson);
                return SdkUtils.toUtf8(requestJson.toString());
            } else {
                return SdkUtils.toUtf8(requestJson.toString());
            }
        } catch (Exception e) {
            PcLogger.error(TAG, "Error while making json-body for request", e);
            // Returning "{}" means a request still goes out, and gets signed, even when the body
            // could not be assembled.
            return "{}";
        }
    }

    /**
     * Copies a Bundle into the given JSONObject, recursing into nested Bundles. Only String, Long,
     * Integer, Boolean, String[] and ArrayList values are copied, and values of any other type are
     * skipped.
     */
    private void bundleToJson(JSONObject json, Bundle bundle) {
        try {
            for (String key : bundle.keySet()) {
                Object rawValue = bundle.get(key);
                if (rawValue instanceof Bundle) {
                    JSONObject jsonBundle = new JSONObject();
                    bundleToJson(jsonBundle, (Bundle) rawValue);
                    json.put(key, jsonBundle);
                } else if (rawValue instanceof String) {
                    json.put(key, rawValue);
                } else if (rawValue instanceof Long) {
                    json.put(key, ((Long) rawValue).longValue());
                } else if (rawValue instanceof Integer) {
                    json.put(key, ((Integer) rawValue).intValue());
                } else if (rawValue instanceof Boolean) {
                    json.put(key, ((Boolean) rawValue).booleanValue());
                } else if (rawValue instanceof String[]) {
                    JSONArray array = new JSONArray();
                    for (String string : ((String[]) rawValue)) array.put(string);
                    json.put(key, array);
                } else if (rawValue instanceof ArrayList<?>) {
                    JSONArray array = new JSONArray();
                    for (Object o : ((ArrayList<?>) rawValue)) {
                        array.put(new JSONObject((String) o));
                    }
                    json.put(key, array);
                }
            }
        } catch (Exception e) {
            PcLogger.error(TAG, "Error in conventing params from bundle to json", e);
        }
    }

    /**
     * Opens a connection for GET/POST/etc. requests
     *
     * @param url Url for request
     * @param type_request HTTP request type
     * @param headers header parameters for request
     * @return opened connection
     */
    private static HttpURLConnection openConnection(String url, String type_request, Bundle headers) throws IOException {
        // The secure branch is chosen by a case-sensitive "https" prefix and calls
        // SdkUtils.ensureTls12 before the connection is opened.
        boolean urlSecure = url.startsWith("https");
        URL urlObj = new URL(url);
        HttpURLConnection httpCon;
        if (urlSecure) {
            SdkUtils.ensureTls12();
            httpCon = (HttpsURLConnection) urlObj.openConnection();
        } else {
            httpCon = (HttpURLConnection) urlObj.openConnection();
        }
        try {
            httpCon.setRequestMethod(type_request);
        } catch (ProtocolException e) {
            try {
                TYPE_REQUEST.PATCH.name().equals(type_request);
            } catch (Exception e2) {
                PcLogger.error(TAG, "Caught exception trying to set request method", e2);
            }
        }
        // Fixed headers are set first. Caller headers applied in the loop below replace them when
        // the names match, because setRequestProperty overwrites an existing key.
        httpCon.setRequestProperty("User-Agent", "Mozilla/5.0");
        httpCon.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
        if (headers != null) {
            for (String key : headers.keySet()) {
                httpCon.setRequestProperty(key, headers.getString(key));
            }
        }
        // The connection timeout is 10 s and the read timeout is 20 s. Reaching either surfaces as
        // SocketTimeoutException, which the callers map to a 504 code or to SERVER_NOT_AVAILABLE.
        httpCon.setConnectTimeout(10000);
        httpCon.setReadTimeout(20000);
        return httpCon;
    }

    /**
     * Reads the whole body into memory in 4 KB chunks. Success and redirect codes read the input
     * stream, and every other code reads the error stream.
     */
    private byte[] readResponseBytes(HttpURLConnection con, int responseCode) throws IOException {
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        InputStream is;
        byte[] buffer = new byte[4096];
        int count;
        if ( responseCode >= HttpURLConnection.HTTP_OK &&
                (responseCode < HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308) ) {
            is = con.getInputStream();
        } else {
            is = con.getErrorStream();
        }
        while ((count = is.read(buffer)) != -1) {
            byteOs.write(buffer, 0, count);
        }
        return byteOs.toByteArray();
    }

    /**
     * Streams the body into "<transactionId>.tbd" in the app cache directory, overwriting any
     * previous file. The file is created before the status is checked, so a non-200 response
     * creates it, deletes it and returns null.
     */
    private File saveTransactionBinaryData(HttpURLConnection con, int responseCode, String transactionId) throws IOException  {
        File file = null;
        try {
            PcLogger.debug(TAG, " ---- getTransactionBinaryDataResponse");

            file = new File(context.getCacheDir(), transactionId + ".tbd");
            PcLogger.debug(TAG, file.createNewFile() ? "New file created" : "Overriding existing file");
            if (!file.setWritable(true)) {
                throw new Exception("Cannot write to file " + file.getAbsolutePath());
            }

            final int bufferSize = 256*1024;
            byte[] buffer = new byte[bufferSize];

            // Only an exact 200 is saved. Other 2xx codes also take this path and end with null.
            if (responseCode != 200) {
                throw new Exception("Response code is " + responseCode + "("
                        + con.getResponseMessage() + "), transaction data will not be saved");
            }
            InputStream is = con.getInputStream();
            int totalBytesRead = 0;
            int count;

            // Progress is reported once with 0 before reading, then after each 256 KB-buffer read
            // with the running total. The total is an int, so it counts at most about 2 GB.
            if (transactionBinaryCallback != null) {
                transactionBinaryCallback.onProgressChanged(0, con.getContentLength());
            }
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                while ((count = is.read(buffer)) != -1) {
                    totalBytesRead += count;
                    fos.write(buffer, 0, count);

                    if (transactionBinaryCallback != null) {
                        transactionBinaryCallback.onProgressChanged(totalBytesRead, con.getContentLength());
                    }
                }
            } catch (Exception e) {
                PcLogger.error(TAG, "Caught exception after read " + totalBytesRead + " bytes", e);
                throw e;
            }
            PcLogger.debug(TAG, "Successfully saved " + file.length() + " bytes "
                    + "of transaction binary data to " + file.getAbsolutePath());
        } catch (InterruptedIOException e) {
            PcLogger.error(TAG, "Downloading binary data was interrupted", e);
            if (file.exists()) {
                PcLogger.error(TAG, "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot save transaction binary data to file", e);
            if (file != null && file.exists()) {
                PcLogger.error(TAG, "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
            return null;
        }
        return file;
    }


    /**
     * Sends a request with a body using the given HTTP method and returns a KeyPayload. The
     * KeyPayload holds a saved File for transaction binary downloads, raw bytes for any other
     * octet-stream answer, or a UTF-8 string, together with the status code and the Location
     * header.
     */
    private KeyPayload sendPostRequest(String url, TYPE_REQUEST type_request, String json, PCUser reqUser, Bundle headers) throws IOException {
        HttpURLConnection con = openConnection(url, type_request.name(), headers);
        // The signature is added only when a signing user and a body are both present. Its header
        // name is PC-Authorization from API version 3 on, and Authorization below that.
        if (reqUser != null && json != null) {
            String customAuthHeader;
            String authCode = getAuthCode(reqUser, json);
            if (getApiVersion() >= 3) {
                customAuthHeader = "PC-Authorization";
            } else {
                customAuthHeader = "Authorization";
            }
            PcLogger.debug(TAG, "Set Authorization header: " + customAuthHeader);
            PcLogger.debug(TAG, "API Version is " + getApiVersion() + ", Set Authorization header: " + customAuthHeader);
            con.setRequestProperty(customAuthHeader, authCode);
        }

        if (json != null && !json.isEmpty()) {
            String contentTypeJsonBody = "application/json";
            // body starting with '<' is sent as xml
            if (json.charAt(0) == '<') {
                contentTypeJsonBody = "application/xml";
            }
            con.setRequestProperty("Content-Type", contentTypeJsonBody + "; charset=utf-8");
        }
        con.setRequestProperty("Accept-Charset", "UTF-8");

        // Caller headers are applied last, so they can replace Content-Type, Accept-Charset or the
        // authorization header when the names match.
        if (headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.getString(key));
            }
        }

        if (json != null && !json.isEmpty()) {
            // A body is written, so the connection is declared for output (URLConnection's contract).
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(json);
            writer.close();
            wr.flush();
            wr.close();
        }

        // getResponseCode failures become synthetic codes: a timeout gives 504, which makes
        // readResponseString return null, and any other exception gives 401. An interruption is
        // rethrown so that the caller can report a cancelled task.
        int responseCode;
        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            responseCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } catch (InterruptedIOException e) {
            PcLogger.error(TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception", e);
            responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
        }

        PcLogger.info(TAG, "Sending 'POST' with URL : " + url);
        PcLogger.debug(TAG, "Post parameters : " + json);
        PcLogger.info(TAG, "Response Code : " + responseCode);
        PcLogger.info(TAG, "Response location : " + con.getHeaderField("location"));
        String contentType = con.getHeaderField("Content-Type");
        PcLogger.info(TAG, "Response Content-Type : " + contentType );
        PcLogger.info(TAG, "Response Content-length: " + con.getHeaderField("Content-Length") );

        // The Content-Type must equal application/octet-stream exactly, ignoring case, so a value
        // with parameters takes the string path.
        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            String transactionBinaryPath = Request.RequestEnum.METHOD_GET_BINARY_DATA_V3.getPath();
            // A binary download is recognised when the URL starts with the user's external URL and
            // ends with the last segment of the binary-data path. The transaction id is the
            // segment before it: for a URL ending in "/T42/" followed by that segment, the id is
            // "T42".
            if (url.startsWith(reqUser.pcExternalUrl) && // base url
                    url.endsWith(transactionBinaryPath.substring(
                            transactionBinaryPath.lastIndexOf('/') + 1))) {
                PcLogger.debug(TAG, "Trying to save response in file as it seems that "
                        + "transaction binary data was requested");
                String paramsAndId = url.substring(0, url.lastIndexOf('/'));
                final String transactionId = paramsAndId.substring(paramsAndId.lastIndexOf('/') + 1);
                PcLogger.debug(TAG, "Transaction id extracted from URL: " + transactionId);
                return new KeyPayload(saveTransactionBinaryData(con, responseCode, transactionId), responseCode, con.getHeaderField("location"));
            }
            return new KeyPayload(readResponseBytes(con, responseCode), responseCode, con.getHeaderField("location")); // otherwise
        }

        return new KeyPayload(readResponseString(con, responseCode), responseCode, con.getHeaderField("location"));
    }

    /**
     * send GET-request to url with params
     *
     * @param url      url
     * @param params   params
     * @param headers  header parameters for request
     * @return server answer
     */
    private KeyPayload sendGetRequest(String url, Bundle params, Bundle headers) throws IOException {
        // In test mode only the encoded query is recorded, and null is returned, which
        // executeRequest turns into a data-less RequestFail.
        if (testMode) {
            lastTestParams = SdkUtils.encodeQuery(params, false);
            return null;
        }
        // The encoded query is appended directly to the URL string, so url must be ready to take
        // it as it is.
        HttpURLConnection con = openConnection(url + SdkUtils.encodeQuery(params, false), "GET", headers);
        int responseCode;
        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.error(TAG, "Reached socket timeout", e);
            responseCode = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } catch (InterruptedIOException e) {
            PcLogger.error(TAG, "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception", e);
            // Non-timeout exceptions from getResponseCode become a synthetic 400, which falls into
            // executeRequest's failure default.
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        }
        PcLogger.info(TAG, "Sending 'GET' request to URL : " + url);
        PcLogger.debug(TAG, "Get parameters : " + SdkUtils.encodeQuery(params, true));
        PcLogger.info(TAG, "Response Code : " + responseCode);
        PcLogger.info(TAG, "Response location : " + con.getHeaderField("location"));
        return new KeyPayload(readResponseString(con, responseCode), responseCode, con.getHeaderField("location"));
    }

    /**
     * Get request authorization code
     *
     * @param user user
     * @param json request body (json data)
     * @return authorization code computed from the sha-256 of the data
     */
    private String getAuthCode(PCUser user, String json) {
        PcLogger.debug(TAG, "getReqAuthCode::json = " + json);
        PcLogger.debug(TAG, "getReqAuthCode::hex = " + ByteConverter.byteToHex(json.getBytes()));
        // The SHA-256 digest covers the body bytes exactly as built by buildJsonBody. The digest
        // and the user go to PCUsersManager.computeDataCode, which returns the header value.
        byte[] hashData = CryptoHelper.generateSHA256(json.getBytes());

        PcLogger.debug(TAG, "getReqAuthCode::sha = " + ByteConverter.byteToHex(hashData));

        final String dataCode = PCUsersManager.computeDataCode(user, hashData);

        PcLogger.info(TAG, "getReqAuthCode:: computed");
        return dataCode;
    }


    /**
     * Registers the user with a PATCH request and updates local state from the outcome. dropUser
     * clears the user's ECDSA key pair on failure, and on cancellation it does so only when
     * keepPush is false. Every callback is posted to the callback thread.
     */
    protected void registerUser2(final PCUser user, Bundle params, boolean setFingerPrint, boolean triggerPush, boolean dropUser, boolean keepPush, final PCRegisterCallback callback) {
        request(new Request(Request.RequestEnum.METHOD_REGISTER), TYPE_REQUEST.PATCH, params, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onResponse(ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    if (dropUser && !keepPush) {
                        user.clearKeyPair(PCUser.KeyPairType.ECDSA);
                    }
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                } else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (dropUser) {
                        user.clearKeyPair(PCUser.KeyPairType.ECDSA);
                    }
                    // The failure data is cast to PCNetError, which holds for every RequestFail
                    // built by this class's parsers and error paths.
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                } else {
                    if (setFingerPrint) {
                        user.flags = StatusFlags.setBit0(user.flags, true);
                        user.fingerPrintSet = true;
                    }
                    if (triggerPush) {
                        // triggerPush requires params to carry a push_address bundle. The stored
                        // token is its device_push_id value, or null if that key is absent.
                        user.registeredPushToken = params.getBundle("push_address").getString("device_push_id", null);
                    }
                    try {
                        // The success data is the raw body string because registration falls to
                        // the default case of the parser. A missing app_extra only logs the error,
                        // and the registration is still reported as successful.
                        JSONObject jso = SdkUtils.parseNestedJson((String) response.getData(), "answer", "app_extra");
                        user.appExtra = SdkUtils.optStringOrNull(jso, "app_extra");
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot parse result from server while register user", e);
                    }
                    // Users without a storageId are updated in memory only and are not persisted.
                    if (user.storageId != null) {
                        PCUsersManager.updateUser(user);
                    }
                    PCSDK.postToCallbackThread(callback::success);
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Reads a UTF-8 body. The synthetic 504 timeout code returns null without touching the
     * streams. Success and redirect codes read the input stream, and other codes read the error
     * stream, which may be absent, so a null stream also yields null.
     */
    private String readResponseString(HttpURLConnection con, int responseCode) throws IOException {
        if (responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
            return null;
        }
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        InputStream is;
        byte[] buffer = new byte[4096];
        int count;
        if (responseCode >= HttpURLConnection.HTTP_OK && (responseCode < HttpURLConnection.HTTP_MULT_CHOICE ||
                responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                responseCode == 307 ||
                responseCode == 308)) {
            is = con.getInputStream();
        } else {
            is = con.getErrorStream();
        }
        if (is == null) {
            return null;
        }
        while ((count = is.read(buffer)) != -1) {
            byteOs.write(buffer, 0, count);
        }
        return byteOs.toString("UTF-8");
    }


}
