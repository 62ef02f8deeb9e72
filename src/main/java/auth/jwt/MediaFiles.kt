/*
 * Manages the SDK's on-disk files: a size-capped log file, recording files in the "oz_video"
 * directory, JPEG and zip output in the "oz_media" directory, and a Media3 Transformer pass that
 * re-encodes a recorded video. The recording and media helpers take a caller's Context, while the
 * log file and the compressor go through OzLivenessSDK.requireContext. Files from the save and zip
 * helpers get random UUID names and stay until clearMediaCache or clearVideoCache deletes the
 * whole directory. compressVideo writes its output beside the source video and falls back to the
 * source media when the export gives nothing usable.
 */
package auth.jwt

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.effect.FrameDropEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import app.logging.Logger
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object MediaFiles {

    /**
     * Returns the log file, recreating it when it grows too large
     */
    val logFile: File get() {
        val logDir = OzLivenessSDK.requireContext.getDir("logs", Context.MODE_APPEND)

        if (!logDir.exists()) {
            logDir.mkdir()
        }
        val logFile = File(logDir, "default.log.txt")
        // A file longer than 20,000,000,000 bytes is deleted, so the check below recreates it
        // empty and all earlier log lines are lost at that point.
        if (logFile.length() > 20000000000L) {
            logFile.delete()
        }
        // The file is created on each access when missing, so callers get an existing file even
        // right after the size reset above.
        if (!logFile.exists()) {
            logFile.createNewFile()
        }
        return logFile
    }

    /**
     * Create a new file to record
     */
    fun createVideoFile(context: Context, fileName: String): File {
        // The directory is created if missing, and an existing file with the same name is reused
        // as it is, not truncated.
        val videoDir = context.getDir("oz_video", 0).also { if (!it.exists()) it.mkdir() }
        return File(videoDir, fileName).also {
            if (!it.exists()) it.createNewFile()
            // This only marks the file for deletion when the VM exits normally; clearVideoCache
            // removes it explicitly.
            it.deleteOnExit()
        }
    }

    /**
     * Creates a zip file with bitmaps data
     */
    fun zipBitmaps(context: Context, bitmaps: List<Bitmap>): File? {
        // Any failure returns null. A partly written zip may then remain in the "oz_media"
        // directory, which clearMediaCache empties.
        return try {
            // Each call writes a new zip named by a random UUID, so repeated calls do not
            // overwrite earlier archives.
            val mediaPath = context.getDir("oz_media", 0)
            val uuid = UUID.randomUUID().toString()
            val video = File(mediaPath, "$uuid.zip")
            val dest = BufferedOutputStream(FileOutputStream(video))
            // Closing the zip stream writes the archive's central directory and closes the
            // buffered file stream beneath it, so the file is a complete zip only after this block
            // ends.
            ZipOutputStream(dest).use { zipOutputStream ->
                val data = ByteArray(DEFAULT_BUFFER_SIZE)
                for (bitmap in bitmaps) {
                    // Each bitmap is fully encoded as a quality-100 JPEG in memory first, so only
                    // one encoded image is held at a time.
                    ByteArrayOutputStream().use { bitmapBoas ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapBoas)
                        // Entry names are random, so the input order shows only in the order of
                        // the entries in the archive, not in their names.
                        val entry = ZipEntry(UUID.randomUUID().toString() + ".jpg")
                        // putNextEntry closes the previous entry before it starts this one.
                        zipOutputStream.putNextEntry(entry)
                        BufferedInputStream(bitmapBoas.toByteArray().inputStream()).use { input ->
                            var count: Int
                            // The data is copied in chunks of DEFAULT_BUFFER_SIZE bytes; the also
                            // block stores each read count, and a count of -1 ends the loop.
                            while (input.read(data).also { count = it } != -1) {
                                zipOutputStream.write(data, 0, count)
                            }
                        }
                    }
                }
            }
            // An empty bitmap list still yields a zip file with no entries.
            video
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Creates a jpeg file from bitmap
     */
    fun saveBitmap(context: Context, bitmap: Bitmap): String? {
        val mediaPath = context.getDir("oz_media", 0)
        val uuid = UUID.randomUUID().toString()
        val image = File(mediaPath, "$uuid.jpg")
        // Errors opening the file propagate to the caller, unlike in zipBitmaps, which returns
        // null.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, FileOutputStream(image))
        // If compress wrote nothing, the result is null, while the empty file stays in "oz_media".
        return if (image.length() > 0) image.absolutePath else null
    }

    fun clearMediaCache(context: Context) {
        // Any failure during deletion is swallowed. deleteRecursively also removes the directory
        // itself, and the next getDir call creates it again.
        runCatching {
            context.getDir("oz_media", 0).let { if (it.exists() && it.isDirectory) it.deleteRecursively() }
        }
    }

    fun clearVideoCache(context: Context) {
        // This works like clearMediaCache, but for the recordings made by createVideoFile.
        runCatching {
            context.getDir("oz_video", 0).let { if (it.exists() && it.isDirectory) it.deleteRecursively() }
        }
    }

    /**
     * Re-encodes the video with frame dropping at 15 fps; returns the original media
     * when the output is empty or the export fails.
     */
    internal suspend fun OzAbstractMedia.compressVideo(): OzAbstractMedia =
        withContext(Dispatchers.Main) {
            // The listener-based Transformer becomes a suspend call: the coroutine stays suspended
            // until onCompleted or onError resumes it. Dispatchers.Main gives the Transformer a
            // Looper thread, which Media3 needs for building, starting and delivering callbacks.
            return@withContext suspendCoroutine { continuation ->
                val directory = this@compressVideo.mediaFile.parent
                // The output goes in the source's directory with a prefix, so for example rec.mp4
                // becomes compressed_rec.mp4.
                val compressedFileName = "compressed_" + mediaFile.name
                val outFile = File(directory, compressedFileName).apply { this.deleteOnExit() }
                val videoUri = Uri.fromFile(mediaFile)
                val mediaItem = MediaItem.fromUri(videoUri)

                val item = EditedMediaItem.Builder(mediaItem)
                    .setEffects(
                        Effects(
                            /* audioProcessors= */ arrayListOf(),
                            /* videoEffects= */ listOf(
                                FrameDropEffect.createDefaultFrameDropEffect(15f)
                            )
                        )
                    )
                    .build()

                Transformer.Builder(OzLivenessSDK.requireContext)
                    .setMuxerFactory(DefaultMuxer.Factory(3000L))
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(
                            composition: Composition,
                            exportResult: ExportResult
                        ) {
                            super.onCompleted(composition, exportResult)

                            Logger.logMessage(
                                "OzLivenessSDK",
                                "Compressing completed. Output Size: ${mediaFile.length()} --> ${outFile.length()}"
                            )
                            // An export that reports success but leaves a missing or empty file
                            // still falls back to the original media, so callers get either the
                            // new video or the original.
                            val result = if (outFile.exists() && outFile.length() != 0L) {
                                // Only the tag and the additional tags carry over, and a null tag
                                // becomes OzMediaTag.Blank.
                                OzAbstractMedia.OzVideo(
                                    tag = this@compressVideo.tag ?: OzMediaTag.Blank,
                                    videoPath = outFile.absolutePath,
                                    additionalTags = additionalTags
                                )
                            } else {
                                this@compressVideo
                            }
                            continuation.resume(result)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            super.onError(composition, exportResult, exportException)
                            Logger.logMessage(
                                OzLivenessSDK.LOG_TAG, exportException.stackTraceToString()
                            )
                            // The failure is logged and the original media is returned, so an
                            // export error does not propagate to the caller.
                            continuation.resume(this@compressVideo)
                        }
                    })
                    .build()
                    .start(item, outFile.absolutePath)
            }
        }
}
