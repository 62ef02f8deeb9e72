/*
 * Error callback that forwards an OzException to the status listener's onError, and does nothing
 * when no listener was given.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.exceptions.OzException

internal class SetConnectionError(
    private val statusListener: StatusListener<String>?,
) : (OzException) -> Unit {
    override fun invoke(exception: OzException) {
        statusListener?.onError(exception)
    }
}
