/*
 * Runs a set of analyses in two stages: on-device analyses first, then the remaining ones against
 * a remote folder. runAnalysis launches runRequest in the shared coroutine scope and hands the
 * outcome to the listener. runRequest keeps a fixed order: validate the folder id, run on-device
 * analyses, choose the media to upload, upload it with any best-shot or frame variants, register
 * the analyses against the uploaded media ids, then poll for results under a time limit. Media
 * files still held in the request's media set are deleted once the remote stage ends, whether it
 * succeeds or throws.
 */
package analysis

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest.AnalysisListener
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest.AnalysisStatus
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest.AnalysisStatus.RunningAnalysis
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.Analysis.SizeReductionStrategy
import com.zenmebex.liveness.sdk.analysis.entity.Analysis.Type
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.analysis.entity.Resolution
import com.zenmebex.liveness.sdk.analysis.entity.SourceMedia
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.createListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia.OzDocumentPhoto
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia.OzShotSet
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia.OzVideo
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.network.JobCanceler
import com.zenmebex.liveness.sdk.network.ZenmeBexService
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest
import com.zenmebex.liveness.sdk.network.model.AnalysesRequest.AnalyseRequest
import com.zenmebex.liveness.sdk.network.model.Media
import app.json.launchRequest
import auth.jwt.MediaFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import app.logging.LogEvent.Context.AnalysisRequest as AnalysisRequest2
import app.logging.Logger
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import app.image.OnDeviceAnalyzer
import java.io.FileInputStream

