/*
 * Error value for the KYC layer: an integer type from the constants below, plus an optional HTTP
 * or service code and message, or a caught throwable. getMessage turns the type into a localized
 * string resource, read from the context reached through KYC.getInstance(). Network errors pick
 * their text by HTTP status, and service errors format their code and message into one string.
 */
package tech.brisavik.kyc;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public class KYCError extends PCAbstractError {
    /**
     * OK has no case in getMessage, so an error of this type reports the generic unknown-error
     * text.
     */
    public static final int OK = 0;
    public static final int CAUGHT_UNEXPECTED_EXCEPTION = 1;
    public static final int INVALID_SESSION_DATA = 2;
    public static final int KEY_PAIR_NOT_GENERATED = 3;
    public static final int CRYPTOGRAPHIC_OPERATION_FAILED = 4;
    public static final int INAPPROPRIATE_DATA_TO_UPLOAD = 5;
    public static final int OPERATION_NOT_SUPPORTED = 6;
    public static final int CANNOT_IMPORT_PCUSER = 7;
    public static final int NO_INTERNET_CONNECTION = 8;
    public static final int CANNOT_PARSE_RESPONSE = 9;
    public static final int UNEXPECTED_RESPONSE_FORMAT = 10;
    public static final int NETWORK_ERROR = 11;
    public static final int SERVICE_ERROR = 12;
    /**
     * This is set only by the Throwable constructor and is null otherwise.
     */
    private Throwable throwable;
    /**
     * This holds the HTTP status for NETWORK_ERROR or the service's result code for SERVICE_ERROR.
     * It stays 0 when the error is built from the type alone.
     */
    private int errorCode;
    /**
     * This stays null unless given by the three-argument constructor; the request manager passes
     * null for network errors.
     */
    private String errorMessage;

    KYCError(int type) {
        super(type);
    }

    KYCError(int type, int errorCode, String errorMessage) {
        super(type);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    KYCError(Throwable th) {
        super(CAUGHT_UNEXPECTED_EXCEPTION);
        throwable = th;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        switch (getType()) {
            case CAUGHT_UNEXPECTED_EXCEPTION:
                // The wrapped throwable's own message may also be null, and then so is this
                // result.
                return throwable == null ? null : throwable.getMessage();
            case INVALID_SESSION_DATA:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_invalid_session_data);
            case KEY_PAIR_NOT_GENERATED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_key_pair_not_generated);
            case CRYPTOGRAPHIC_OPERATION_FAILED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_crypto_operation_failed);
            case INAPPROPRIATE_DATA_TO_UPLOAD:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_uploading_wrong_data);
            case OPERATION_NOT_SUPPORTED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_operation_not_supported);
            case CANNOT_IMPORT_PCUSER:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_cannot_import_user);
            case NO_INTERNET_CONNECTION:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_no_internet);
            case CANNOT_PARSE_RESPONSE:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_cannot_parse_response);
            case UNEXPECTED_RESPONSE_FORMAT:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_unexpected_response);
            case NETWORK_ERROR:
                // Only 404, 500, 503 and 504 have their own texts. Any other status, such as 502,
                // falls back to the unknown-error text.
                switch (errorCode) {
                    case 404:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_404);
                    case 500:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_500);
                    case 503:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_503);
                    case 504:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_504);
                    default:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_unknown_error);
                }
            case SERVICE_ERROR:
                // The format receives the code and then the message, so code 17 with message "x"
                // fills both placeholders. The message may be null.
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_service_error, errorCode, errorMessage);
        }
        // This is reached for OK and for any type value not covered by the switch.
        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_unknown_error);
    }
}
