/*
 * Client for the KYC service built around a lazily created static instance. That instance keeps
 * one Retrofit connector per base URL and log level, and each request method builds a call and
 * hands it to performRequest. performRequest checks connectivity, enqueues the call
 * asynchronously, and ends each request in a single success or error call. On success it passes
 * the parsed envelope. On error it picks a KYCError from the transport failure, HTTP status,
 * missing envelope parts or a nonzero service result code. Upload progress is relayed through the
 * same callback object.
 */
package tech.brisavik.kyc;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tech.brisavik.sdk.core.PCPushServiceType;

class KYCRequestsManager {
    private static final String TAG = "KYCRequestsManager";
    /**
     * The value is in milliseconds, so the connect, read and write timeouts are each 20 seconds.
     */
    private static final int CONNECTION_TIMEOUT = 20_000;
    private static final int READ_TIMEOUT = CONNECTION_TIMEOUT;
    private static final int WRITE_TIMEOUT = CONNECTION_TIMEOUT;

    private static KYCRequestsManager instance = null;
    private KYCConnectorApi connector = null;

    private String baseUrl;
    HttpLoggingInterceptor.Level logLevel;

    private KYCRequestsManager() {
    }

    /**
     * Every call re-runs init with its own arguments, so the latest caller's base URL and debug
     * flag decide the shared connector. Debug selects full body logging; otherwise only headers
     * are logged.
     */
    public static KYCRequestsManager getInstance(String baseUrl, boolean debug) {
        if (instance == null) {
            instance = new KYCRequestsManager();
        }

        instance.init(baseUrl, debug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.HEADERS);

        return instance;
    }

