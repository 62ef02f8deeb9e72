/*
 * Single-method contract for anything whose running work can be stopped through cancel.
 */
package com.zenmebex.liveness.sdk.core

interface Cancelable {
    fun cancel()
}
