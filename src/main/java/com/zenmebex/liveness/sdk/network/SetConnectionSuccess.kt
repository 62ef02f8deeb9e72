/*
 * Success callback that reports the access token to the listener, substituting an empty string for
 * a null token.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.core.StatusListener
import api.dto.Token

internal class SetConnectionSuccess(
    private val statusListener: StatusListener<String>?
) : (Token?) -> Unit {
    override fun invoke(token: Token?) {
        statusListener?.onSuccess(token?.accessToken.orEmpty())
    }
}
