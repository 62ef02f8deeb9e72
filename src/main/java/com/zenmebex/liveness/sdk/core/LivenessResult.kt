/*
 * Closed set of outcomes a liveness run can end with: optional media on success, a numeric code
 * plus optional message on error, or the user closing or timing out.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

sealed class LivenessResult {

    data class Success(val media: List<OzAbstractMedia>?) : LivenessResult() {
        override fun toString(): String {
            return "Success(media=$media)"
        }
    }

    data class Error(val errorCode: Int, val error: String?) :
        LivenessResult() {
        override fun toString(): String {
            return "Error(errorCode=$errorCode, error=$error)"
        }
    }

    object UserClosed : LivenessResult()

    object Timeout : LivenessResult()
}
