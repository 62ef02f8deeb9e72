/*
 * Handles a successful analysis request by recording a result event, clearing the client id and
 * delivering the RequestResult to the listener.
 */
package analysis

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import app.logging.LogEvent
import app.logging.Logger

class SuccessNotifyLambda(private val owner: AnalysisUploader,
                          private val listener: AnalysisRequest.AnalysisListener): (RequestResult) -> Unit {

    override fun invoke(result: RequestResult) = with(owner) {
        ozLogger.recordEvent(LogEvent.EventType.ANALYSIS_REQUEST_RESULT,
                LogEvent.Context(requestResult = result))
        // Shared static state, cleared before the listener sees the result.
        Logger.clientId = null
        listener.onSuccess(result)
    }

}
