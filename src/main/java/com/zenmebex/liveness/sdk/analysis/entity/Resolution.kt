package com.zenmebex.liveness.sdk.analysis.entity

/**
 * Describes server decision about particular [Analysis].
 */
enum class Resolution {
    /**
     * Analysis completed successfully.
     */
    SUCCESS,

    /**
     * Analysis completed successfully, but user must be verified
     * manually on operator side.
     */
    OPERATOR_REQUIRED,

    /**
     * Analysis failed.
     */
    DECLINED,

    /**
     * Failed to complete the analysis due to an error.
     */
    FAILED
}
