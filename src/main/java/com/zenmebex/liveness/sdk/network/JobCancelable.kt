/*
 * Wraps a coroutine Job in a JobCanceler so it can be handed out as a Cancelable.
 */
package com.zenmebex.liveness.sdk.network

import kotlinx.coroutines.Job

fun Job.asCancelable(): JobCanceler = JobCanceler(this)
