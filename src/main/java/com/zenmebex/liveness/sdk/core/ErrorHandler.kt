/*
 * Callback contract that receives a Throwable through onError from whoever reports the failure.
 */
package com.zenmebex.liveness.sdk.core

interface ErrorHandler {
    fun onError(throwable: Throwable)
}
