/*
 * Extends IllegalStateException with a fixed message about a missing login token.
 */
package com.zenmebex.liveness.sdk.exceptions

class TokenException : IllegalStateException("Token is null. Please execute login and receive token")
