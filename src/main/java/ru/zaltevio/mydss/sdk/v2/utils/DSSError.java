/*
 * Represents an SDK failure as a numeric type code, a native error code and a readable message.
 * The message is resolved once, at construction, from Android string resources. Each constructor
 * picks the message in its own way: from the type code, from the native code, from a given string,
 * or from a file path. When no Context is passed, the code borrows one from the MyDss singleton,
 * so messages are localized only when that singleton exists and holds a context; otherwise a fixed
 * text or an empty string is stored. All fields are final, so an instance never changes after it
 * is built.
 */
package ru.zaltevio.mydss.sdk.v2.utils;

import android.content.Context;

import java.io.File;

import ru.zaltevio.mydss.sdk.v2.MyDss;
import ru.zaltevio.mydss.sdk.v2.R;

/**
 * Instances are the values passed to the error methods of the handler interfaces below, such as
 * DSSErrorHandler and DSSErrorsHandler.
 */
public class DSSError {

    /**
     * Type codes run without gaps from 0 to 51, and the Context constructor's switch has a case
     * for each one. A code with no case, or any other int, still builds an error but gets the
     * message "Unspecified error type". Even DSS_ERROR_OK (0) is turned into an error object with
     * its own resource message.
     */
    public static final int DSS_ERROR_OK = 0;
    public static final int DSS_ERROR_GENERAL = 1;
    public static final int DSS_ERROR_ACTIVATION_CODE_EMPTY = 2;
    public static final int DSS_ERROR_NAME_EMPTY = 3;
    public static final int DSS_ERROR_PASS_EMPTY = 4;
    public static final int DSS_ERROR_PASS_INCORRECT = 5;
    public static final int DSS_ERROR_STORAGE_OPERATION_FAILED = 6;
    public static final int DSS_ERROR_NAME_EXISTS = 7;
    public static final int DSS_ERROR_MAX_RECORDS_COUNT_EXCEEDED = 8;
    public static final int DSS_ERROR_USER_NOT_FOUND = 9;
    public static final int DSS_ERROR_ACTIVATION_CODE_INCORRECT = 10;
    public static final int DSS_ERROR_HARDWARE_DECRYPTION = 11;
    public static final int DSS_ERROR_PASS_POLICY_MISMATCH = 12;
    public static final int DSS_ERROR_USER_NOT_READY_TO_SIGN = 13;
    public static final int DSS_ERROR_KEYFLAGS_CORRUPTED = 14;
    public static final int DSS_ERROR_ALREADY_ACTIVATED = 15;
    public static final int DSS_ERROR_ACTIVITY_WAS_CLOSED = 16;
    public static final int DSS_ERROR_PASSWORD_ALREADY_SUBMITTED = 17;
    public static final int DSS_ERROR_QR_TYPE_INVALID = 18;
    public static final int DSS_ERROR_KEY_STATUS_INVALID = 19;
    public static final int DSS_ERROR_QR_DOES_NOT_MATCH_USER = 20;
    public static final int DSS_ERROR_USER_CANCELED = 21;
    public static final int DSS_ERROR_NO_ROOT_CERT_FOUND = 22;
    public static final int DSS_ERROR_MISSING_DEVICE_TOKEN = 23;
    public static final int DSS_ERROR_NO_CONTEXT_PASSED = 24;
    public static final int DSS_ERROR_CRYPTOGRAPHY_UTILS_UNINITIALIZED = 25;
    public static final int DSS_ERROR_SDK_UNINITIALIZED = 26;
    public static final int DSS_ERROR_APP_IS_BLOCKED = 27;
    public static final int DSS_ERROR_SDK_ALREADY_INITIALIZED = 28;
    public static final int DSS_ERROR_DEVICE_STATUS_INCORRECT = 29;
    public static final int DSS_ERROR_DEVICE_NOT_FOUND = 30;
    public static final int DSS_ERROR_FORGOT_PASSWORD = 31;
    public static final int DSS_ERROR_VERIFICATION_DECLINED = 32;
    public static final int DSS_ERROR_ALIEN_QR_CODE_SCANNED = 33;
    public static final int DSS_ERROR_BAD_ARGUMENTS = 34;
    public static final int DSS_ERROR_KEY_PAIR_DOES_NOT_EXIST = 35;
    public static final int DSS_ERROR_UI_INITIALIZATION_FAILED = 36;
    public static final int DSS_ERROR_NATIVE_FUNCTION_FAILED = 37;
    public static final int DSS_ERROR_HARDWARE_ENCRYPTION = 38;
    public static final int DSS_ERROR_NATIVE_LIBRARIES_NOT_LOADED = 39;
    public static final int DSS_ERROR_REGISTRATION_INTERRUPTED = 40;
    public static final int DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT = 41;
    public static final int DSS_ERROR_UI_CUSTOM_VIEW_NOT_FOUND = 42;
    public static final int DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED = 43;
    public static final int DSS_ERROR_BACKUP_CORRUPTED = 44;
    public static final int DSS_ERROR_BACKUP_INCOMPLETE = 45;
    public static final int DSS_ERROR_FILE_ACCESS = 46;
    public static final int DSS_ERROR_KEYS_NOT_EXPORTABLE = 47;
    public static final int DSS_ERROR_PERMISSION_NOT_GRANTED = 48;
    public static final int DSS_ERROR_LIST_CERTIFICATES_WITH_DEVICE = 49;
    public static final int DSS_ERROR_CANNOT_OPEN_NFC_SETTINGS = 50;
    public static final int DSS_ERROR_PUK_NOT_SET = 51;

