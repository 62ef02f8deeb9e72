/*
 * Adapts two-number upload progress callbacks into UploadingMedia statuses for one media item,
 * tagged with its index and the list size.
 */
package analysis

import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia

class UploadProgressLambda(
        private val statusCallback: (AnalysisRequest.AnalysisStatus) -> Unit,
        private val media: OzAbstractMedia,
        private val mediaIndex: Int,
        private val mediaList: List<OzAbstractMedia>): (Int, Int) -> Unit {

    /**
     * Example: mediaIndex 1 in a three-item list with progress 40 and 10 reports
     * UploadingMedia(media, 1, 3, 40, 10).
     */
    override fun invoke(uploadProgress: Int, requestProgress: Int) =
            statusCallback(AnalysisRequest.AnalysisStatus.UploadingMedia(media,
                    mediaIndex,
                    mediaList.count(),
                    uploadProgress,
                    requestProgress))

}
