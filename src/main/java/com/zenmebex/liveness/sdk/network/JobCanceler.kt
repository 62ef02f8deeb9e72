/*
 * Adapter that cancels the wrapped coroutine Job, and with it the Job's children, when cancelled.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.core.Cancelable
import kotlinx.coroutines.Job

class JobCanceler(val job: Job) : Cancelable {
    override fun cancel() {
        job.cancel()
    }
}
