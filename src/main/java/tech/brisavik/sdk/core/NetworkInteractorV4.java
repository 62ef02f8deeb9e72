/*
 * Sends version-4 requests for processing, listing and loading operations, renewing keys, reading
 * certificate status and restoring a user, reusing the host and request machinery inherited from
 * NetworkInteractorV3. Each public method packs its inputs into a Bundle and calls request with a
 * Request built from a V4 method constant, plus ids where needed. Every call is a POST carrying
 * DeviceInfo.getInstance() and the user, and its outcome is handled in an anonymous
 * ResponseCallback. Every callback route is marshalled through PCSDK.postToCallbackThread, with
 * cancellation and request failure checked before any result data is cast. processOperation alone
 * parses raw JSON itself and changes objects the caller passed in.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;

/**
 * Adds no state of its own; NetworkInteractorV5 inherits all of this behaviour and overrides only
 * the version numbers.
 */
class NetworkInteractorV4 extends NetworkInteractorV3 {

    NetworkInteractorV4(String host, Context context) {
        super(host, context);
    }

    /**
     * Both result lists must be non-null, since size() is called on each, and an empty list leaves
     * its key out of the Bundle. After the reply, confirmed transactions are removed from
     * operation.transactions and per-transaction server errors are written into the matching
     * result objects. The same list objects are then handed back through callback.result.
     */
    @Override
    public void processOperation(PCUser user,
                                 final PCOperation operation,
                                 final List<PCConfirmationResult> confirmationResults,
                                 final List<PCDeclinationResult> declinationResults,
                                 PCExtendedAuth extendedAuth, final PCProcessOperationCallback callback) {
        Bundle params = new Bundle();
        try {
            if (confirmationResults.size() > 0) {
                ArrayList<String> toConfirm = new ArrayList<>();
                for (PCConfirmationResult result : confirmationResults) {
                    JSONObject confirm = new JSONObject();
                    confirm.put("transaction_id", result.transaction.transactionId);
                    // A result with no confirmation still produces an entry; JSONObject.put with a
                    // null value removes the key, so that object then carries only the transaction
                    // id and any extended check.
                    confirm.put("signature", result.confirmation == null ? null : result.confirmation.signature);
                    confirm.put("confirm_code", result.confirmation == null ? null : result.confirmation.confirmCode);
                    // The same extended-auth block, built from the method type and auth string, is
                    // attached to every confirmation, while declinations never carry it.
                    if (extendedAuth != null) {

                        JSONObject extendedCheck = new JSONObject();
                        extendedCheck.put("template_type", extendedAuth.getMethod().getType());
                        extendedCheck.put("authorize_data", extendedAuth.getAuthString());

                        confirm.put("extended_check", extendedCheck);
                    }
                    // Each entry is the JSON text of one object, so the list reaches the request
                    // layer as plain strings.
                    toConfirm.add(confirm.toString());
                }
                params.putStringArrayList("confirm", toConfirm);
            }
            if (declinationResults.size() > 0) {
                ArrayList<String> toDecline = new ArrayList<>();
                for (PCDeclinationResult result : declinationResults) {
                    JSONObject decline = new JSONObject();
                    decline.put("transaction_id", result.transaction.transactionId);
                    // With no declination, put with null drops both keys and the object holds only
                    // the transaction id.
                    decline.put("decline_reason", result.declination == null ? null : result.declination.reason);
                    decline.put("decline_code", result.declination == null ? null : result.declination.fullCode);
                    toDecline.add(decline.toString());
                }
                params.putStringArrayList("decline", toDecline);
            }
        } catch (Exception e) {
            PcLogger.error("PCNetworkInteractorV4", "Caught exception while preparing params", e);
        }
        // The operation id is part of the Request, while the Bundle carries the per-transaction
        // decisions.
        super.request(new Request(Request.RequestEnum.METHOD_PROCESS_OPERATION_V4, operation.operationId),
                PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(final ResponseItem response) {
                        // Cancellation and request failure return early, so the JSON parsing below
                        // is only reached for other response types.
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                            return;
                        }
                        if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                            return;
                        }
                        try {
                            JSONArray myData = (JSONArray) response.getData();
                            HashMap<String, PCAbstractError> errorMap = new HashMap<>();
                            ArrayList<String> confirmed = new ArrayList<>();
                            // Each element must hold a non-null transaction_id and a result object
                            // with non-null error_code and error_message. A missing field throws,
                            // lands in the catch below and reports
                            // PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT. Because every element is read
                            // before the operation is touched, a malformed element leaves
                            // operation.transactions unchanged.
                            for (int i = 0; i < myData.length(); i++) {

                                JSONObject transactionResult = myData.getJSONObject(i);
                                if (!transactionResult.has("transaction_id") || transactionResult.isNull("transaction_id") ||
                                        !transactionResult.has("result") || transactionResult.isNull("result")) {
                                    throw new RuntimeException("Cannot find transaction id or results for transaction");
                                }

                                String transactionId = transactionResult.getString("transaction_id");

                                JSONObject result = transactionResult.getJSONObject("result");
                                if (!result.has("error_code") || result.isNull("error_code") ||
                                        !result.has("error_message") || result.isNull("error_message")) {
                                    throw new RuntimeException("Cannot define result for transaction with id " + transactionId);
                                }
                                int errorCode = result.getInt("error_code");
                                String message = result.getString("error_message");

                                // Error code 0 marks the transaction as confirmed. Example:
                                // [{"transaction_id":"a","result":{"error_code":0,...}},{"transaction_id":"b","result":{"error_code":7,"error_message":"x"}}]
                                // puts a in confirmed and maps b to PCNetError(200, 7, "x").
                                if (errorCode == 0) {
                                    confirmed.add(transactionId);
                                } else {
                                    // If the reply repeats a failing id, the later entry
                                    // overwrites the earlier one in errorMap.
                                    errorMap.put(transactionId, new PCNetError(200, errorCode, message));
                                }
                            }
                            if (confirmed.size() > 0) {
                                // Removal goes through the Iterator so the list can be changed
                                // while it is being walked; binary data is deleted before each
                                // confirmed transaction is dropped from the operation.
                                Iterator<PCTransaction> it = operation.transactions.iterator();
                                while (it.hasNext()) {
                                    PCTransaction transaction = it.next();
                                    if (confirmed.contains(transaction.transactionId)) {
                                        transaction.deleteBinaryData();
                                        it.remove();
                                    }
                                }
                            }
                            // Errors are matched by id against both result lists, so a transaction
                            // present in both gets the error in both; results whose id is not in
                            // errorMap are left untouched.
                            for (String transactionId : errorMap.keySet()) {
                                for (PCConfirmationResult r : confirmationResults) {
                                    if (r.transaction.transactionId.equals(transactionId)) {
                                        r.error = errorMap.get(transactionId);
                                    }
                                }
                                for (PCDeclinationResult r : declinationResults) {
                                    if (r.transaction.transactionId.equals(transactionId)) {
                                        r.error = errorMap.get(transactionId);
                                    }
                                }
                            }
                            // Confirmed and failed transactions are reported together here;
                            // per-transaction failures surface only through each result's error
                            // field, not through callback.error.
                            PCSDK.postToCallbackThread(() -> callback.result(operation, confirmationResults, declinationResults));
                        } catch (Exception e) {
                            // This catch also covers a reply whose data is not a JSONArray,
                            // because the cast sits inside the try.
                            PcLogger.error("PCNetworkInteractorV4", "Caught exception while parsing result", e);
                            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT)));
                        }
                    }
                });
    }

    /**
     * Sends an empty Bundle and relies on the request layer to have turned the response data into
     * a String[], which is cast and passed to success.
     */
    @Override
    public void getOperationsList(PCUser user, PCListOperationsCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_OPERATIONS_V4), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                PCSDK.postToCallbackThread(() -> callback.success((String[]) response.getData()));
            }
        });
    }

    /**
     * The operation id goes into the Request rather than the Bundle, which stays empty.
     */
    @Override
    public void getOperationData(PCUser user, final String operationId, final PCGetOperationCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_GET_OPERATION_DATA_V4, operationId), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                // The parsed operation is stamped with the requested operation id and the
                // requesting user's userId and systemId. Every transaction gets the same user and
                // system ids, so the returned object and all its transactions are tied to the user
                // who asked for it.
                final PCOperation operation = (PCOperation) response.getData();
                operation.operationId = operationId;
                operation.userId = user.userId;
                operation.systemId = user.systemId;
                for (PCTransaction t : operation.transactions) {
                    t.userId = user.userId;
                    t.systemId = user.systemId;
                }
                PCSDK.postToCallbackThread(() -> callback.success(operation));
            }
        });
    }

    /**
     * Asks for a new challenge with no body fields; the result is delivered as a ChallengeInfo
     * cast from the response data.
     */
    @Override
    public void renewChallenge(PCUser user, final InteractionManager.RenewChallengeCallback callback) {
        Bundle params = new Bundle();

        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_CHALLENGE_V4), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                PCSDK.postToCallbackThread(() -> callback.onResult((ChallengeInfo) response.getData()));
            }
        });
    }

    /**
     * Follows the same pattern as renewChallenge, delivering the certificate status as a
     * PCCertificateInfo.
     */
    @Override
    public void getCertificateInfo(PCUser user, final PCGetCertificateInfoCallback callback) {
        Bundle params = new Bundle();
        request(new Request(Request.RequestEnum.METHOD_PKI_GET_CERTIFICATE_STATUS_V4), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                PCSDK.postToCallbackThread(() -> callback.success((PCCertificateInfo) response.getData()));
            }
        });
    }

    /**
     * Sends the new public key and its signature as separate fields.
     */
    @Override
    public void renewRegister(PCUser user, final String publicKey, String publicKeySignature, final PCRegisterCallback callback) {
        Bundle params = new Bundle();
        params.putString("public_key", publicKey);
        params.putString("public_key_signature", publicKeySignature);
        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_REGISTER_V4), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                // Success carries no data, so only the fact that the request was neither cancelled
                // nor failed is reported.
                PCSDK.postToCallbackThread(callback::success);
            }
        });

    }

    /**
     * Sends salt, hmac and signature as separate fields and, on success, hands back the PCUser
     * taken from the response data.
     */
    @Override
    public void renewResponse(PCUser user, String salt,
                              String hmac, String signature,
                              final InteractionManager.RenewResponseCallback callback) {
        Bundle params = new Bundle();
        params.putString("salt", salt);
        params.putString("hmac", hmac);
        params.putString("signature", signature);
        request(new Request(Request.RequestEnum.METHOD_KEY_RENEW_RESPONSE_V4), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                    return;
                }
                if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                    return;
                }
                PCSDK.postToCallbackThread(() -> callback.success((PCUser) response.getData()));
            }
        });
    }

    @Override
    public void restoreUser(final PCUser user,
                            PCExtendedAuth extendedAuth, final PCRestoreCallback callback) {
        Bundle params = new Bundle();

        // With no auth string the call ends here with PC_ERROR_EXT_AUTH_NOT_FOUND and no request
        // is sent; extendedAuth itself must be non-null for this check.
        if (extendedAuth.getAuthString() == null) {
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_EXT_AUTH_NOT_FOUND), null));
        } else {
            params.putString("template_type", extendedAuth.getMethod().getType());
            params.putString("authorize_data", extendedAuth.getAuthString());

            // System and user ids travel in the Request, while the Bundle carries only the auth
            // template type and data.
            request(new Request(Request.RequestEnum.METHOD_KEY_UPDATE_V4, user.getSystemId(), user.getUserId()), PCNetworkInteractor.TYPE_REQUEST.POST, params, DeviceInfo.getInstance(), user, new ResponseCallback() {

                @Override
                public void onTaskCreated(PCTask task) {
                    PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
                }

                @Override
                public void onResponse(final ResponseItem response) {
                    if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                        PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        return;
                    }
                    if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                        // The two-argument error callback takes the SDK error first and the
                        // network error second; here the first is null, mirroring the earlier
                        // branch where the second is null.
                        PCSDK.postToCallbackThread(() -> callback.error(null, (PCNetError) response.getData()));
                        return;
                    }
                    PCSDK.postToCallbackThread(() -> callback.success((PCUser) response.getData()));
                }
            });
        }
    }

    /**
     * API version reported by this interactor; NetworkInteractorV5 overrides it with 5.
     */
    @Override
    public int getApiVersion() {
        return 4;
    }

    /**
     * JSON request format version, kept at 3 here and also in NetworkInteractorV5.
     */
    @Override
    public int getJsonRequestVersion() {
        return 3;
    }
}
