/*
 * Represents a failed network operation as an integer error code and a readable message, plus the
 * HTTP status and raw response body when those exist. It has three ways to build one. The first
 * takes a code and an explicit message. The second takes a code alone and looks up its text in
 * Android string resources, using the Context of the MyDss singleton. The third starts from an
 * HTTP response: it turns the server's error name into a code, then borrows the second
 * constructor's lookup whenever no message came from the payload. All fields are final and there
 * are no setters, so an instance never changes after construction and can be passed on as a
 * Serializable value.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.MyDss;
import ru.zaltevio.mydss.sdk.v2.R;

/**
 * Error details for network operations.
 */
public class DSSNetworkError implements Serializable {
    /**
     * Codes 7 to 43 describe errors the server reports. The HTTP constructor maps server error
     * names onto them. Codes 0 to 6 and 101 to 112 below use other ranges, and no two constants
     * share a value, which the switch statements need because duplicate case labels will not
     * compile. A new code also needs a case in the code-only constructor, or its looked-up message
     * stays an empty string.
     */
    public static final int DSS_ERROR_OPERATION_NOT_SUPPORTED = 7;
    public static final int DSS_ERROR_AWAITING_USER_CONFIRMATION = 8;
    public static final int DSS_ERROR_ACTION_REJECTED_BY_USER = 9;
    public static final int DSS_ERROR_SELFREGISTRATION_FORBIDDEN = 10;
    public static final int DSS_ERROR_UNSUSPECTED_STATUS = 11;
    public static final int DSS_ERROR_CANNOT_PARSE_RESPONSE = 12;
    public static final int DSS_ERROR_INVALID_DOCUMENT = 13;
    public static final int DSS_ERROR_USER_NOT_FOUND = 14;
    public static final int DSS_ERROR_USER_BLOCKED = 15;
    public static final int DSS_ERROR_INVALID_AUTHENTICATION_SCHEME = 16;
    public static final int DSS_ERROR_KEY_EXPIRED_OR_NOT_YET_VALID = 17;
    public static final int DSS_ERROR_DEVICE_BLOCKED = 18;
    public static final int DSS_ERROR_INVALID_HMAC = 19;
    public static final int DSS_ERROR_ASSERTION_REPLAY = 20;
    public static final int DSS_ERROR_INVALID_LICENSE = 21;
    public static final int DSS_ERROR_INVALID_GRANT = 22;
    public static final int DSS_ERROR_INVALID_KINIT = 23;
    public static final int DSS_ERROR_KEY_ALREADY_CONFIRMED = 24;
    public static final int DSS_ERROR_INVALID_INPUT = 25;
    public static final int DSS_ERROR_INVALID_IDENTIFIER = 26;
    public static final int DSS_ERROR_WRONG_OPERATION = 27;
    public static final int DSS_ERROR_INVALID_LOGIN = 28;
    public static final int DSS_ERROR_NOT_UNIQUE_LOGIN = 29;
    public static final int DSS_ERROR_INVALID_PHONE = 30;
    public static final int DSS_ERROR_NOT_UNIQUE_PHONE = 31;
    public static final int DSS_ERROR_INVALID_EMAIL = 32;
    public static final int DSS_ERROR_NOT_UNIQUE_EMAIL = 33;
    public static final int DSS_ERROR_INVALID_DEVICE_FINGERPRINT = 34;
    public static final int DSS_ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT = 35;
    public static final int DSS_ERROR_INVALID_DEVICE_PARAMS = 36;
    public static final int DSS_ERROR_INVALID_KEY_ID = 37;
    public static final int DSS_ERROR_KEY_NOT_FOUND = 38;
    public static final int DSS_ERROR_EXISTING_DEVICE_FINGERPRINT = 39;
    public static final int DSS_ERROR_GENERATED_ALIAS_ONLY = 40;
    public static final int DSS_ERROR_OPERATION_EXPIRED = 41;
    public static final int DSS_ERROR_INTERNAL_SERVER_ERROR = 42;
    public static final int DSS_ERROR_INVALID_PIN = 43;