    private void init(String baseUrl, HttpLoggingInterceptor.Level logLevel) {
        // The connector is rebuilt only when none exists yet or the URL or level changed. Calling
        // again with the same pair keeps the existing connector.
        if (connector != null && this.baseUrl != null && this.baseUrl.equals(baseUrl) && this.logLevel != null && this.logLevel.equals(logLevel)) {
            Logger.i(TAG, "Already initialized, skipping");
            return;
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(logLevel);

        // The client is restricted to HTTP/1.1, and the logging interceptor is added as an
        // application interceptor.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        this.baseUrl = baseUrl;
        this.logLevel = logLevel;
        // Retrofit rejects a base URL whose path does not end in a slash, and relative paths such
        // as create_session resolve under it. Gson converts both request and response bodies.
        connector = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(KYCConnectorApi.class);
    }

    /**
     * Builds the JSON body from the session and the optional push and device data. deviceInfo and
     * appExtra must be JSON object strings, because anything else throws here before a request is
     * sent.
     */
    void createSession(KYCSession kycSession, String pushToken, PCPushServiceType pushServiceType, String pushAppId, String deviceInfo, ResponseCallback callback) {
        KYCRequest.SessionRequest body = new KYCRequest.SessionRequest();
        // Push data is sent only with a token; without one the whole push_address object is
        // omitted.
        if (pushToken != null) {
            // push data
            body.pushData = new KYCRequest.SessionRequest.PushData();
            body.pushData.pushToken = pushToken;
            // The HMS push type gets its own device type value. Any other type, including null, is
            // reported with the default value.
            body.pushData.deviceType = pushServiceType == PCPushServiceType.HMS ? "Huawei" : "Android";
            body.pushData.appId = pushAppId;
        }

        // When present, device info is sent as a nested object, not as a quoted string.
        if (deviceInfo != null) {
            // device info
            body.deviceInfo = JsonParser.parseString(deviceInfo).getAsJsonObject();
        }

        // system id
        body.systemId = kycSession.getSystemId();

        // public key
        body.publicKey = Base64.encodeToString(kycSession.getPublicKey(), Base64.NO_WRAP);

        // app extra
        if (kycSession.appExtra != null) {
            // App extra comes from the session field and, like device info, must parse as a JSON
            // object.
            body.appExtra = JsonParser.parseString(kycSession.appExtra).getAsJsonObject();
        }

        // The public key has already been encoded as Base64 without line breaks, so 3 key bytes
        // become 4 characters. This request carries no header map.
        Call<KYCResponse> call = connector.createSession(body);
        performRequest(call, callback);
    }

    void declineSession(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.declineSession(sessionId, params);
        performRequest(call, callback);
    }

    void getChallenge(String sessionId, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getChallenge(sessionId);
        performRequest(call, callback);
    }

    void getOCRResults(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getOCRResults(sessionId, params);
        performRequest(call, callback);
    }

    /**
     * The user request maps to the get_pckey endpoint.
     */
    void getPCUser(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getPCKey(sessionId, params);
        performRequest(call, callback);
    }

    void getRequiredSources(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getRequiredSources(sessionId, params);
        performRequest(call, callback);
    }

    void getSessionStatus(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getSessionStatus(sessionId, params);
        performRequest(call, callback);
    }

    void getStatusHistory(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getStatusHistory(sessionId, params);
        performRequest(call, callback);
    }

    void getVerifiers(String sessionId, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getVerifiers(sessionId, params);
        performRequest(call, callback);
    }

    void handleOCRResults(String sessionId, boolean approve, HashMap<String, String> params, ResponseCallback callback) {
        // A true flag is sent as the approve path segment, and false as decline.
        Call<KYCResponse> call = connector.handleOCRResults(sessionId, approve ? "approve" : "decline", params);
        performRequest(call, callback);
    }

    /**
     * The offline check runs before enqueue, so with no connection the error is delivered
     * synchronously on the calling thread and no request is made. Otherwise the result arrives
     * through Retrofit's callback executor.
     */
    void performRequest(Call<KYCResponse> call, ResponseCallback callback) {
        if (!Utilities.isOnline()) {
            Logger.e(TAG, "No internet connection available");
            callback.error(new KYCError(KYCError.NO_INTERNET_CONNECTION));

            return;
        }

        call.enqueue(new Callback<KYCResponse>() {
            @Override
            public void onResponse(Call<KYCResponse> call, Response<KYCResponse> response) {
                KYCResponse responseBody;
                // A 2xx body is taken as it is, then checked below exactly like a parsed error
                // body.
                if (response.isSuccessful()) {
                    // in case of successful answer, just get the body
                    responseBody = response.body();
                } else {
                    // in case of an unsuccessful answer check errors
                    if (response.code() == 404 || response.code() == 500 || response.code() == 503 || response.code() == 504) {
                        // NETWORK errors
                        callback.error(new KYCError(KYCError.NETWORK_ERROR, response.code(), null));
                        return;
                    }

                    // Only 400 and 401 bodies are parsed as the envelope, and they then pass the
                    // same checks as a success. A 401 whose result has error code 5 therefore ends
                    // as SERVICE_ERROR with code 5. Statuses 404, 500, 503 and 504 were already
                    // reported as NETWORK_ERROR just above.
                    if (response.code() == 400 || response.code() == 401) {
                        // SERVICE error
                        // try to parse response and get the error
                        if (response.errorBody() == null) {
                            Logger.e(TAG, "Error body is null");
                            // cannot parse error body - there is an unexpected response format for us
                            callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                            return;
                        }

                        try {
                            // string() reads the error body to its end, so it is consumed here
                            // only once.
                            String rawResponse = response.errorBody().string();
                            Log.i(TAG, "Got raw response: " + rawResponse);
                            // A body that is not valid JSON throws an unchecked Gson exception,
                            // which this catch also handles.
                            responseBody = new Gson().fromJson(rawResponse, KYCResponse.class);
                        } catch (IOException | JsonParseException ignore) {
                            // cannot parse error body - there is an unexpected response format for us
                            Logger.e(TAG, "Cannot parse response", ignore);
                            callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                            return;
                        }
                    } else {
                        // unknown error
                        callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                        // Any other non-2xx status, such as 403 or 502, is reported as
                        // CANNOT_PARSE_RESPONSE.
                        return;
                    }
                }

                // body() can be null for an empty 2xx response, and Gson returns null for an empty
                // error body.
                if (responseBody == null) {
                    Logger.e(TAG, "Response body is null");
                    // there is no body
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                    return;
                }

                KYCResponse.Answer answer = responseBody.getAnswer();
                if (answer == null) {
                    Logger.e(TAG, "Cannot find 'answer' object");
                    // there is no "answer" object - that is an unexpected response format for us
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                    return;
                }

                KYCResponse.Answer.Result result = answer.getResult();
                if (result == null) {
                    Logger.e(TAG, "Cannot find 'answer' -> 'result' object");
                    // there is no "answer" -> "result" object - that is an unexpected response format for us
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                    return;
                }

                // Zero means success. Any other value is passed on together with the service's
                // message.
                if (result.getErrorCode() != 0) {
                    // the result is not success, in other words - there is some error. So build the error and return
                    callback.error(new KYCError(KYCError.SERVICE_ERROR, result.getErrorCode(), result.getErrorMessage()));
                    return;
                }
                // Success receives the whole envelope, so callers read their own payload from it.
                callback.success(responseBody);
            }

            @Override
            public void onFailure(Call<KYCResponse> call, Throwable th) {
                // Transport failures such as timeouts, and conversion failures on a 2xx body,
                // arrive here and are wrapped as CAUGHT_UNEXPECTED_EXCEPTION.
                callback.error(new KYCError(th));
            }
        });
    }

    void startValidation(String sessionId, KYCSession.Verifier verifier, HashMap<String, String> params, ResponseCallback callback) {
        Call<KYCResponse> call;
        // Each listed verifier maps to its own start_validation endpoint. Any other value gets
        // OPERATION_NOT_SUPPORTED without a request.
        switch (verifier) {
            case FNS:
                call = connector.startValidationViaFNS(sessionId, params);
                break;
            case ASTRAL_PLATFORM:
                call = connector.startValidationViaKalugaAstral(sessionId, params);
                break;
            case ESIA:
                call = connector.startValidationViaESIA(sessionId, params);
                break;
            case SBER_ID:
                call = connector.startValidationViaSberID(sessionId, params);
                break;
            default:
                callback.error(new KYCError(KYCError.OPERATION_NOT_SUPPORTED));
                return;
        }
        performRequest(call, callback);
    }

    void uploadMedia(String sessionId, HashMap<String, String> params, byte[] data, String fileName, ResponseCallback callback) {
        List<MultipartBody.Part> list = new ArrayList<>();
        // The whole array is sent as a single form part named file. The file name serves as the
        // part's filename and as the source of its media type, and running byte totals are
        // forwarded to the callback.
        list.add(MultipartBody.Part.createFormData("file", fileName, new FileUploadWithBufferRequestBody(data, fileName, new FileUploadWithBufferRequestBody.ProgressListener() {
            @Override
            public void transferred(long num) {
                callback.transferred(num);
            }
        })));

        Call<KYCResponse> call = connector.uploadSource(sessionId, params, list);
        performRequest(call, callback);
    }

    /**
     * The interface extends the progress listener so one object receives both progress and the
     * final result. transferred stays a no-op unless overridden.
     */
    interface ResponseCallback extends FileUploadWithBufferRequestBody.ProgressListener {
        void success(KYCResponse body);

        void error(KYCError error);
    }
}
