/*
 * Describes one server call as a RequestEnum path template plus optional string arguments.
 * buildPath fills the %s placeholders of the template with the arguments through String.format.
 * The enum also records whether each call needs authentication and a signature, which callers read
 * through its getters.
 */
package tech.brisavik.sdk.core;

class Request {

    private final RequestEnum requestType;
    /**
     * Stays null when the one-argument constructor is used; buildPath then returns the template
     * unchanged.
     */
    private String[] args;

    Request(RequestEnum requestType, String... args) {
        this.requestType = requestType;
        this.args = args;
    }

    String buildPath() {
        if (args != null) {
            // Arguments fill the placeholders in order: METHOD_CONFIRM_TRANSACTION_V3 with "42"
            // gives "transactions/42/confirm". Too few arguments make String.format throw; extra
            // ones are ignored.
            return String.format(requestType.path, (Object[]) args);
        } else {
            // Without arguments a template containing %s comes back with the placeholder still in
            // it.
            return requestType.path;
        }
    }

    /**
     * For new Request(type) Java picks this constructor over the varargs one, so args is null
     * rather than an empty array.
     */
    Request(RequestEnum requestType) {
        this.requestType = requestType;
    }

    public RequestEnum getRequestType() {
        return requestType;
    }

    public String[] getArgs() {
        return args;
    }

    protected enum RequestEnum {

        /**
         * The whole path is taken from the first argument.
         */
        ANY("%s", false, false),
        METHOD_HEALTH_CHECK("health_check/", true, true),
        METHOD_REGISTER_FINGERPRINT("reg_fingerprint/", true, true),
        METHOD_REGISTER_PUBLIC_KEY("reg_pubkey/", true, true),
        METHOD_REGISTER_DEVICE("reg_device/", true, true),
        METHOD_GET_TRANSACTIONS("get_transactions/", true, true),
        METHOD_GET_TRANSACTION_DATA("get_transaction_data/", true, true),
        METHOD_CONFIRM_TRANSACTION("confirm_transaction/", true, true),
        METHOD_DECLINE_TRANSACTION("decline_transaction/", true, true),
        METHOD_INVALID_PASSWORD("password_invalid/", true, true),
        METHOD_KEY_DELETED("key_deleted/", true, true),
        METHOD_ROOT_DETECTED("root_detected/", true, true),
        METHOD_HIGH_RISK_APPS_DETECTED("high_risk_apps_detected/", true, true),
        METHOD_ACTIVATION_CODE_INCORRECT("activation_code_incorrect/", true, true),

        /**
         * These empty templates make buildPath return an empty string.
         */
        METHOD_REGISTER("", true, true),
        METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY("", true, true),
        METHOD_GET_SCORING_SETTINGS("scoring/android", true, true),
        METHOD_GET_TRANSACTIONS_V3("transactions/get_list", true, true),
        METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3("transactions/get_autoconfirm_list", true, true),
        METHOD_AUTOCONFIRM_TRANSACTION_V3("transactions/%s/autoconfirm", true, true),
        METHOD_GET_TRANSACTION_DATA_V3("transactions/%s/get_data", true, true),
        METHOD_GET_BINARY_DATA_V3("transactions/%s/get_binary_data", true, true),
        METHOD_CONFIRM_TRANSACTION_V3("transactions/%s/confirm", true, true),
        METHOD_DECLINE_TRANSACTION_V3("transactions/%s/decline", true, true),
        METHOD_REMOTE_TEMPLATES_V3("remote/templates", true, true),
        METHOD_GET_TEMPLATES_V3("templates", true, true),
        METHOD_EVENT_V3("events", true, true),
        /**
         * Marked as needing neither authentication nor a signature; the leading %s segment must be
         * supplied as an argument.
         */
        METHOD_LOQ_GET_TRANSACTION_ID_V3("%s/client/getTransactionId", false, false),

        /**
         * Key update and key activation need a signature but no authentication.
         */
        METHOD_KEY_UPDATE_V4("update", false, true),
        METHOD_GET_OPERATIONS_V4("operations/get_list", true, true),
        METHOD_GET_OPERATION_DATA_V4("operations/%s/get_data", true, true),
        METHOD_PROCESS_OPERATION_V4("operations/%s/process", true, true),
        METHOD_PKI_GET_CERTIFICATE_STATUS_V4("pki/get_certificate_status", true, true),
        METHOD_KEY_RENEW_CHALLENGE_V4("key/renew/challenge", true, true),
        METHOD_KEY_RENEW_RESPONSE_V4("key/renew/response", true, true),
        METHOD_KEY_RENEW_REGISTER_V4("key/renew/register", true, true),


        METHOD_KEY_ACTIVATE_V6("key/activate", false, true),
        METHOD_KEY_CREDENTIALS_GET_SALT_V6("key/credentials/get_salt", true, true),
        METHOD_KEY_CREDENTIALS_AUTH_V6("key/credentials/auth", true, true),
        METHOD_KEY_CREDENTIALS_SET_V6("key/credentials/set", true, true),


        /**
         * Each test template needs one argument per %s; TEST_METHOD_CONFIRM_TRANSACTION_V5, for
         * example, needs four.
         */
        TEST_METHOD_CREATE_USER_V5("%s/%s/users", false, false),
        TEST_METHOD_CREATE_TRANSACTION_V5("%s/%s/users/%s/transactions", false, false),
        TEST_METHOD_CREATE_OPERATION_V5("%s/%s/users/%s/operations", false, false),
        TEST_METHOD_CONFIRM_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/confirm", false, false),
        TEST_METHOD_DECLINE_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/decline", false, false),
        TEST_METHOD_CREATE_LOGIN_SESSION_ID("%s/int/system/loginUser", false, false),
        TEST_METHOD_GET_LOGIN_QR_CODE("%s/ext/site/status", false, false),
        TEST_METHOD_CREATE_CERTIFICATE("%s/%s/users/%s/pki/create_certificate", false, false);


        private final String path;
        private final boolean requiresAuth;
        private final boolean requiresSignature;



        RequestEnum(String path, boolean requiresAuth, boolean requiresSignature) {
            this.path = path;
            this.requiresAuth = requiresAuth;
            this.requiresSignature = requiresSignature;
        }

        protected static String removeSlashes(String text) {
            // Strips every slash, e.g. "health_check/" becomes "health_check".
            return text.replace("/", "");
        }

        protected String getPath() {
            return this.path;
        }

        protected boolean isRequiresAuth() {
            return this.requiresAuth;
        }

        protected boolean isRequiresSignature() {
            return this.requiresSignature;
        }


    }
}
