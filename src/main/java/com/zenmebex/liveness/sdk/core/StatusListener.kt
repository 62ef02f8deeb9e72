/*
 * Callback contract for asynchronous results. Status updates are optional and ignored by default.
 */
package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.exceptions.OzException

interface StatusListener<T> {
    fun onStatusChanged(status: String?) {}
    fun onSuccess(result: T)
    fun onError(error: OzException)
}
