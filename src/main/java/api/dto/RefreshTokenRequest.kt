/*
 * Holds the single expire token that Gson writes under the "expire_token" key.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class RefreshTokenRequest(
    @SerializedName("expire_token")
    var expireToken: String = ""
)