    /**
     * Stored exactly as given; no constructor checks it against the DSS_ERROR_* range, except the
     * File constructor, which sets it itself.
     */
    private final int type;
    /**
     * Zero unless the (type, nativeErrorCode) constructor was used. A caller can also pass 0
     * there, so a zero value does not show which constructor built the error.
     */
    private final int nativeErrorCode;
    /**
     * Resolved once at construction. It is null only if the (type, String) constructor is given
     * null, and empty when the native or File constructor found no context.
     */
    private final String message;

    /**
     * Delegates with a null context, so the message comes from the MyDss singleton's context if
     * one is available.
     */
    public DSSError(int type) {
        this(null, type);
    }

    /**
     * Prints type and message but not nativeErrorCode, so two errors that differ only in native
     * code print the same text.
     */
    @Override
    public String toString() {
        return "DSSError{" + "type=" + type + ", message='" + message + '\'' + '}';
    }

    /**
     * Resolves the message from type alone. For example, type 5 with a context yields the
     * dsssdk_dialog_internal_error_password_incorrect resource, type 99 yields "Unspecified error
     * type", and any type with no context anywhere yields "No context available".
     */
    public DSSError(Context context, int type) {
        this.type = type;
        this.nativeErrorCode = 0;
        // A null argument is replaced by the singleton's context. Checking getInstance for null
        // first avoids dereferencing before the SDK object exists.
        if (context == null) {
            context = MyDss.getInstance() == null ? null : MyDss.getInstance().getContext();
        }
        if (context != null) {
            // The switch is keyed only on type; nativeErrorCode was just set to 0, so no case here
            // can describe a real native failure.
            switch (type) {
                case DSS_ERROR_OK: // 0
                    message = context.getString(R.string.dsssdk_internal_error_ok);
                    break;
                case DSS_ERROR_GENERAL: // 1
                    message = context.getString(R.string.dsssdk_internal_error_general);
                    break;
                case DSS_ERROR_ACTIVATION_CODE_EMPTY: // 2
                    message = context.getString(R.string.dsssdk_internal_error_activation_code_empty);
                    break;
                case DSS_ERROR_NAME_EMPTY: // 3
                    message = context.getString(R.string.dsssdk_internal_error_key_name_empty);
                    break;
                case DSS_ERROR_PASS_EMPTY: // 4
                    message = context.getString(R.string.dsssdk_internal_error_password_empty);
                    break;
                case DSS_ERROR_PASS_INCORRECT: // 5
                    message = context.getString(R.string.dsssdk_dialog_internal_error_password_incorrect);
                    break;
                case DSS_ERROR_STORAGE_OPERATION_FAILED: // 6
                    message = context.getString(R.string.dsssdk_internal_error_storage_operation_failed);
                    break;
                case DSS_ERROR_NAME_EXISTS: // 7
                    message = context.getString(R.string.dsssdk_internal_error_key_name_exists);
                    break;
                case DSS_ERROR_MAX_RECORDS_COUNT_EXCEEDED: // 8
                    message = context.getString(R.string.dsssdk_internal_error_max_records_count_exceeded);
                    break;
                case DSS_ERROR_USER_NOT_FOUND: // 9
                    message = context.getString(R.string.dsssdk_internal_error_user_not_found);
                    break;
                case DSS_ERROR_ACTIVATION_CODE_INCORRECT: // 10
                    message = context.getString(R.string.dsssdk_internal_error_wrong_activation_code);
                    break;
                case DSS_ERROR_HARDWARE_DECRYPTION: // 11
                    message = context.getString(R.string.dsssdk_internal_error_hardware_decryption);
                    break;
                case DSS_ERROR_PASS_POLICY_MISMATCH: // 12
                    message = context.getString(R.string.dsssdk_internal_error_password_policy_mismatch);
                    break;
                case DSS_ERROR_USER_NOT_READY_TO_SIGN: // 13
                    message = context.getString(R.string.dsssdk_internal_error_password_required);
                    break;
                case DSS_ERROR_KEYFLAGS_CORRUPTED: // 14
                    message = context.getString(R.string.dsssdk_internal_error_key_flags_corrupted);
                    break;
                case DSS_ERROR_ALREADY_ACTIVATED: // 15
                    message = context.getString(R.string.dsssdk_internal_error_key_already_activated);
                    break;
                case DSS_ERROR_ACTIVITY_WAS_CLOSED: // 16
                    message = context.getString(R.string.dsssdk_internal_error_ui_closed);
                    break;
                case DSS_ERROR_PASSWORD_ALREADY_SUBMITTED: // 17
                    message = context.getString(R.string.dsssdk_internal_error_password_already_submitted);
                    break;
                case DSS_ERROR_QR_TYPE_INVALID: // 18
                    message = context.getString(R.string.dsssdk_internal_error_wrong_qr);
                    break;
                case DSS_ERROR_KEY_STATUS_INVALID: // 19
                    message = context.getString(R.string.dsssdk_internal_error_key_status_invalid);
                    break;
                case DSS_ERROR_QR_DOES_NOT_MATCH_USER: // 20
                    message = context.getString(R.string.dsssdk_internal_error_qr_mismatch);
                    break;
                case DSS_ERROR_USER_CANCELED: // 21
                    message = context.getString(R.string.dsssdk_internal_error_cancelled);
                    break;
                case DSS_ERROR_NO_ROOT_CERT_FOUND: // 22
                    message = context.getString(R.string.dsssdk_internal_error_no_root_certificate_found);
                    break;
                case DSS_ERROR_MISSING_DEVICE_TOKEN: // 23
                    message = context.getString(R.string.dsssdk_internal_error_missing_device_token);
                    break;
                case DSS_ERROR_NO_CONTEXT_PASSED: // 24
                    message = context.getString(R.string.dsssdk_internal_error_no_context_passed);
                    break;
                case DSS_ERROR_CRYPTOGRAPHY_UTILS_UNINITIALIZED: // 25
                    message = context.getString(R.string.dsssdk_internal_error_initializing_csp);
                    break;
                case DSS_ERROR_SDK_UNINITIALIZED: // 26
                    message = context.getString(R.string.dsssdk_internal_error_initializing_sdk);
                    break;
                case DSS_ERROR_APP_IS_BLOCKED: // 27
                    message = context.getString(R.string.dsssdk_internal_error_sdk_is_blocked);
                    break;
                case DSS_ERROR_SDK_ALREADY_INITIALIZED: // 28
                    message = context.getString(R.string.dsssdk_internal_error_sdk_already_initialized);
                    break;
                case DSS_ERROR_DEVICE_STATUS_INCORRECT: // 29
                    message = context.getString(R.string.dsssdk_internal_error_device_status_invalid);
                    break;
                case DSS_ERROR_DEVICE_NOT_FOUND: // 30
                    message = context.getString(R.string.dsssdk_internal_error_device_not_found);
                    break;
                case DSS_ERROR_FORGOT_PASSWORD: // 31
                    message = context.getString(R.string.dsssdk_internal_error_forgot_password);
                    break;
                case DSS_ERROR_VERIFICATION_DECLINED: // 32
                    message = context.getString(R.string.dsssdk_internal_error_verification_declined);
                    break;
                case DSS_ERROR_ALIEN_QR_CODE_SCANNED: // 33
                    message = context.getString(R.string.dsssdk_internal_error_alien_qr_code_scanned);
                    break;
                case DSS_ERROR_BAD_ARGUMENTS: // 34
                    message = context.getString(R.string.dsssdk_internal_error_method_misused);
                    break;
                case DSS_ERROR_KEY_PAIR_DOES_NOT_EXIST: // 35
                    message = context.getString(R.string.dsssdk_internal_error_key_pair_not_found);
                    break;
                case DSS_ERROR_UI_INITIALIZATION_FAILED: // 36
                    message = context.getString(R.string.dsssdk_internal_error_ui_not_initialized);
                    break;
                case DSS_ERROR_NATIVE_FUNCTION_FAILED: // 37
                    // This constructor knows no native code, so the error-code format string is
                    // filled with 0.
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_code, 0);
                    break;
                case DSS_ERROR_HARDWARE_ENCRYPTION: // 38
                    message = context.getString(R.string.dsssdk_internal_error_hardware_encryption);
                    break;
                case DSS_ERROR_NATIVE_LIBRARIES_NOT_LOADED: // 39
                    message = context.getString(R.string.dsssdk_internal_error_native_libraries_not_loaded);
                    break;
                case DSS_ERROR_REGISTRATION_INTERRUPTED: // 40
                    message = context.getString(R.string.dsssdk_internal_error_registration_interrupted);
                    break;
                case DSS_ERROR_UI_CUSTOM_LAYOUT_INCORRECT: // 41
                    message = context.getString(R.string.dsssdk_internal_error_custom_ui_incorrect);
                    break;
                case DSS_ERROR_UI_CUSTOM_VIEW_NOT_FOUND: // 42
                    message = context.getString(R.string.dsssdk_internal_error_custom_ui_view_not_found);
                    break;
                case DSS_ERROR_CRYPTOGRAPHY_OPERATION_FAILED: // 43
                    message = context.getString(R.string.dsssdk_internal_error_cryptography_operation_failed);
                    break;
                case DSS_ERROR_BACKUP_CORRUPTED: // 44
                    message = context.getString(R.string.dsssdk_internal_error_backup_corrupted);
                    break;
                case DSS_ERROR_BACKUP_INCOMPLETE: // 45
                    message = context.getString(R.string.dsssdk_internal_error_backup_incomplete);
                    break;
                case DSS_ERROR_FILE_ACCESS: // 46
                    // No file is known here, so "?" fills the path slot of the same format string
                    // that the File constructor fills with a real path.
                    message = context.getString(R.string.dsssdk_internal_error_file_access, "?");
                    break;
                case DSS_ERROR_KEYS_NOT_EXPORTABLE: // 47
                    message = context.getString(R.string.dsssdk_internal_error_keys_not_exportable);
                    break;
                case DSS_ERROR_PERMISSION_NOT_GRANTED: // 48
                    message = context.getString(R.string.dsssdk_internal_error_permission_not_granted);
                    break;
                case DSS_ERROR_LIST_CERTIFICATES_WITH_DEVICE: // 49
                    message = context.getString(R.string.dsssdk_internal_error_list_certs_with_device);
                    break;
                case DSS_ERROR_CANNOT_OPEN_NFC_SETTINGS: // 50
                    message = context.getString(R.string.dsssdk_internal_error_nfc_settings_unavailable);
                    break;
                case DSS_ERROR_PUK_NOT_SET: // 51
                    message = context.getString(R.string.dsssdk_internal_error_puk_not_set);
                    break;
                default:
                    message = "Unspecified error type";
            }
        } else {
            // Reached when neither the argument nor the singleton supplied a context. This text is
            // fixed and does not come from a resource.
            message = "No context available";
        }
    }

    /**
     * Stores type as given but builds the message from nativeErrorCode alone, so the two are not
     * checked against each other. This constructor never accepts a caller's context, and without
     * one it stores "" rather than the "No context available" text.
     */
    public DSSError(int type, int nativeErrorCode) {
        this.type = type;
        this.nativeErrorCode = nativeErrorCode;
        // Only the singleton's context is used; if MyDss has no instance yet, the message ends up
        // empty.
        Context context = MyDss.getInstance() == null ? null : MyDss.getInstance().getContext();
        if (context != null) {
            // Each listed native code maps to a named resource string, most of them wrapped in the
            // with_error_description format. Any other code, for example 5, is formatted into the
            // with_error_code string, so the raw number stays visible in the message.
            switch (nativeErrorCode) {
                case -2146893819:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_bad_data));
                    break;
                case -2146893809:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_container_exists));
                    break;
                case -2146893802:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_key_not_exists));
                    break;
                case -2146893798:
                    // This case, like the removed_card and user_cancelled cases, uses its string
                    // directly, without the description wrapper.
                    message = context.getString(R.string.dsssdk_native_error_not_opened_container);
                    break;
                case -2146893795:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_dll_failed));
                    break;
                case -2146435028:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_no_certificate));
                    break;
                case -2146434967:
                    message = context.getString(R.string.dsssdk_native_error_removed_card);
                    break;
                case -2146434965:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_wrong_pin));
                    break;
                case -2146434962:
                    message = context.getString(R.string.dsssdk_native_error_user_cancelled);
                    break;
                case 87:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_invalid_parameter));
                    break;
                case 240:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_description,
                            context.getString(R.string.dsssdk_native_error_jni));
                    break;
                default:
                    message = context.getString(R.string.dsssdk_internal_error_native_function_failed_with_error_code, nativeErrorCode);
            }
        } else {
            // Empty, unlike the "No context available" text stored by the Context constructor.
            message = "";
        }
    }

    /**
     * Uses the given message as is, with no resource lookup and no context needed. The stored
     * message is null if the caller passes null.
     */
    public DSSError(int type, String message) {
        this.type = type;
        this.nativeErrorCode = 0;
        this.message = message;
    }

    /**
     * Always builds a DSS_ERROR_FILE_ACCESS error whose message embeds file.getPath(). The file
     * must be non-null whenever a context exists, because getPath is then called on it. Without a
     * context, the path is not recorded anywhere.
     */
    public DSSError(File file) {
        Context context = MyDss.getInstance() == null ? null : MyDss.getInstance().getContext();
        this.type = DSS_ERROR_FILE_ACCESS;
        this.nativeErrorCode = 0;
        if (context == null) {
            message = "";
        } else {
            message = context.getString(R.string.dsssdk_internal_error_file_access, file.getPath());
        }
    }

    /**
     * Returns the text fixed at construction. Resources are not read again, so a later locale
     * change does not alter it.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns 0 for every error not built through the (type, nativeErrorCode) constructor.
     */
    public int getNativeErrorCode() {
        return nativeErrorCode;
    }

    /**
     * Returns the stored code for comparison with the DSS_ERROR_* constants; errors built from a
     * File always return DSS_ERROR_FILE_ACCESS.
     */
    public int getType() {
        return type;
    }

}
