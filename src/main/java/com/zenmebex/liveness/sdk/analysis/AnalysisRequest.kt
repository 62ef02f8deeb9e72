package com.zenmebex.liveness.sdk.analysis

import analysis.AnalysisUploader
import app.image.OnDeviceAnalyzer
import app.logging.Logger
import auth.jwt.MediaFiles
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.exceptions.NoAnalysisException
import com.zenmebex.liveness.sdk.exceptions.NoMediaInAnalysisException
import com.zenmebex.liveness.sdk.exceptions.OzException

/**
 * Класс для формирования запроса на анализ
 *
 */
class AnalysisRequest private constructor(
    var analyses: List<Analysis>,
    var mediaSet: Set<OzAbstractMedia>,
    internal val folderMeta: HashMap<String, String>,
    val folderId: String?,
) {


    class Builder {
        private val analyses = arrayListOf<Analysis>()
        /**
         * LinkedHashSet drops a media added twice and keeps insertion order, which sets the upload
         * order.
         */
        private val mediaList = LinkedHashSet<OzAbstractMedia>()
        private val folderMeta = hashMapOf<String, String>()
        private var folderId: String? = null

        /**
         * Adds analyses to execute
         *
         */
        fun addAnalyses(vararg analyses: Analysis) = apply {
            // Each analysis goes through addAnalysis, so one with empty media throws midway and
            // leaves the preceding ones in the builder.
            for (analysis in analyses) {
                addAnalysis(analysis)
            }
        }

        /**
         * Adds a metadata to a folder in server
         *
         */
        fun addFolderMeta(vararg metaData: Pair<String, String>) = apply {
            metaData.forEach {
                // A repeated key overwrites the earlier value; the last pair with that key wins.
                this.folderMeta[it.first] = it.second
            }
        }

        /**
         * Adds metadata to a folder in server
         *
         */
        fun addFolderMeta(metaData: Map<String, String>) = apply {
            // Same overwrite rule as the vararg overload: keys in the given map replace existing
            // ones.
            this.folderMeta.putAll(metaData)
        }

        /**
         * Adds analysis to execute
         *
         * @param analysis analysis to execute
         * @throws NoMediaInAnalysisException if no medias for analysis was set
         */
        fun addAnalysis(analysis: Analysis) = apply {
            // Rejects an analysis with no media at the moment it is added, so a later build()
            // never sees one; earlier analyses from the same vararg or list call stay added.
            if (analysis.mediaList.isEmpty()) throw NoMediaInAnalysisException(analysis)
            analyses.add(analysis)
        }

        /**
         * Adds analyses to execute
         *
         * @param analyses analyses to execute
         *
         * @throws NoMediaInAnalysisException if no medias for analysis was set
         */
        fun addAnalyses(analyses: List<Analysis>) = apply {
            analyses.forEach { addAnalysis(it) }
        }

        /**
         * Sets mediaList for upload
         *
         * @return [Builder]
         */
        fun uploadMedia(media: OzAbstractMedia): Builder {
            mediaList.add(media)
            return this
        }

        /**
         * Sets mediaList for upload
         *
         * @param list [OzAbstractMedia] list
         * @return [Builder]
         */
        fun uploadMedia(list: List<OzAbstractMedia>): Builder {
            mediaList.addAll(list)
            return this
        }

        /**
         * Sets mediaList for upload
         *
         * @param medias [OzAbstractMedia]
         * @return [Builder]
         */
        fun uploadMedia(vararg medias: OzAbstractMedia): Builder {
            mediaList.addAll(medias)
            return this
        }

        /**
         * Sets id for folder
         *
         */
        fun setFolderId(folderId: String?) = apply {
            // Null is accepted and clears a previously set id.
            this.folderId = folderId
        }

        /**
         * Builds [AnalysisRequest]
         *
         * @throws [NoAnalysisException] if there are no [AnalysisRequest.analyses] and no [AnalysisRequest.mediaSet]
         */
        fun build(): AnalysisRequest {
            // A request is valid with media only (upload without analysis) or analyses only; it is
            // rejected only when both are empty.
            if (mediaList.isEmpty() && analyses.isEmpty()) {
                throw NoAnalysisException()
            }
            // The builder's own collections are passed by reference, so further calls on this
            // Builder after build() change the built request's analyses, media and folder
            // metadata.
            return AnalysisRequest(analyses, mediaList, folderMeta, folderId)
        }
    }

    /**
     * Listener for analysis uploading. Has three callbacks: [onSuccess], [onError], [onStatusChange]
     */
    interface AnalysisListener {

        /**
         * Calls when analyses successfully ran
         *
         * @param result [RequestResult]
         */
        fun onSuccess(result: RequestResult)

        /**
         * Called when analysis has failed with an error
         *
         * @param error [OzException]
         */
        fun onError(error: OzException)

        /**
         * Calls when analysis status changes
         *
         * @param status - [AnalysisStatus]
         */
        fun onStatusChange(status: AnalysisStatus) {}
    }

    /**
     * Status States
     */
    sealed class AnalysisStatus {

        /**
         * Uploading status
         *
         * @property media media in upload
         * @property uploadCount total count of uploaded media
         * @property index media number in upload queue
         * @property from total count of media in queue
         * @property percentage percentage loaded for media
         */
        data class UploadingMedia @JvmOverloads constructor(
            val media: OzAbstractMedia,
            val index: Int,
            val from: Int,
            val uploadCount: Int,

            val percentage: Int? = null
        ) : AnalysisStatus()

        /**
         * Starting analysis status
         */
        object RunningAnalysis : AnalysisStatus()
    }

    /**
     * Runs the request
     *
     * @param listener [AnalysisListener]. Handles response
     * @return [Cancelable] that allows task to be cancelled
     * @see [AnalysisListener]
     */
    fun run(listener: AnalysisListener): Cancelable {
        // A new uploader is built for every call, so running the same request twice starts two
        // independent uploads.
        return AnalysisUploader(
            OzLivenessSDK.service,
            Logger,
            OnDeviceAnalyzer,
            OzLivenessSDK.config,
            OzLivenessSDK.coroutineScope,
            MediaFiles
        ).runAnalysis(
            this,
            listener
        )
    }

    /**
     * Runs the request
     *
     * @param resultListener function, called on success request end. [RequestResult]
     * @param errorListener function, called on failure request end. [OzException]
     * @param onStatusUpdateListener function, that informs about uploading status
     *
     * @return [Cancelable] that allows task to be cancelled
     */
    fun run(
        resultListener: (RequestResult) -> Unit,
        errorListener: (Exception) -> Unit,
        onStatusUpdateListener: ((status: AnalysisStatus) -> Unit)? = null,
    ): Cancelable {
        // Adapts plain functions to AnalysisListener; errors reach errorListener as OzException
        // even though its parameter type is the wider Exception.
        return this.run(
            object : AnalysisListener {
                override fun onSuccess(result: RequestResult) {
                    resultListener(result)
                }

                override fun onError(error: OzException) {
                    errorListener(error)
                }

                override fun onStatusChange(status: AnalysisStatus) {
                    // Without a status function, status changes are dropped silently.
                    onStatusUpdateListener?.invoke(status)
                }
            }
        )
    }

}
