/*
 * Builds a listener from success and failure lambdas only. Status changes are dropped through
 * IgnoreStatusChange.
 */
@file:JvmName("StatusListenerFactory")

package com.zenmebex.liveness.sdk.core

import com.zenmebex.liveness.sdk.exceptions.OzException

fun createListener(
    onSuccess: (Any?) -> Unit,
    onFailure: (OzException) -> Unit
) = CallbackStatusListener(
    onSuccess,
    onFailure,
    IgnoreStatusChange
)
