/*
 * Gson fills this class from an activation response: a token, a message and a code.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class LicenseActivationResponse(
    @SerializedName("activationToken")
    val activationToken: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("code")
    val code: String
)
