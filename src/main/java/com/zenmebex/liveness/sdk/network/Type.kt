/*
 * Which kind of credentials an OzConnection carries: a token or a login-password pair.
 */
package com.zenmebex.liveness.sdk.network

enum class Type {
    TOKEN,
    CREDENTIALS
}
