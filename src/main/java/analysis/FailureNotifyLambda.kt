/*
 * Handles a failed analysis request by logging the exception message and stack trace, clearing the
 * client id, then passing the exception to the listener.
 */
package analysis

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.exceptions.OzException
import kotlin.stackTraceToString
import app.logging.Logger

class FailureNotifyLambda(private val owner: AnalysisUploader,
                          private val listener: AnalysisRequest.AnalysisListener): (OzException) -> Unit {

    override fun invoke(e: OzException) = with(owner) {
        ozLogger.logMessage("OzLivenessSDK", "Analysis request failure - ${e.message}, " +
                "trace - ${e.stackTraceToString()}")
        // Shared static state, reset here just as SuccessNotifyLambda resets it.
        Logger.clientId = null
        listener.onError(e)
    }

}
