/*
 * Integer result codes the liveness flow reports, with errors from 3 upward and codes 14 to 32
 * describing license checks. isOnlineLicenseResultCode lets callers tell license failures apart
 * from other errors.
 */
package com.zenmebex.liveness.sdk.core

object OzLivenessResultCode {
    /**
     * Same value as Activity.RESULT_OK, so LivenessResultContract reads a run ending with this
     * code as Success.
     */
    const val SUCCESS = -1
    const val ERROR = 3
    const val VIDEO_RECORD_ERROR = 5
    const val ATTEMPTS_EXHAUSTED_ERROR = 4
    const val NO_ACTIONS_ERROR = 6
    const val FORCE_CLOSED = 7
    const val DEVICE_HAS_NO_FRONT_CAMERA = 8
    const val DEVICE_HAS_NO_MAIN_CAMERA = 9
    const val DEVICE_CAMERA_CONFIGURATION_NOT_SUPPORTED = 10

    const val FACE_ALIGNMENT_TIMEOUT = 12
    const val USER_CLOSED_LIVENESS = 13

    // License check errors
    const val INVALID_LICENSE_SERVER_REQUEST = 14
    const val CHECK_LICENSE_TEMPORARY_ERROR = 15
    const val CHECK_LICENSE_TIMEOUT = 16
    const val INVALID_LICENSE_PRODUCT_ID = 17
    const val LICENSE_REVOKED = 18
    const val INVALID_LICENSE_KEY = 19
    const val LICENSE_EXPIRED = 20
    const val LICENSE_SUSPENDED = 21
    const val LICENSE_METER_ATTRIBUTE_LIMIT_REACHED = 22
    const val LICENSE_SERVER_NO_CONNECTION = 23
    const val LICENSE_FRAUD_DETECTED = 24

    /**
     * Still matched by isOnlineLicenseResultCode, so a result carrying 25 is classed as a license
     * code.
     */
    @Deprecated("Use CHECK_LICENSE_UNKNOWN_ERROR", ReplaceWith("OzLivenessResultCode.CHECK_LICENSE_UNKNOWN_ERROR"))
    const val INVALID_LICENSE_SERVER_RESPONSE = 25
    const val CHECK_LICENSE_UNKNOWN_ERROR = 26
    const val INVALID_LICENSE_DATA = 27
    const val SYNC_CHECK_LICENSE_METHOD_USED = 28
    const val LICENSE_BUNDLE_ERROR = 29
    const val LICENSE_NOT_INITIALIZED = 30
    const val LICENSE_PARSE_ERROR = 31
    const val LICENSE_ACTIVATION_LIMIT_REACHED = 32

    /**
     * SECURITY_ERROR (33) lies outside 14..32, so isOnlineLicenseResultCode returns false for it,
     * as it does for null or any code it does not list.
     */
    const val SECURITY_ERROR = 33

    /** Whether [code] is one of the license check result codes (14..32). */
    @JvmStatic
    fun isOnlineLicenseResultCode(code: Int?) =
        code == INVALID_LICENSE_SERVER_REQUEST ||
                code == CHECK_LICENSE_TEMPORARY_ERROR ||
                code == CHECK_LICENSE_TIMEOUT ||
                code == INVALID_LICENSE_PRODUCT_ID ||
                code == LICENSE_REVOKED ||
                code == INVALID_LICENSE_KEY ||
                code == LICENSE_EXPIRED ||
                code == LICENSE_SUSPENDED ||
                code == LICENSE_METER_ATTRIBUTE_LIMIT_REACHED ||
                code == LICENSE_SERVER_NO_CONNECTION ||
                code == LICENSE_FRAUD_DETECTED ||
                code == INVALID_LICENSE_SERVER_RESPONSE ||
                code == CHECK_LICENSE_UNKNOWN_ERROR ||
                code == INVALID_LICENSE_DATA ||
                code == SYNC_CHECK_LICENSE_METHOD_USED ||
                code == LICENSE_BUNDLE_ERROR ||
                code == LICENSE_NOT_INITIALIZED ||
                code == LICENSE_PARSE_ERROR ||
                code == LICENSE_ACTIVATION_LIMIT_REACHED
}
