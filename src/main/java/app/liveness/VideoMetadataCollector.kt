/*
 * Gathers a saved recording's hash, duration, bitrate, frame count, size, encoder, profile and
 * level, and records them as an action-record-saved event with the session's actions, current
 * action and attempt state. All probing runs inside runCatching, so any failure leaves both hash
 * and details null while the event is still recorded.
 */
package app.liveness

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import app.json.gson
import app.json.md5
import app.logging.LogEvent
import app.logging.LogEvent.EventType
import camera.yuv.ImageCapture2
import java.io.File

internal class VideoMetadataCollector(
    private val owner: BaseLivenessSession,
    private val file: File,
) {
    fun collect() {
        val videoMeta = runCatching {
            val md5 = file.md5()
            val retriever = MediaMetadataRetriever().apply {
                setDataSource(file.absolutePath)
            }
            // A missing duration becomes 0; a non-numeric value throws and discards all metadata.
            val duration =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            val bitrate =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
            // The frame count key exists only from API 28; older devices, a missing key or an
            // unparsable value give 0.
            val imageCount =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT
                    )?.toIntOrNull() ?: 0
                } else {
                    0
                }
            val size = file.length()
            retriever.release()

            val extractor = MediaExtractor().apply {
                setDataSource(file.absolutePath)
            }
            // Profile and level come from track 0; getInteger throws if either key is absent,
            // which discards the whole result.
            val trackFormat = extractor.getTrackFormat(0)
            val profile =
                trackFormat.getInteger(MediaFormat.KEY_PROFILE)
            val level =
                trackFormat.getInteger(MediaFormat.KEY_LEVEL)
            extractor.release()

            // Duration is stored as text, for example "1500 ms".
            val videoDetails = LogEvent.Context.VideoInfo(
                bitrate = bitrate,
                duration = "$duration ms",
                encoder = ImageCapture2.lastEncoderName,
                frames = imageCount,
                profile = profile,
                level = level,
                fileSize = size,
            )
            md5 to videoDetails
        }
        // On failure both are null, so the event carries no parameters and no hash.
        val (md5, videoDetails) = videoMeta.getOrNull() ?: (null to null)
        // Details are turned into a JSON tree and then a JSON object for the event's parameters.
        owner.logger.recordEvent(
            EventType.ACTION_RECORD_SAVED,
            LogEvent.Context(
                actions = owner.actions.map { it.name },
                currentAction = owner.currentAction?.name,
                attempts = owner.buildAttemptState(),
                parameters = videoDetails?.let(gson::toJsonTree)?.asJsonObject,
                videoMD5 = md5,
            ),
        )
    }
}
