/*
 * Adapts three plain function callbacks to the StatusListener interface, passing each success,
 * error and status change to the matching function unchanged.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.exceptions.OzException

class CallbackStatusListener(
    @JvmField val onSuccess: (Any?) -> Unit,
    @JvmField val onError: (OzException) -> Unit,
    @JvmField val onStatusChanged: (String?) -> Unit
) : StatusListener<Any?> {
    override fun onError(error: OzException) = this.onError.invoke(error)
    override fun onStatusChanged(status: String?) = this.onStatusChanged.invoke(status)
    override fun onSuccess(result: Any?) = this.onSuccess.invoke(result)
}
