/*
 * A shared no-op status callback that discards every status change it receives.
 */
package com.zenmebex.liveness.sdk.core

object IgnoreStatusChange : (String?) -> Unit {
    override fun invoke(status: String?) {}
}
