/*
 * Internal Gson model of an error body; the code, message and details may each be missing.
 */
package api.dto

import com.google.gson.annotations.SerializedName

internal data class ErrorResponse(
    @SerializedName("error_code")
    var errorCode: Int?,
    @SerializedName("error_message")
    var errorMessage: String?,
    @SerializedName("error_details")
    var errorDetails: String?
)
