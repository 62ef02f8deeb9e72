/*
 * Waits until the server has finished every analysis in a folder, then merges each remote analysis
 * with the locally known analysis and uploaded media into one result. Polling rereads the folder
 * every two seconds, with no retry limit, while any entry reports isProcessing true. Each remote
 * entry is matched to its local analysis by analyseId, and its media to the processed uploads by
 * mediaId.
 */
package analysis

import app.json.gson
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.analysis.entity.ResultMedia
import com.zenmebex.liveness.sdk.analysis.entity.SourceMedia
import kotlinx.coroutines.delay

internal suspend fun AnalysisUploader.pollAnalyses(
    folder: String,
    initialAnalyses: Map<String?, Analysis>,
    processedMedia: List<SourceMedia>
): List<AnalysisResult> {
    // Poll the folder until the server has finished processing every analysis
    delay(2000)
    var remoteAnalyses = service.getAnalyzesForFolderInternal(folder)
    while (remoteAnalyses.any { it.isProcessing == true }) {
        delay(2000)
        remoteAnalyses = service.getAnalyzesForFolderInternal(folder)
    }
    return remoteAnalyses.map { remoteAnalysis ->
        val localAnalysis = initialAnalyses[remoteAnalysis.analyseId]
        // The resolution name is matched case-insensitively; a null or unknown value becomes
        // FAILED.
        val resolution = Resolution.values().find {
            it.name.equals(remoteAnalysis.resolution, true)
        } ?: Resolution.FAILED
        val media: List<ResultMedia>? =
            localAnalysis?.mediaList?.map { quality ->
                val local = processedMedia.find { it.ozMedia == quality }
                val result = remoteAnalysis.resultsMedia?.find {
                    // A server result is paired with a processed upload whose mediaId matches
                    // either its source image or its source video id.
                    it.sourceImageId == local?.mediaId || it.sourceVideoId == local?.mediaId
                }
                ResultMedia(
                    resolution,
                    localAnalysis.type,
                    false,
                    local ?: SourceMedia(quality),
                    result?.resultsData?.confidenceSpoofing?.toFloat()
                )
            }?.plus(localAnalysis.keepMedia)

        AnalysisResult(
            resolution = resolution,
            type = localAnalysis?.type ?: Analysis.Type.QUALITY,
            mode = localAnalysis?.mode ?: Analysis.Mode.SERVER_BASED,
            resultMedia = media ?: listOf(),
            confidenceScore = when {
                // Biometry takes the biometry confidence; other types take the analysis spoofing
                // confidence, or else the highest per-media score, so media scores 0.2 and 0.7
                // give 0.7.
                localAnalysis?.type == Analysis.Type.BIOMETRY -> remoteAnalysis.resultsData?.confidenceBiometry
                else -> remoteAnalysis.resultsData?.confidenceSpoofing ?: media?.mapNotNull { it.confidenceScore }
                    ?.maxOrNull()
            }?.toFloat(),
            analysisId = remoteAnalysis.analyseId,
            error = AnalysisResult.AnalysisError(
                message = remoteAnalysis.errorMessage,
                apiErrorCode = remoteAnalysis.errorCode
            ).takeIf { resolution == Resolution.FAILED },
            serverRawResponse = gson.toJson(remoteAnalysis)
        )
    }
}
