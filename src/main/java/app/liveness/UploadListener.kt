/*
 * Receives the outcome of uploading one failed-action video: success logs the file name with the
 * destination folder and records an action-failed event carrying that folder id, while an error is
 * only logged as a message with no event recorded.
 */
package app.liveness

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import app.logging.LogEvent
import app.logging.LogEvent.EventType
import com.zenmebex.liveness.sdk.exceptions.OzException
import java.io.File

internal class UploadListener(
    private val owner: BaseLivenessSession,
    private val file: File,
) : AnalysisRequest.AnalysisListener {
    override fun onSuccess(result: RequestResult) {
        val folderId = result.folderId
        owner.logger.logMessage(owner.logTag, "Action failed: video uploaded success ${file.name} to folder $folderId")
        owner.logger.recordEvent(EventType.ACTION_FAILED, LogEvent.Context(folderId = folderId))
    }

    override fun onError(error: OzException) =
        owner.logger.logMessage(owner.logTag, "Action failed: upload error ${file.name}: $error")
}
