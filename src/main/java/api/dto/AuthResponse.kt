/*
 * Gson model of a login result carrying session and token data and an optional nested user
 * profile. Every property is a var, so the parsed object can be changed after deserialization.
 */
package api.dto

import com.google.gson.annotations.SerializedName

/**
 * sessionId and accessToken have non-null Kotlin types. Gson sets fields reflectively, though, so
 * a missing key can leave them at 0 or null.
 */
data class AuthResponse(
    @SerializedName("session_id")
    var sessionId: Int,
    @SerializedName("user_id")
    var userId: String?,
    @SerializedName("access_token")
    var accessToken: String,
    @SerializedName("expire_token")
    var expireToken: String?,
    @SerializedName("expire_date")
    var expireDate: Double?,
    @SerializedName("user")
    var user: User?
) {
    /**
     * Only userId is declared non-null. The other profile fields, including the admin and service
     * flags, may each be absent.
     */
    data class User(
        @SerializedName("user_id")
        var userId: String,
        @SerializedName("user_type")
        var userType: String?,
        @SerializedName("first_name")
        var firstName: String?,
        @SerializedName("last_name")
        var lastName: String?,
        @SerializedName("middle_name")
        var middleName: String?,
        @SerializedName("email")
        var email: String?,
        @SerializedName("company_id")
        var companyId: String?,
        @SerializedName("is_admin")
        var isAdmin: Boolean?,
        @SerializedName("is_service")
        var isService: Boolean?
    )
}
