package app.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import app.gesture.InferenceOutput
import app.logging.LogEvent
import app.logging.Logger
import com.zenmebex.liveness.sdk.analysis.entity.Analysis
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.exceptions.OzException
import java.util.zip.ZipFile
import liveness.models.AlitaScoreRunner
import liveness.models.SteveModelRunner

/**
 * Runs the QUALITY (liveness) and BIOMETRY (face match) analyses on the device: the liveness model
 * scores a frame of each media, the face-match model compares the aligned faces of two media.
 */
object OnDeviceAnalyzer {
    /**
     * Lazy delegates: each model is built on first access and then reused for every analysis.
     */
    private val livenessModel by lazy { AlitaScoreRunner() }
    private val matchModel by lazy { SteveModelRunner() }

    /** Starts loading both models in the background, so that the first analysis does not wait. */
    fun preloadModels() {
        // Reading each property builds its model now, on the calling thread, so the first analysis
        // does not pay that cost.
        livenessModel
        matchModel
    }

    /** Each media passes when its spoofing score stays below the threshold (params "threshold", 0.5). */
    fun runQualityAnalysis(analysis: Analysis): AnalysisResult {
        val threshold = threshold(analysis)
        // One entry per distinct media, holding (passed, score).
        val scores = analysis.mediaList.associateWith { media ->
            val score = livenessModel.infer(frameOf(media))
            (score < threshold) to score
        }
        // all() is true on an empty map, so an analysis with no media is failed explicitly instead
        // of passing.
        val passed = scores.isNotEmpty() && scores.values.all { it.first }
        // The reported score is the highest, that is worst, spoofing score; it is null when there
        // are no media.
        return result(analysis, "alita", passed, scores.values.maxOfOrNull { it.second }, threshold, scores)
    }

    /** The first two media match when the similarity of their aligned faces reaches the threshold. */
    fun runBiometryAnalysis(analysis: Analysis): AnalysisResult {
        // Only the first two media are compared; any further media are ignored.
        if (analysis.mediaList.size < 2) throw OzException("Biometry needs two media")
        val threshold = threshold(analysis)
        val (first, second) = analysis.mediaList.take(2).map { alignedFace(frameOf(it)) }
        val score = matchModel.infer(first to second)
        return result(analysis, "steve", score >= threshold, score, threshold, null)
    }

    /**
     * A missing or non-numeric "threshold" falls back to 0.5; for example, a Double 0.7 becomes
     * 0.7f.
     */
    private fun threshold(analysis: Analysis) = (analysis.params["threshold"] as? Number)?.toFloat() ?: 0.5f

    private fun result(
        analysis: Analysis, model: String, passed: Boolean, score: Float?, threshold: Float,
        scores: Map<OzAbstractMedia, Pair<Boolean, Float>>?,
    ): AnalysisResult {
        Logger.recordEvent(
            LogEvent.EventType.ON_DEVICE_ANALYSIS_RESULT,
            LogEvent.Context(
                analysisType = analysis.type.name, modelName = model, totalScore = score,
                isSuccess = passed, threshold = threshold.toDouble(),
                analysisMedia = analysis.mediaList.map { it.mediaFile.name },
            ),
        )
        return AnalysisResult(passed, analysis, score, scores)
    }

    /** A still of the media: the best shot or first frame of a video, the photo, a shot set's first image. */
    private fun frameOf(media: OzAbstractMedia): Bitmap = when (media) {
        is OzAbstractMedia.OzDocumentPhoto -> BitmapFactory.decodeFile(media.photoPath)
        is OzAbstractMedia.OzVideo -> media.bestShotPath?.let(BitmapFactory::decodeFile)
            ?: MediaMetadataRetriever().run {
                // finally releases the retriever even when setDataSource or getFrameAtTime throws.
                try {
                    setDataSource(media.mediaFile.absolutePath)
                    // A frame at time 0; a null result falls through to the "No image" exception.
                    getFrameAtTime(0)
                } finally {
                    release()
                }
            }
        is OzAbstractMedia.OzShotSet -> ZipFile(media.archivePath).use { zip ->
            zip.entries().toList().firstOrNull()?.let { BitmapFactory.decodeStream(zip.getInputStream(it)) }
        }
    } ?: throw OzException("No image in ${media.mediaFile.name}")

    /** The face cut to the 112x112 template by the detector's first three landmarks. */
    private fun alignedFace(frame: Bitmap): Bitmap {
        val detector = OzLivenessSDK.podiumAnalyzer
        val outputs = detector.detect(frame)
        // At least three landmarks are needed. A "confidence" output below 0.5 rejects the face,
        // while a missing one counts as 1.
        val landmarks = outputs.values.filterIsInstance<InferenceOutput.FacialLandmarksOutput>()
            .firstOrNull()?.data?.takeIf { it.size >= 3 }
            ?.takeUnless { ((outputs["confidence"] as? InferenceOutput.FloatOutput)?.data ?: 1f) < 0.5f }
            ?: throw OzException("No face found")
        // Landmarks are in detector input pixels; dividing by the input size gives 0..1, e.g. x 56
        // at width 224 becomes 0.25.
        val size = detector.inputSize
        return ImageUtils.alignFace(
            frame,
            landmarks.map { doubleArrayOf(it[0].toDouble() / size.width, it[1].toDouble() / size.height) }.toTypedArray(),
        )
    }
}
