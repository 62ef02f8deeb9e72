/*
 * Gson-mapped login request body that nests a nullable email and password under a "credentials"
 * key.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("credentials")
    val credentials: Credentials?
)

{
    data class Credentials(
        @SerializedName("email")
        val email: String?,
        @SerializedName("password")
        val password: String?
    )
}
