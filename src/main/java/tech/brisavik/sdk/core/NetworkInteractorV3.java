/*
 * Sends the SDK's user, transaction, template, auto-sign, login and event calls to the server,
 * fixed at version 3. Every method builds an Android Bundle of parameters and passes it, a Request
 * naming the endpoint, an HTTP type, the DeviceInfo singleton and a user to the inherited
 * request(). It then waits on a ResponseCallback. Each callback treats TaskCancelled as
 * cancellation and RequestFail as an error carrying a PCNetError, and any other response type as
 * success. All outcomes reach the caller through PCSDK.postToCallbackThread. registerUser may
 * first fetch a public key on a new thread and then hands off to the inherited registerUser2.
 * getTransactionBinaryData keeps its callback in the shared transactionBinaryCallback field while
 * its request is open.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

/**
 * Every method besides the constructor overrides the parent; request(), registerUser2 and
 * transactionBinaryCallback come from the parent.
 */
class NetworkInteractorV3 extends PCNetworkInteractorV2 {

    /**
     * Passes the API base URL and context through to the parent unchanged.
     */
    NetworkInteractorV3(String apiUrl, Context context) {
        super(apiUrl, context);
    }

    @Override
    public int getJsonRequestVersion() {
        // Fixed at 3. Most endpoints called below are the _V3 members of Request.RequestEnum.
        return 3;
    }

    @Override
    public int getApiVersion() {
        return 3;
    }

    @Override
    public void registerUser(final PCUser user, final String firebaseToken, final PCPushServiceType pushServiceType, final PCKeysProcessor keysProcessor, final PCRegisterCallback callback) {
        final Bundle parameters = new Bundle();

        // False only when the processor is a PCRegularKeysProcessor; a null processor also gives
        // true, because instanceof on null is false. The flag decides whether a fetched key is
        // cached on the user and whether a key failure aborts registration.
        final boolean storePublicKey = !(keysProcessor instanceof PCRegularKeysProcessor);

        boolean with_fingerprint=false;
        // The fingerprint goes out only once: when the user opted in and the user's fingerPrintSet
        // is still false. The flag tells registerUser2 that it was sent.
        if (user.isWithFingerPrint() && !user.fingerPrintSet) {
            parameters.putString("device_fingerprint", PCUsersManager.getFingerPrint());
            with_fingerprint=true;
        }

        boolean with_push_address=false;
        // The push address is sent only for a non-empty token that differs from the registered
        // one, ignoring case. With "abc" registered and "ABC" given, nothing is added; with no
        // registered token, any non-empty token is sent.
        if (firebaseToken!=null && (!firebaseToken.isEmpty()) && (
                user.getRegisteredPushToken()==null || (!user.getRegisteredPushToken().equalsIgnoreCase(firebaseToken)))) {
            final Bundle pushParameters = new Bundle();
            // A null push service type falls back to the Firebase platform value.
            pushParameters.putString("device_type", pushServiceType==null?PCPushServiceType.Firebase.platform:pushServiceType.platform);
            pushParameters.putString("device_push_id", firebaseToken);
            // app_id is the package name of the SDK's own context, not of the context given to the
            // constructor.
            pushParameters.putString("app_id", PCSDK.getInstance().getContext().getPackageName());
            parameters.putBundle("push_address", pushParameters);
            with_push_address=true;
        }

        // With no key on the user, a new thread fetches it, so registerUser returns at once.
        // Registration then goes on from inside the processor's callback.
        if (user.publicKey == null) {
            // Copied into final locals because the anonymous callback can only capture effectively
            // final values, and the originals are reassigned above.
            final boolean fingerprint=with_fingerprint;
            final boolean push=with_push_address;
            new Thread(()->{
                PcLogger.info("PCNetworkInteractorV3", "Generating keypair");
                keysProcessor.getPublicKey(user, new PCGetPublicKeyCallback() {
                    @Override
                    public void success(byte[] publicKey) {
                        // The raw key bytes are sent as a hex string under public_key.
                        final String publicKeyString = ByteConverter.byteToHex(publicKey);
                        parameters.putString("public_key", publicKeyString);
                        // The key is cached on the user only for processors other than
                        // PCRegularKeysProcessor.
                        if (storePublicKey) user.publicKey = publicKey;

                        // The boolean after push is true here and false in both other calls to
                        // registerUser2. This is the only call made with a freshly obtained key.
                        registerUser2(user, parameters,fingerprint, push, true, storePublicKey, callback);
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        // On failure the path depends on storePublicKey. Storing processors abort
                        // and report the error. A PCRegularKeysProcessor goes on registering
                        // without public_key, with both key flags false.
                        PcLogger.error("PCNetworkInteractorV3", "Key pair generation is done with result " + error.getMessage());

                        if (storePublicKey) PCSDK.postToCallbackThread(() -> callback.error(error));
                        else registerUser2(user, parameters,fingerprint, push,false, false, callback);
                    }
                });
            }).start();
        } else {
            // No public_key parameter is added on this branch, and registerUser2 runs on the
            // caller's thread.
            PcLogger.info("PCNetworkInteractorV3", "Public key has already been generated for this user");

            registerUser2(user, parameters,with_fingerprint,with_push_address, false, storePublicKey, callback);
        }

    }

