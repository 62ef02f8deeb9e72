/*
 * Pairs an access token with an optional expire token and expiry value, both null when absent.
 */
package api.dto

data class Token(
        val accessToken: String,
        val expireToken: String? = null,
        val expireDate: Long? = null
)
