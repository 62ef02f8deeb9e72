/*
 * Error handler that writes an OzException's full stack trace to the logger under the
 * OzLivenessSDK tag.
 */
package com.zenmebex.liveness.sdk.network

import com.zenmebex.liveness.sdk.exceptions.OzException
import app.logging.Logger

internal object AbFlagsErrorLogger : (OzException) -> Unit {
    override fun invoke(exception: OzException) {
        Logger.logMessage("OzLivenessSDK", "error by retrieving ABTesting Configuration: ${exception.stackTraceToString()}")
    }
}