    @Override
    public void confirmTransaction(final PCUser user, final String transaction_id, final PCConfirmation confirmation, PCExtendedAuth ea, String sessionId, final PCNetCallback callback) {
        // Both values come from the confirmation object as they are; nulls are stored without
        // checks.
        final Bundle parameters=new Bundle();
        parameters.putString("confirm_code", confirmation.getConfirmCode());
        parameters.putString("signature", confirmation.getSignature());

        // extended_check pairs the extended-auth method code with its auth string. Both come from
        // ea, so ea must be non-null.
        final Bundle check = new Bundle();
        check.putString("template_type", ea.getMethod().getCode());
        check.putString("authorize_data", ea.getAuthString());
        parameters.putBundle("extended_check", check);

        // Scoring data is added only for a non-empty session id. The nesting is scoring_settings →
        // gib_sb → session_id. confirmTransaction and autoconfirm build the same shape.
        if (sessionId!=null && !sessionId.isEmpty()) {
            final Bundle scoring_settings=new Bundle();
            final Bundle gib_sb=new Bundle();
            gib_sb.putString("session_id",sessionId);
            scoring_settings.putBundle("gib_sb",gib_sb);
            parameters.putBundle("scoring_settings", scoring_settings);
        }

        // The transaction id is carried by the Request, not by the parameter bundle.
        request(
                new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transaction_id),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        // The task handle goes to the caller on the callback thread, as in every
                        // method here.
                        PCSDK.postToCallbackThread(()->callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        // Only TaskCancelled and RequestFail are told apart; every other response
                        // type counts as success. For RequestFail the data must be a PCNetError.
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else
                            PCSDK.postToCallbackThread(callback::success);
                    }
                });
    }

    @Override
    public void confirmTransaction(final PCUser user, final String transactionId, final PCConfirmation confirmation, String sessionId, final PCNetCallback callback) {
        final Bundle parameters=new Bundle();
        parameters.putString("confirm_code", confirmation.getConfirmCode());
        parameters.putString("signature", confirmation.getSignature());

        if (sessionId!=null && !sessionId.isEmpty()) {
            final Bundle scoring_settings=new Bundle();
            final Bundle gib_sb=new Bundle();
            gib_sb.putString("session_id",sessionId);
            scoring_settings.putBundle("gib_sb",gib_sb);
            parameters.putBundle("scoring_settings", scoring_settings);
        }

        request(
                new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION_V3, transactionId),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(()->callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else
                            PCSDK.postToCallbackThread(callback::success);
                    }
                });
    }

    @Override
    public void getTransactionData(final PCUser user, final String transactionId, final PCGetTransactionCallback callback) {
        // Empty body; the transaction id travels in the Request.
        final Bundle parameters=new Bundle();

        request(
                new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA_V3, transactionId),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(()->callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if(response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else {
                            // The response data must be a PCTransaction. Its id is set from the
                            // argument, not read from the response.
                            final PCTransaction transaction = (PCTransaction) response.getData();
                            transaction.transactionId=transactionId;
                            // dataType is worked out from the binary reference and the transaction
                            // text before the caller sees the object.
                            transaction.dataType=SdkUtils.resolveStringDataType(transaction.binaryReference, transaction.transactionText);
                            PCSDK.postToCallbackThread(() -> callback.success(transaction));
                        }
                    }

                });
    }

    @Override
    public void getTransactionBinaryData(PCUser user, final PCTransaction transaction, final PCGetTransactionBinaryDataCallback callback) {
        final Bundle parameters=new Bundle();
        // The callback sits in the shared field while the request is open. It is cleared in the
        // failure and success branches below.
        transactionBinaryCallback=callback;

        request(
                new Request(Request.RequestEnum.METHOD_GET_BINARY_DATA_V3, transaction.getTransactionId()),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(()->callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if(response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            transactionBinaryCallback=null;
                            // Error callbacks of this type take two slots. The first is left null
                            // and the network error goes second.
                            PCSDK.postToCallbackThread(() -> callback.error(null,(PCNetError) response.getData()));
                        }
                        else {
                            // The downloaded file is attached to the caller's own transaction
                            // object, which is then passed back to success.
                            transaction.storedBinaryFile = response.getFile();
                            transactionBinaryCallback = null;
                            PCSDK.postToCallbackThread(() -> callback.success(transaction));
                        }
                    }
                });
    }

    @Override
    public void getTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
        final Bundle parameters=new Bundle();

        request(
                new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS_V3),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(()->callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if(response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        }
                        else {
                            // The response data must be a String array; it is handed to the caller
                            // as is.
                            final String[] list = (String[]) response.getData();
                            PCSDK.postToCallbackThread(() -> callback.success(list));
                        }
                    }
                });
    }


    @Override
    public void autoconfirm(PCUser user, String publicKey, String sessionId, String signature, final PCNetCallback callback) {
        // The publicKey argument goes into the Request, not the parameter bundle.
        final Bundle parameters = new Bundle();
        if (sessionId!=null && !sessionId.isEmpty()) {
            final Bundle scoring_settings=new Bundle();
            final Bundle gib_sb=new Bundle();
            gib_sb.putString("session_id",sessionId);
            scoring_settings.putBundle("gib_sb",gib_sb);
            parameters.putBundle("scoring_settings", scoring_settings);
        }
        parameters.putString("signature", signature);

        // Posts the signature, plus scoring data when there is a session id, to the auto-confirm
        // endpoint.
        request(
                new Request(Request.RequestEnum.METHOD_AUTOCONFIRM_TRANSACTION_V3, publicKey),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else
                            PCSDK.postToCallbackThread(() -> PCSDK.postToCallbackThread(callback::success));
                    }
                });
    }


    @Override
    public void getUserRestoreMethods(PCUser user, final PCRestoreMethodsCallback callback) {
        final Bundle parameters=new Bundle();

        // The only GET in this class; every other request uses POST or PATCH.
        request(
                new Request(Request.RequestEnum.METHOD_GET_TEMPLATES_V3),
                TYPE_REQUEST.GET,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else {
                            // The response data is turned to a string and mapped to an auth method
                            // with ExtendedAuthMethods.fromCode.
                            PCSDK.postToCallbackThread(() -> callback.success(PCUser.ExtendedAuthMethods.fromCode(response.getData().toString())));
                        }
                    }
                });
    }

    @Override
    public void registerExtAuthTemplate(PCUser user, PCExtendedAuth ea, final PCNetCallback callback) {
        final Bundle parameters = new Bundle();

        // A null auth string fails at once with a general network error, and no request is sent.
        if (ea.getAuthString() == null)
            PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
        else {
            // The template is sent as its method code plus the auth string as the value.
            parameters.putString("template_type", ea.getMethod().getCode());
            parameters.putString("template_value", ea.getAuthString());

            request(
                    new Request(Request.RequestEnum.METHOD_REMOTE_TEMPLATES_V3),
                    PCNetworkInteractor.TYPE_REQUEST.POST,
                    parameters,
                    DeviceInfo.getInstance(), user, new ResponseCallback() {
                        @Override
                        public void onTaskCreated(PCTask taskCode) {
                            PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                        }

                        @Override
                        public void onResponse(ResponseItem response) {
                            if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                                PCSDK.postToCallbackThread(callback::onTaskCancelled);
                            else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                                PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                            else {
                                PCSDK.postToCallbackThread(callback::success);
                            }
                        }
                    });
        }
    }

    @Override
    public void declineTransaction(PCUser user, String transactionId, PCDeclination declination, final PCNetCallback callback) {
        final Bundle parameters = new Bundle();
        // Reason and code are copied from the declination without checks.
        parameters.putString("decline_reason", declination.getDeclineReason());
        parameters.putString("decline_code", declination.getDeclineCode());

        request(
                new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION_V3, transactionId),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else
                            PCSDK.postToCallbackThread(() -> PCSDK.postToCallbackThread(callback::success));
                    }
                });
    }

    @Override
    public void registerAutoSignPublicKey(PCUser user, final PCNetCallback callback) {
        final Bundle parameters = new Bundle();

        // A key pair is made only when the user has no auto-sign public key. Otherwise the PATCH
        // goes out with an empty body.
        if (user.autoSignPublicKey == null) {
            PcLogger.info("PCNetworkInteractorV3", "    Generating keypair");

            // Key generation runs synchronously on the caller's thread. Any non-zero result counts
            // as failure.
            int result = user.generateKeyPair(PCUser.KeyPairType.AUTOSIGN);

            PcLogger.info("PCNetworkInteractorV3", "    Done with result " + result);

            // On failure the caller gets a general error and no request is sent.
            if (result != 0) {
                PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PCIS_ERROR_GENERAL)));
                return;
            }

            // The newly generated public key is sent as hex under autosign_public_key.
            final String publicKeyString = ByteConverter.byteToHex(user.autoSignPublicKey);
            parameters.putString("autosign_public_key", publicKeyString);
        }

        // PATCH, unlike the POST and GET calls elsewhere in this class.
        request(
                new Request(Request.RequestEnum.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY),
                TYPE_REQUEST.PATCH,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
                            // A failed request clears the auto-sign key pair, whether or not it
                            // was generated in this call.
                            user.clearKeyPair(PCUser.KeyPairType.AUTOSIGN);
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        }
                        else {
                            // Store updated user data
                            PCUsersManager.store(user, null, null);
                            // Success is reported only after the user has been stored.
                            PCSDK.postToCallbackThread(callback::success);
                        }
                    }
                });
    }


    @Override
    public void getScoringSettings(PCUser user, final PCAutoSigner.ScoringSettingsCallback callback) {
        final Bundle parameters = new Bundle();

        request(
                new Request(Request.RequestEnum.METHOD_GET_SCORING_SETTINGS),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else {
                            // The response data must be a ScoringConfig. It is delivered through
                            // onScoringSettings rather than success.
                            PCSDK.postToCallbackThread(()->callback.onScoringSettings((ScoringConfig)response.getData()));
                        }
                    }
                });
    }

    @Override
    public void getAutoSignTransactionList(PCUser user, final PCListTransactionsCallback callback) {
        final Bundle parameters = new Bundle();

        // Same handling as getTransactionList, but against the auto-confirm transaction endpoint.
        request(
                new Request(Request.RequestEnum.METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else {
                            final String[] list = (String[]) response.getData();
                            PCSDK.postToCallbackThread(() -> callback.success(list));
                        }
                    }
                });
    }

    @Override
    public void requestLoginTransactionId(PCLogin login, final PCLogin.LoginTransactionIdCallback callback) {
        // The try covers building the parameters and issuing the request. A synchronous failure,
        // such as login.getUser() returning null, is logged and reported as PC_ERROR_GENERAL.
        try {
            final Bundle parameters = new Bundle();
            parameters.putString("sessionId", login.getSessionId());
            parameters.putString("userId", login.getUser().getUserId());

            // The endpoint comes from the login's own URL, and no user is passed to request().
            request(
                    new Request(Request.RequestEnum.METHOD_LOQ_GET_TRANSACTION_ID_V3, login.getLoqUrl()),
                    TYPE_REQUEST.POST,
                    parameters,
                    DeviceInfo.getInstance(), null, new ResponseCallback() {
                        @Override
                        public void onTaskCreated(PCTask taskCode) {
                            PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                        }

                        @Override
                        public void onResponse(ResponseItem response) {
                            if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                                PCSDK.postToCallbackThread(callback::onTaskCancelled);
                            else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                                PCSDK.postToCallbackThread(() -> callback.error(null, (PCNetError) response.getData()));
                            else {
                                String transactionId = (String) response.getData();
                                // A null or empty id counts as no valid login transaction. The
                                // caller gets a PCError in the first slot and a null network
                                // error.
                                if (transactionId == null || transactionId.isEmpty())
                                    PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN), null));
                                else
                                    PCSDK.postToCallbackThread(() -> callback.success(transactionId));
                            }
                        }
                    });
        } catch (Exception e) {
            PcLogger.error("PCNetworkInteractorV3", "Cannot get ID of login transaction", e);
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_GENERAL), null));
        }
    }

    @Override
    public void sendEvent(PCUser user, PCEvent event, final PCNetCallback callback) {
        final Bundle parameters = new Bundle();
        // Every event sends its type label. Other fields depend on the type.
        parameters.putString("event_type", event.type.getLabel());

        // KeyDeleted adds push details only when the event has a value. The value itself is not
        // sent, and device_type is always "Android".
        if (event.type==PCEvent.Type.KeyDeleted && event.value!=null) {
            parameters.putString("device_type", "Android");
            parameters.putString("device_push_id", user.getRegisteredPushToken());
            parameters.putString("app_id", PCSDK.getInstance().getContext().getPackageName());
        } else if (event.type==PCEvent.Type.HighRiskAppsDetected && event.params!=null) {
            try {
                ArrayList<String> list=new ArrayList<>();
                for (String e: event.params.keySet()) {
                    String value=event.params.get(e);
                    JSONObject strVal=new JSONObject();
                    strVal.put("packageName",e);
                    strVal.put("appName",value);
                    list.add(strVal.toString());
                }
                Bundle device=new Bundle();
                device.putStringArrayList("highRiskApps",list);
                parameters.putBundle("device", device);
            } catch (Exception ex) {
                PcLogger.error("PCNetworkInteractorV3", "Caught unexpected exception", ex);
            }
        }

        request(
                new Request(Request.RequestEnum.METHOD_EVENT_V3),
                TYPE_REQUEST.POST,
                parameters,
                DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onTaskCreated(PCTask taskCode) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
                    }

                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getType()== ResponseItem.ResponseEnum.TaskCancelled)
                            PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType()== ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(()->callback.error((PCNetError) response.getData()));
                        else
                            PCSDK.postToCallbackThread(() -> PCSDK.postToCallbackThread(callback::success));
                    }
                });
    }
}
