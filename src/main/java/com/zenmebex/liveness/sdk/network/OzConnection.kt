package com.zenmebex.liveness.sdk.network

import api.dto.Token

/**
 * Connection settings for a server; which fields are filled depends on type, as the factory
 * methods below show.
 */
data class OzConnection(
    val baseUrl: String,
    val type: Type,
    val username: String? = null,
    internal val accessToken: String? = null,
    internal val refreshToken: String? = null,
    internal val expireDate: Long? = null,
    internal val password: String? = null
) {

    companion object {
        /**
         * Creates OzConnection from login-password
         * @param host The url of the server you want to connect
         * @param username login of your user
         * @param password password of your user
         */
        @JvmStatic
        fun fromCredentials(host: String, username: String, password: String) = OzConnection(
            baseUrl = host,
            type = Type.CREDENTIALS,
            username = username,
            password = password
        )

        /**
         * Creates OzConnection from service token.
         * @param host The url of the server you want to connect
         * @param token Your service token
         */
        @JvmStatic
        fun fromServiceToken(host: String, token: String): OzConnection {
            // A service token carries no refresh token or expiry date, so both stay null.
            return OzConnection(
                baseUrl = host,
                type = Type.TOKEN,
                accessToken = token
            )
        }

        /**
         * Builds a connection from a server-issued token; the token's expireToken becomes
         * refreshToken here.
         */
        internal fun fromToken(host: String, token: Token): OzConnection {
            return OzConnection(
                baseUrl = host,
                type = Type.TOKEN,
                accessToken = token.accessToken,
                refreshToken = token.expireToken,
                expireDate = token.expireDate,
            )
        }
    }
}