    /**
     * Codes 0 to 6 are general connection and state outcomes. DSS_IS_ERROR_GENERAL is also the
     * code given to the server's "invalid_cert_id" error.
     */
    public static final int DSS_IS_ERROR_OK = 0;
    public static final int DSS_IS_ERROR_NO_CONNECTION = 1;
    public static final int DSS_IS_ERROR_SERVER_NOT_AVAILABLE = 2;
    public static final int DSS_IS_ERROR_GENERAL = 3;
    public static final int DSS_IS_ERROR_URL_NOT_FOUND = 4;
    public static final int DSS_IS_ERROR_USER_NOT_READY_TO_SIGN = 5;
    public static final int DSS_IS_ERROR_FINGERPRINT_ALREADY_SET = 6;

    /**
     * Codes 101 to 112 cover failures on the client side of a request. DSS_ERROR_UNREGISTERED_TYPE
     * has no case in the resource lookup, so on its own it resolves to an empty message. The HTTP
     * constructor therefore gives it the raw payload as its message.
     */
    public static final int DSS_ERROR_BUILDING_CONNECTION = 101;
    public static final int DSS_ERROR_REACHED_TIMEOUT = 102;
    public static final int DSS_ERROR_SSL_HANDSHAKE_FAILED = 103;
    public static final int DSS_ERROR_SSL_CONNECTION_PROBLEM = 104;
    public static final int DSS_ERROR_FAILED_TO_READ_INPUT_STREAM = 105;
    public static final int DSS_ERROR_UNREGISTERED_TYPE = 106;
    public static final int DSS_ERROR_FAILED_TO_GET_HMAC = 107;
    public static final int DSS_ERROR_FAILED_TO_SAVE_FILE = 108;
    public static final int DSS_ERROR_TASK_INTERRUPTED = 109;
    public static final int DSS_ERROR_FAILED_TO_SIGN_ONE_OR_MORE_DOCUMENTS = 110;
    public static final int DSS_ERROR_WEIRD_OPERATION = 111;
    public static final int DSS_ERROR_REQUESTED_USER_NOT_FOUND = 112;
    /**
     * Holds one of the constants above when built from an HTTP response that parsed. The two
     * constructors that take a code store whatever int the caller passes.
     */
    private final int type;
    private final String message;
    /**
     * Set to 0 by both constructors that have no HTTP response.
     */
    private final int httpCode;
    /**
     * Set to null by both constructors that have no HTTP response. Otherwise it keeps the raw
     * body, even when that body could not be parsed.
     */
    private final String httpPayload;

    /**
     * @return http response code, 0 if none was given
     */
    public int getHTTPCode() {
        return httpCode;
    }

    /**
     * @return http response payload
     */
    public String getHTTPPayload() {
        return httpPayload;
    }

    /**
     * @return error description
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return error code
     */
    public int getType() {
        return type;
    }

    /**
     * @param type error code
     * @param message error description
     */
    public DSSNetworkError(final int type, final String message) {
        // No resource lookup happens here, so this constructor works before MyDss exists. The
        // message is stored exactly as passed and may be null or empty.
        this.type = type;
        this.httpCode = 0;
        this.httpPayload = null;
        this.message = message;
    }