class AnalysisUploader(
    internal val service: ZenmeBexService,
    internal val ozLogger: Logger,
    private val onDeviceAnalyzer: OnDeviceAnalyzer,
    private val config: OzConfig,
    private val coroutineScope: CoroutineScope,
    private val fileHelper: MediaFiles,
) {

    /**
     * The success value is cast to RequestResult before SuccessNotifyLambda receives it; the
     * returned JobCanceler comes straight from launchRequest.
     */
    fun runAnalysis(
        analysisRequest: AnalysisRequest,
        listener: AnalysisListener,
    ): JobCanceler = launchRequest(
        coroutineScope = coroutineScope,
        request = RunRequestLambda(this, analysisRequest, listener),
        statusListener = createListener(
            onSuccess = { SuccessNotifyLambda(this, listener)(it as RequestResult) },
            onFailure = FailureNotifyLambda(this, listener)
        )
    )

    private fun runSuccess(
        listener: AnalysisListener,
        result: RequestResult
    ) {
        listener.onSuccess(result)
    }

    private fun runFailure(
        listener: AnalysisListener,
        exception: OzException
    ) {
        listener.onError(exception)
    }

    private suspend fun runRequest(
        analysisRequest: AnalysisRequest,
        statusListener: StatusForwardLambda
    ): List<AnalysisResult> {
        // Validation runs before any analysis or network call, so a blank folder id fails the
        // request before anything has started.
        validateFolderId(analysisRequest)

        // partition keeps the input order within each group, so on-device results come back in
        // request order.
        val (onDeviceAnalyses, remoteAnalyses) = analysisRequest.analyses
            .partition { it.mode == Analysis.Mode.ON_DEVICE }
        val onDevice = runOnDeviceAnalyses(statusListener, ArrayList(onDeviceAnalyses))
        // On this early return the media files are not deleted, because deleteMediaFiles is called
        // only in the finally block of the remote stage.
        if (remoteAnalyses.isEmpty()) {
            return onDevice
        }

        // Works on a copy because processResults removes every media it has handled. Only the
        // entries still left in the set are deleted in finally.
        val mediaSet = analysisRequest.mediaSet.toMutableSet()
        try {
            val (folderId, sourceMedias) = uploadMedia(
                mediaList = processResults(onDevice, mediaSet),
                mediaMeta = analysisRequest.folderMeta,
                folderId = analysisRequest.folderId,
                statusCallback = statusListener
            )
            val analysesMap = addFolderAnalyzes(analyses = remoteAnalyses, folderId = folderId, mediaList = sourceMedias)

            return onDevice + uploadWithTimeout(
                folderId = folderId,
                map = analysesMap,
                list = sourceMedias
            )
        } finally {
            deleteMediaFiles(mediaSet)
        }
    }

    /**
     * Collects only the variants (best shot and frame archive) of each analysis's media, not the
     * media themselves. A media shared by several analyses adds its variants once per analysis.
     */
    internal fun collectMedia(analyses: List<Analysis>): ArrayList<OzAbstractMedia> {
        val mediaList = ArrayList<OzAbstractMedia>()
        val collection = analyses
            .map { analysis ->
                val media = analysis.mediaList
                    .map { media -> buildMediaVariants(media) }
                    .flatten()
                media
            }

        collection.forEach {
            mediaList.addAll(it)
        }
        return mediaList
    }

    /**
     * Returns one result per analysis in input order. RunningAnalysis is reported before each one
     * runs. A thrown error becomes a result that carries the throwable instead of stopping the
     * loop, and DOCUMENTS always ends that way.
     */
    internal fun runOnDeviceAnalyses(
        statusCallback: StatusForwardLambda,
        analyses: List<Analysis>,
    ): ArrayList<AnalysisResult> {
        val analysesResults = ArrayList<AnalysisResult>(analyses.size)
        analyses.forEach { analysis ->
            statusCallback.invoke(RunningAnalysis)
            runCatching {
                when (analysis.type) {
                    Type.QUALITY -> onDeviceAnalyzer.runQualityAnalysis(analysis)
                    Type.BIOMETRY -> onDeviceAnalyzer.runBiometryAnalysis(analysis)
                    Type.DOCUMENTS -> throw OzException("Not supported")
                }
            }.onFailure {
                analysesResults.add(AnalysisResult(throwable = it, analysis = analysis))
            }.onSuccess {
                analysesResults.add(it)
            }
        }
        return analysesResults
    }

    /**
     * Chooses the upload form of each source media behind an on-device result. Entries without an
     * analysis, a strategy or a source media are skipped. Any media left in mediaSet that no
     * result touched is appended unchanged. Example: with video A and photo B, a SUCCESS result on
     * A with UPLOAD_BEST_SHOT gives [A's best shot, or A if it has none, B].
     */
    internal suspend fun processResults(
        results: ArrayList<AnalysisResult>,
        mediaSet: MutableSet<OzAbstractMedia>
    ): List<OzAbstractMedia> {
        val filteredMedia = results.flatMap { result ->
            result.resultMedia.mapNotNull { resultMedia ->
                val analysis = result.analysis ?: return@mapNotNull null
                val sizeReductionStrategy =
                    analysis.strategy ?: return@mapNotNull null
                val sourceMedia = resultMedia.sourceMedia.ozMedia ?: return@mapNotNull null
                mediaSet.remove(sourceMedia)

                var media: OzAbstractMedia? = sourceMedia
                // The strategy applies only to videos whose media resolution is SUCCESS and whose
                // overall resolution is not FAILED. Every other media keeps the original, even
                // under UPLOAD_NOTHING.
                if (sourceMedia.isVideo &&
                    resultMedia.resolution == Resolution.SUCCESS &&
                    result.resolution != Resolution.FAILED
                ) {
                    media = when (sizeReductionStrategy) {
                        SizeReductionStrategy.UPLOAD_ORIGINAL -> media
                        SizeReductionStrategy.UPLOAD_COMPRESSED ->
                            runCatching { with(fileHelper) { sourceMedia.compressVideo() } }.getOrElse { sourceMedia }
                        SizeReductionStrategy.UPLOAD_BEST_SHOT ->
                            (sourceMedia as? OzVideo)?.bestShotMedia ?: sourceMedia
                        SizeReductionStrategy.UPLOAD_NOTHING -> null
                    }
                }

                media?.apply {
                    // Adds the on-device confidence to the upload metadata, using an empty string
                    // when there is no score.
                    metaData += mapOf(
                        "on-device-liveness-confidence" to (resultMedia.confidenceScore?.toString() ?: "")
                    )
                }
            }
        }.toMutableList()
        filteredMedia.addAll(mediaSet)
        return filteredMedia
    }

    internal fun deleteMediaFiles(mediaSet: Set<OzAbstractMedia>) {
        // Each deletion error is swallowed, so one failing file does not stop the rest from being
        // deleted.
        mediaSet.forEach {
            runCatching {
                it.mediaFile.delete()
            }
        }
    }

    internal suspend fun uploadMedia(
        mediaList: List<OzAbstractMedia>,
        mediaMeta: HashMap<String, String>,
        folderId: String?,
        statusCallback: StatusForwardLambda
    ): Pair<String, List<SourceMedia>> {
        //Create a folder if none was passed by the user
        val resultFolderId = folderId ?: service.addFolderInternal(mediaMeta).folderId
        val remoteFileList = service.getFolder(resultFolderId).media
        val attachedFileList = ArrayList<OzAbstractMedia>()

        //Attach media variants
        mediaList.forEach { media ->
            attachedFileList.addAll(listOf(media) + buildMediaVariants(media))
        }

        //Drop media with duplicate file names
        val uploadList = ArrayList<OzAbstractMedia>()
        val fileNames = HashSet<String>()
        // Keeps the first media for each file name. Later items with the same name are dropped,
        // even if they are different objects.
        attachedFileList.forEach { media ->
            if (fileNames.add(media.mediaFile.name)) {
                uploadList.add(media)
            }
        }

        //Upload files that are not on the server yet
        val mediaUploadRequest = ArrayList<Media?>()
        // Media whose file name already matches a server file's originalName is not uploaded
        // again.
        val pendingMedia = uploadList.filter { media ->
            val serverFileNames = remoteFileList.map { it.originalName }
            !serverFileNames.contains(media.mediaFile.name)
        }.map { media ->
            //Compress video if it's needed
            if (media.isVideo && media.mediaFile.length() >= 10_000_000) {
                runCatching { with(fileHelper) { media.compressVideo() } }.getOrElse { media }
            } else {
                media
            }
        }
        // Uploads run one after another. The index and the full pending list go to the progress
        // lambda, and null upload responses are dropped below.
        pendingMedia.forEachIndexed { index, media ->
            mediaUploadRequest.add(
                element = service.uploadMediaInternal(
                    folderId = resultFolderId,
                    media = media,
                    uploadListener = UploadProgressLambda(statusCallback, media, index, pendingMedia)
                )
            )
        }

        //Combine all remote media
        val allRemoteMedia = remoteFileList + mediaUploadRequest.filterNotNull()

        // Remote media is matched back to mediaList by file name. Variants and server files with
        // no matching name get a null ozMedia, so addFolderAnalyzes cannot assign them to any
        // analysis.
        return Pair(resultFolderId, allRemoteMedia.map { media ->
            val ozMedia = mediaList.firstOrNull { it.mediaFile.name == media.originalName }
            SourceMedia(ozMedia, media.mediaId, media.mediaType, media.tags, media.originalName)
        })
    }

    /**
     * Returns zero, one or two extra media, and only for an OzVideo whose matching config flag is
     * set: a selfie photo built from the best-shot path, and a zip of three frames.
     */
    fun buildMediaVariants(media: OzAbstractMedia): List<OzAbstractMedia> {
        val bestShot = if (config.sendBestShot && media is OzVideo) {
            media.bestShotPath?.let { bestShotPath ->
                OzDocumentPhoto(
                    tag = OzMediaTag.PhotoSelfie,
                    photoPath = bestShotPath,
                    metaData = mapOf("supp_frame_type" to "supp_bestshot")
                )
            }
        } else {
            null
        }
        val onDeviceFrames = if (config.sendOnDeviceFrames && media is OzVideo) {
            // Any exception while extracting or zipping yields no frame archive rather than
            // failing the analysis.
            runCatching {
                val metadataRetriever = MediaMetadataRetriever().apply {
                    FileInputStream(media.videoPath).use { setDataSource(it.fd) }
                }
                // The duration is read in milliseconds and multiplied by 1,000 to get the
                // microseconds that getFrameAtTime expects. If it is missing, all three frames are
                // taken at time 0.
                val duration =
                    (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLong() ?: 0) * 1_000

                // Frames are taken at the start, the middle and the end. Example: 4,000 ms gives
                // 0, 2,000,000 and 4,000,000 µs, or 1,600,000 µs for the middle frame of
                // VideoSelfieScan. Frames that cannot be read are skipped, and the rest are scaled
                // to 240x320 without filtering.
                val frames = listOf(
                    0L,
                    (duration / if (media.tag == OzMediaTag.VideoSelfieScan) 2.5 else 2.0).toLong(),
                    duration
                ).mapNotNull { metadataRetriever.getFrameAtTime(it, MediaMetadataRetriever.OPTION_CLOSEST) }
                    .map { Bitmap.createScaledBitmap(it, 240, 320, false) }

                metadataRetriever.release()
                MediaFiles.zipBitmaps(OzLivenessSDK.requireContext, frames)
            }.getOrNull()?.let { frameZip ->
                if (frameZip.exists() && frameZip.length() > 0) {
                    OzShotSet(
                        tag = media.tag,
                        archivePath = frameZip.absolutePath,
                        additionalTags = listOf(),
                        metaData = mapOf("supp_frame_type" to "supp_ondeviceframe")
                    )
                } else {
                    null
                }
            }
        } else {
            null
        }
        return listOf(bestShot, onDeviceFrames)
            .filterNotNull()
    }

    internal fun validateFolderId(request: AnalysisRequest) {
        // Only a non-null but blank id is rejected. For example, null passes while "" or "  "
        // throws.
        if (request.folderId != null && request.folderId.isNullOrBlank()) {
            throw OzException(
                message = "Please provide a non-empty folderId. Note that the setFolderId method is " +
                        "only required when you intend to add media to a specific folder.",
            )
        }
    }

    /**
     * Registers one remote analysis per entry, each with the server ids of the source media that
     * belong to that analysis.
     */
    internal suspend fun addFolderAnalyzes(
        analyses: List<Analysis>,
        folderId: String,
        mediaList: List<SourceMedia>,
    ): Map<String?, Analysis> {

        var analysesRequest = ArrayList<AnalyseRequest>(analyses.size)
        analyses.forEachIndexed { index, analysis ->
            val analysesMediaList = mediaList
                .filter { sourceMedia -> analysis.mediaList.contains(sourceMedia.ozMedia) }
                .mapNotNull { sourceMedia -> sourceMedia.mediaId }
            // The list index is sent as metadata so that the response entries can be matched back
            // to their analysis below.
            analysesRequest.add(AnalyseRequest(
                type = analysis.type.name,
                metaData = mapOf("index" to index),
                sourceMedia = analysesMediaList,
                params = analysis.params
            ))
        }
        var requestResponse =
            service.addFolderAnalyzesInternal(folderId, AnalysesRequest(analysesRequest))

        return analyses.mapIndexed { index, analysis ->
            val analysesResult = requestResponse.firstOrNull { (it.metaData?.get("index") as? Number)?.toInt() == index }
                ?: requestResponse.getOrNull(index)
            analysesResult?.analyseId to analysis
        }.toMap()
    }

    /**
     * Builds the log-context view of a request, using an empty string for a media without a tag.
     */
    internal fun buildUploadRequest(request: AnalysisRequest): AnalysisRequest2 {
        val analysesRequest = request.analyses.map { analysis ->
            AnalysisRequest2.Analysis(
                type = analysis.type.name,
                mode = analysis.mode.name,
                media = analysis.mediaList.map { media -> media.mediaName }
            )
        }

        val mediaList = request.mediaSet.map { media ->
            AnalysisRequest2.Media(
                tag = media.tag?.name ?: "",
                path = media.mediaFile.path,
                name = media.mediaName
            )
        }

        return AnalysisRequest2(
            analysesRequest,
            mediaList,
            request.folderMeta,
            request.folderId
        )
    }

    internal suspend fun uploadWithTimeout(
        folderId: String,
        map: Map<String?, Analysis>,
        list: List<SourceMedia>
    ): List<AnalysisResult> = withTimeout(120_000L) {
        pollAnalyses(folderId, map, list)
    }
}

/**
 * Callback type through which runOnDeviceAnalyses and uploadMedia report progress.
 */
typealias StatusForwardLambda = (AnalysisStatus) -> Unit
