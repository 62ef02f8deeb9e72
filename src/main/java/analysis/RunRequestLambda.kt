/*
 * Runs one analysis request as a suspend function and returns its RequestResult. Analyses are
 * split by mode, and on-device and hybrid ones run locally first. Server media, media returned by
 * processResults and, when logged in, on-device media are then uploaded to a folder. Hybrid
 * results with unsuccessful media become new analyses that run on the server alongside the server
 * analyses. Every return goes through complete, which computes the overall resolution and deletes
 * the request's media files.
 */
package analysis

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.exceptions.TokenException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.logging.LogEvent

class RunRequestLambda(private val owner: AnalysisUploader,
                       private val request: AnalysisRequest,
                       private val listener: AnalysisRequest.AnalysisListener): suspend () -> RequestResult {
    override suspend fun invoke(): RequestResult = with(owner) {

        validateFolderId(request)
        // Each status is posted to Dispatchers.Main in a new scope, so listener callbacks run on
        // the main thread whichever thread reports the status.
        val statusCallback: (AnalysisRequest.AnalysisStatus) -> Unit = { status: AnalysisRequest.AnalysisStatus ->
            CoroutineScope(
                Dispatchers.Main).launch { listener.onStatusChange(status) }
        }
        val analyses = request.analyses
        val serverAnalyses = analyses.filter { it.mode == Analysis.Mode.SERVER_BASED }
        val hybridAnalyses = analyses.filter { it.mode == Analysis.Mode.HYBRID }
        val onDeviceAnalyses = analyses.filter { it.mode == Analysis.Mode.ON_DEVICE }
        val allMedia = analyses.flatMap { it.mediaList }

        // One invalid media aborts the whole request with IllegalStateException before anything is
        // logged or run.
        allMedia.forEach { if (!it.validate()) error("Media files validation failed") }

        ozLogger.recordEvent(LogEvent.EventType.ANALYSIS_REQUEST_RUN,
                LogEvent.Context(analysisRequest = buildUploadRequest(request)))

        // Run the on-device and hybrid analyses first.
        val onDeviceResults = runOnDeviceAnalyses(statusCallback, onDeviceAnalyses)
        // Hybrid analyses use the same local path; their results later decide which media still
        // needs the server.
        val hybridResults = runOnDeviceAnalyses(statusCallback, hybridAnalyses)
        val serverMedia = serverAnalyses.flatMap { it.mediaList }

        // Process the hybrid results against the request media.
        val mediaSet = request.mediaSet.toMutableSet()
        // processResults gets a mutable copy, so whatever it changes never touches
        // request.mediaSet itself.
        val failedMedia = processResults(hybridResults, mediaSet)
        val failedMediaLists = failedMedia

        // Media to upload: server media, processed hybrid media and, when logged in, on-device media.
        var newMedia = serverMedia + failedMediaLists
        // On-device media joins the upload only when the SDK is logged in; otherwise it stays
        // local.
        if (OzLivenessSDK.isLoggedIn) newMedia += collectMedia(onDeviceAnalyses)

        // Nothing to upload.
        if (newMedia.isEmpty()) return complete(null, onDeviceResults + hybridResults)
        // Login is checked only after finding something to upload, so purely local requests need
        // no token.
        if (!service.isLoggedIn) throw TokenException()

        // Else upload media.
        val (folder, folderAccessToken) = uploadMedia(
            newMedia,
            request.folderMeta,
            folderId = request.folderId,
            statusCallback = statusCallback)

        // Create new analyses for media that the hybrid results did not handle successfully;
        // results without such media are kept as they are.
        val completedHybridResults = mutableListOf<AnalysisResult>()
        // Example: a hybrid result with one SUCCESS and two FAILED media yields a new analysis
        // over the two failed media, keeping the successful one as keepMedia. A result whose media
        // all succeeded is kept unchanged. Failed media without ozMedia are dropped.
        val createdAnalyses = hybridResults.mapNotNull { result ->
            val (lostMedia, keepMedia) = result.resultMedia.partition { it.resolution != Resolution.SUCCESS }
            if (lostMedia.isNotEmpty()) {
                Analysis(
                    result.type,
                    result.mode,
                    lostMedia.mapNotNull { it.sourceMedia.ozMedia },
                    result.params ?: emptyMap()).apply { this.keepMedia = keepMedia }
            } else {
                completedHybridResults.add(result)
                null
            }
        }

        // If there are neither server analyses nor created analyses.
        if (serverAnalyses.isEmpty() && createdAnalyses.isEmpty()) {
            return complete(folder, onDeviceResults + completedHybridResults)
        }

        statusCallback(AnalysisRequest.AnalysisStatus.RunningAnalysis)
        val analysesWithEncryption =
                addFolderAnalyzes(serverAnalyses + createdAnalyses, folder, folderAccessToken)

        val result = uploadWithTimeout(folder, analysesWithEncryption, folderAccessToken)

        // Server results come first, then completed hybrid results, then on-device results.
        return complete(folder, result + completedHybridResults + onDeviceResults)
    }

    private fun complete(folder: String?, results: List<AnalysisResult>): RequestResult = with(owner) {
        // The greatest resolution by enum order wins, so an empty result list gives FAILED.
        val requestResolution = results.map { it.resolution }.maxOrNull() ?: Resolution.FAILED
        // Runs on each return path, so media files are removed once a result exists.
        deleteMediaFiles(request.mediaSet)
        return RequestResult(folder, requestResolution, results)
    }
}