    /**
     * @param type error code, the description is looked up from resources
     */
    public DSSNetworkError(final int type) {
        // The message falls back to an empty string, never null, when MyDss.getInstance() returns
        // null, when it has no Context, or when the code has no case below. For example, type 102
        // with a Context available yields the timeout text, while type 106 or an unknown value
        // such as 500 yields "".
        this.type = type;
        this.httpCode = 0;
        this.httpPayload = null;
        String msg = "";
        Context context = null;
        // The Context comes from the MyDss singleton rather than a parameter, so the text depends
        // on whether the SDK was set up before the error is created.
        MyDss mydss = MyDss.getInstance();
        if (null != mydss)
            context = mydss.getContext();
        if (null != context) {
            // Each case reads a localized string, so the text follows the device's current
            // resource configuration at the moment of construction. A switch falls through to no
            // assignment for unlisted codes, which leaves msg as "".
            switch (type) {
                case DSS_IS_ERROR_OK:
                    msg = context.getString(R.string.dsssdk_net_error_ok);
                    break;
                case DSS_IS_ERROR_NO_CONNECTION:
                    msg = context.getString(R.string.dsssdk_net_error_no_internet);
                    break;
                case DSS_IS_ERROR_SERVER_NOT_AVAILABLE:
                    msg = context.getString(R.string.dsssdk_net_error_server_unavailable);
                    break;
                case DSS_IS_ERROR_GENERAL:
                    msg = context.getString(R.string.dsssdk_net_error_general);
                    break;
                case DSS_IS_ERROR_URL_NOT_FOUND:
                    msg = context.getString(R.string.dsssdk_net_error_url_not_found);
                    break;
                case DSS_IS_ERROR_USER_NOT_READY_TO_SIGN:
                    msg = context.getString(R.string.dsssdk_net_error_password_required);
                    break;
                // DSS_IS_ERROR_FINGERPRINT_ALREADY_SET and DSS_ERROR_EXISTING_DEVICE_FINGERPRINT
                // resolve to the same string resource, so the two codes show identical text.
                case DSS_IS_ERROR_FINGERPRINT_ALREADY_SET:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_existing_device_fingerprint);
                    break;
                case DSS_ERROR_OPERATION_NOT_SUPPORTED:
                    msg = context.getString(R.string.dsssdk_net_error_operation_not_supported);
                    break;
                case DSS_ERROR_AWAITING_USER_CONFIRMATION:
                    msg = context.getString(R.string.dsssdk_net_error_awaiting_confirmation);
                    break;
                case DSS_ERROR_ACTION_REJECTED_BY_USER:
                    msg = context.getString(R.string.dsssdk_net_error_action_rejected);
                    break;
                case DSS_ERROR_SELFREGISTRATION_FORBIDDEN:
                    msg = context.getString(R.string.dsssdk_net_error_self_registration_forbidden);
                    break;
                case DSS_ERROR_UNSUSPECTED_STATUS:
                    msg = context.getString(R.string.dsssdk_net_error_wrong_device_status);
                    break;
                case DSS_ERROR_CANNOT_PARSE_RESPONSE:
                    msg = context.getString(R.string.dsssdk_net_error_cannot_parse_response);
                    break;
                case DSS_ERROR_INVALID_DOCUMENT:
                    msg = context.getString(R.string.dsssdk_net_error_invalid_document);
                    break;
                case DSS_ERROR_USER_NOT_FOUND:
                    msg = context.getString(R.string.dsssdk_net_error_auth_kid_not_found);
                    break;
                case DSS_ERROR_USER_BLOCKED:
                    msg = context.getString(R.string.dsssdk_net_error_auth_user_blocked);
                    break;
                case DSS_ERROR_INVALID_AUTHENTICATION_SCHEME:
                    msg = context.getString(R.string.dsssdk_net_error_auth_via_mobile_app_not_assigned);
                    break;
                case DSS_ERROR_KEY_EXPIRED_OR_NOT_YET_VALID:
                    msg = context.getString(R.string.dsssdk_net_error_auth_key_expired_or_not_yet_valid);
                    break;
                case DSS_ERROR_DEVICE_BLOCKED:
                    msg = context.getString(R.string.dsssdk_net_error_auth_device_blocked);
                    break;
                case DSS_ERROR_INVALID_HMAC:
                    msg = context.getString(R.string.dsssdk_net_error_auth_invalid_hmac);
                    break;
                case DSS_ERROR_ASSERTION_REPLAY:
                    msg = context.getString(R.string.dsssdk_net_error_auth_repeated_nonce);
                    break;
                case DSS_ERROR_INVALID_LICENSE:
                    msg = context.getString(R.string.dsssdk_net_error_auth_invalid_license);
                    break;
                case DSS_ERROR_INVALID_GRANT:
                    msg = context.getString(R.string.dsssdk_net_error_auth_invalid_grant);
                    break;
                case DSS_ERROR_INVALID_KINIT:
                    msg = context.getString(R.string.dsssdk_net_error_auth_invalid_kinit);
                    break;
                case DSS_ERROR_KEY_ALREADY_CONFIRMED:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_already_confirmed);
                    break;
                case DSS_ERROR_INVALID_INPUT:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_input);
                    break;
                case DSS_ERROR_INVALID_IDENTIFIER:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_identifier);
                    break;
                case DSS_ERROR_WRONG_OPERATION:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_wrong_operation);
                    break;
                case DSS_ERROR_INVALID_LOGIN:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_login);
                    break;
                case DSS_ERROR_NOT_UNIQUE_LOGIN:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_not_unique_login);
                    break;
                case DSS_ERROR_INVALID_PHONE:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_phone);
                    break;
                case DSS_ERROR_NOT_UNIQUE_PHONE:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_not_qnique_phone);
                    break;
                case DSS_ERROR_INVALID_EMAIL:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_email);
                    break;
                case DSS_ERROR_NOT_UNIQUE_EMAIL:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_not_unique_email);
                    break;
                case DSS_ERROR_INVALID_DEVICE_FINGERPRINT:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_device_fingerprint);
                    break;
                case DSS_ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_not_unique_device_fingerprint);
                    break;
                case DSS_ERROR_INVALID_DEVICE_PARAMS:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_device_params);
                    break;
                case DSS_ERROR_INVALID_KEY_ID:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_invalid_key_id);
                    break;
                case DSS_ERROR_KEY_NOT_FOUND:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_key_not_found);
                    break;
                case DSS_ERROR_EXISTING_DEVICE_FINGERPRINT:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_existing_device_fingerprint);
                    break;
                case DSS_ERROR_GENERATED_ALIAS_ONLY:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_generated_alias_only);
                    break;
                case DSS_ERROR_OPERATION_EXPIRED:
                    msg = context.getString(R.string.dsssdk_net_error_bad_request_operation_expired);
                    break;
                case DSS_ERROR_INTERNAL_SERVER_ERROR:
                    msg = context.getString(R.string.dsssdk_net_error_internal_server_error);
                    break;

                case DSS_ERROR_INVALID_PIN:
                    msg = context.getString(R.string.dsssdk_net_error_invalid_pin);
                    break;

                case DSS_ERROR_BUILDING_CONNECTION:
                    msg = context.getString(R.string.dsssdk_net_error_tls_not_ready);
                    break;
                case DSS_ERROR_REACHED_TIMEOUT:
                    msg = context.getString(R.string.dsssdk_net_error_timeout);
                    break;
                case DSS_ERROR_SSL_HANDSHAKE_FAILED:
                    msg = context.getString(R.string.dsssdk_net_error_handshake_failed);
                    break;
                case DSS_ERROR_SSL_CONNECTION_PROBLEM:
                    msg = context.getString(R.string.dsssdk_net_error_ssl_exception);
                    break;
                case DSS_ERROR_FAILED_TO_READ_INPUT_STREAM:
                    msg = context.getString(R.string.dsssdk_net_error_failed_to_read_input_stream);
                    break;
                case DSS_ERROR_FAILED_TO_GET_HMAC:
                    msg = context.getString(R.string.dsssdk_net_error_failed_to_calculate_hmac);
                    break;
                case DSS_ERROR_FAILED_TO_SAVE_FILE:
                    msg = context.getString(R.string.dsssdk_net_error_failed_to_save_file);
                    break;
                case DSS_ERROR_TASK_INTERRUPTED:
                    msg = context.getString(R.string.dsssdk_net_error_task_interrupted);
                    break;
                case DSS_ERROR_FAILED_TO_SIGN_ONE_OR_MORE_DOCUMENTS:
                    msg = context.getString(R.string.dsssdk_net_error_failed_to_sign_one_or_more_documents);
                    break;
                case DSS_ERROR_WEIRD_OPERATION:
                    msg = context.getString(R.string.dsssdk_net_error_weird_operation);
                    break;
                case DSS_ERROR_REQUESTED_USER_NOT_FOUND:
                    msg = context.getString(R.string.dsssdk_net_error_requested_user_not_found);
                    break;
            }
        }
        // Assigned once, after the lookup, because the final field allows exactly one assignment.
        message = msg;
    }

    /**
     * @param type error code used when the payload cannot be parsed
     * @param code http code
     * @param name error name
     * @param payload payload json string
     */
    public DSSNetworkError(final int type, final int code, final String name, final String payload) {
        // Turns an HTTP failure into a code and a message. For example, status 400 with
        // {"error":"invalid_phone"} gives type 30, and since no message is set, the text comes
        // from the resource lookup. Status 401 with name "user_blocked" never parses the payload
        // and gives type 15. A malformed payload or a missing "error" field keeps the caller's
        // type and looks up its text.
        this.httpCode = code;
        this.httpPayload = payload;
        String msg = null;
        // Starts from the caller's type so that value survives when parsing throws before any case
        // assigns t.
        int t = type;
        try {
            String errtype;
            JSONObject errData = null;
            // For status 401 errData stays null. The branches that read "errorDescription" then
            // skip it and fall back to resource text.
            if (code == 401)// error name is passed separately, the payload is not parsed
                errtype = name;
            else {
                // JSONObject throws JSONException for malformed JSON. The catch block below
                // handles it, leaving t as the caller's type.
                errData = new JSONObject(payload);
                // getString throws JSONException when "error" is absent, which leads to the same
                // fallback as malformed JSON.
                errtype = errData.getString("error");
            }
            switch (errtype) {
                case "user_not_found":
                    t = DSS_ERROR_USER_NOT_FOUND;
                    break;
                case "user_blocked":
                    t = DSS_ERROR_USER_BLOCKED;
                    break;
                case "invalid_authentication_scheme":
                    t = DSS_ERROR_INVALID_AUTHENTICATION_SCHEME;
                    break;
                case "key_expired_or_not_yet_valid":
                    t = DSS_ERROR_KEY_EXPIRED_OR_NOT_YET_VALID;
                    break;
                case "device_blocked":
                    t = DSS_ERROR_DEVICE_BLOCKED;
                    break;
                case "invalid_hmac":
                    t = DSS_ERROR_INVALID_HMAC;
                    break;
                case "assertion_replay":
                    t = DSS_ERROR_ASSERTION_REPLAY;
                    break;
                case "invalid_license":
                    t = DSS_ERROR_INVALID_LICENSE;
                    break;
                case "invalid_grant":
                    t = DSS_ERROR_INVALID_GRANT;
                    break;
                case "invalid_kinit":
                    t = DSS_ERROR_INVALID_KINIT;
                    break;
                case "key_already_confirmed":
                    t = DSS_ERROR_KEY_ALREADY_CONFIRMED;
                    break;
                case "invalid_input":
                    t = DSS_ERROR_INVALID_INPUT;
                    break;
                case "invalid_identifier":
                    t = DSS_ERROR_INVALID_IDENTIFIER;
                    break;
                case "wrong_operation":
                    t = DSS_ERROR_WRONG_OPERATION;
                    break;
                case "invalid_login":
                    t = DSS_ERROR_INVALID_LOGIN;
                    break;
                case "not_unique_login":
                    t = DSS_ERROR_NOT_UNIQUE_LOGIN;
                    break;
                case "invalid_phone":
                    t = DSS_ERROR_INVALID_PHONE;
                    break;
                case "not_unique_phone":
                    t = DSS_ERROR_NOT_UNIQUE_PHONE;
                    break;
                case "invalid_email":
                    t = DSS_ERROR_INVALID_EMAIL;
                    break;
                case "not_unique_email":
                    t = DSS_ERROR_NOT_UNIQUE_EMAIL;
                    break;
                case "invalid_device_fingerprint":
                    t = DSS_ERROR_INVALID_DEVICE_FINGERPRINT;
                    break;
                case "not_unique_device_fingerprint":
                    t = DSS_ERROR_NOT_UNIQUE_DEVICE_FINGERPRINT;
                    break;
                case "invalid_device_params":
                    t = DSS_ERROR_INVALID_DEVICE_PARAMS;
                    break;
                // The type is set before the description is read. If "errorDescription" is
                // missing, getString throws, so the error keeps code 3 and gets the general
                // resource text. With status 401, msg stays "" and the same fallback applies.
                case "invalid_cert_id":
                    t = DSS_IS_ERROR_GENERAL;
                    msg = "";
                    if (null != errData)
                        msg = errData.getString("errorDescription");
                    break;
                case "key_not_found":
                    t = DSS_ERROR_KEY_NOT_FOUND;
                    break;
                case "existing_device_fingerprint":
                    t = DSS_ERROR_EXISTING_DEVICE_FINGERPRINT;
                    break;
                case "generated_alias_only":
                    t = DSS_ERROR_GENERATED_ALIAS_ONLY;
                    break;
                // Both server names map to the same code, so callers cannot tell them apart by
                // type.
                case "transaction_already_processed":
                case "operation_expired":
                    t = DSS_ERROR_OPERATION_EXPIRED;
                    break;
                case "invalid_pin":
                    t = DSS_ERROR_INVALID_PIN;
                    break;
                // has and isNull are checked first, so a missing description or a JSON null leaves
                // msg as "" instead of throwing. The message then comes from the
                // internal-server-error resource.
                case "internal_error":
                    t = DSS_ERROR_INTERNAL_SERVER_ERROR;
                    msg = "";
                    if (null != errData) {
                        if (errData.has("errorDescription") && !errData.isNull("errorDescription"))
                            msg = errData.getString("errorDescription");
                    }
                    break;
                case "requested_user_not_found":
                    t = DSS_ERROR_REQUESTED_USER_NOT_FOUND;
                    break;
                // An unrecognized name becomes type 106, and the raw payload becomes the message,
                // even for status 401 where the payload was never parsed. A null or empty payload
                // falls through to the lookup, which has no text for 106, so the message ends as
                // "".
                default:
                    t = DSS_ERROR_UNREGISTERED_TYPE;
                    msg = payload;
                    break;
            }
        } catch (JSONException je) {
            // msg is reset to null so the fallback below runs. This discards any partial message
            // set before the throw, such as the "" from the invalid_cert_id branch.
            je.printStackTrace();
            msg = null;
        }
        // Assigned after the try so the final field gets exactly one assignment on every path,
        // thrown or not.
        this.type = t;
        // A null or empty message is replaced by building a throwaway code-only error and reading
        // its message. The result therefore depends on the MyDss Context and can still be "".
        if (null == msg || msg.isEmpty()) {
            DSSNetworkError tmp = new DSSNetworkError(t);
            msg = tmp.message;
        }
        message = msg;
    }

    /**
     * The text shows only the type and message. The HTTP code and payload are left out.
     */
    @Override
    public String toString() {
        return "DSSNetworkError{" +
                "type=" + type +
                ", message='" + message + '\'' +
                '}';
    }
}
