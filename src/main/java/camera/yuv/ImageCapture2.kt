/*
 * Passes YUV camera frames, either from an ImageReader surface or from images handed in directly,
 * to a frame callback and to any number of recorders that each encode them to an H.264 MP4 file.
 * When resultCallback is true, a private handler thread wraps each latest image in a YuvFrame and
 * delivers it first to the callback and then to every live recorder. Each Recorder owns a started
 * encoder and a drain thread that feeds a muxer. The shared recorders list is only touched under
 * lock. close releases every recorder before closing the reader.
 */
package camera.yuv

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.liveness.FrameHandler
import auth.jwt.PrefsStore
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.customization.OzConfig
import java.io.File

class ImageCapture2(
    private val width: Int,
    private val height: Int,
    private val config: OzConfig,
    resultCallback: Boolean,
    private val onImageAvailable: FrameHandler
) {
    private val thread = HandlerThread("ImageCapture")
    /**
     * Holds at most two images; the listener uses acquireLatestImage, so older queued images are
     * dropped when delivery falls behind.
     */
    private val reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
    /**
     * Guards recorders; frame delivery, recorder registration, release and close all synchronize
     * on it.
     */
    private val lock = Object()
    private val recorders = mutableListOf<Recorder>()

    val surface: Surface get() = reader.surface

    fun createRecorder(
        outFile: File,
        bitrate: Int,
        orientation: Int?,
        errorHandler: ErrorHandler
    ) = Recorder(outFile, bitrate, orientation, errorHandler)

    companion object CodecSelector {
        // Built once, when the companion is first used, and keeps every encoder that accepts
        // video/avc in list order.
        private val codecs = MediaCodecList(0).codecInfos.asSequence()
            .filter { it.isEncoder && it.supportedTypes.contains("video/avc") }
            .map { it.name }
            .toList()

        // The listed models and models matching the prefix pattern ban nothing, one model bans a
        // single encoder, and every other model bans one other encoder; names from
        // config.encodersBanned are always added.
        private fun getExcludedEncoders(config: OzConfig) = when (Build.MODEL) {
            in setOf("SM-G920F", "SM-J120H", "SM-J120F", "SM-J700H") -> emptySet()
            "SM-A600FN" -> emptySet()
            "YAL-L21" -> setOf("OMX.hisi.video.encoder.avc")
            else -> if (Build.MODEL.matches(Regex("^SM-J510.*"))) emptySet() else setOf(
                "OMX.Exynos.AVC.Encoder"
            )
        } + config.encodersBanned

        val avcEncoders: List<String>
            get() = codecs

        // Holds the encoder picked by the most recently created Recorder, shared across all
        // instances because it lives in the companion.
        var lastEncoderName: String? = ""
    }

    inner class Recorder(
        outFile: File,
        bitrate: Int,
        orientation: Int?,
        private val errorHandler: ErrorHandler
    ) : Releasable, ErrorHandler {

        private val codec: MediaCodec

        val semiPlanar: Boolean

        val thread: Thread

        init {
            val mediaFormat =
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            // A bitrate of zero or less leaves KEY_BIT_RATE unset, so the encoder's own default
            // applies.
            if (bitrate > 0) {
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            }
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, -1) // Only the first frame is a key frame

            // Takes the first AVC encoder that is not excluded; if all are excluded it falls back
            // to the first one, and first() throws when the device has no AVC encoder.
            val codecName = CodecSelector.avcEncoders
                .minus(CodecSelector.getExcludedEncoders(config))
                .firstOrNull() ?: CodecSelector.avcEncoders.first()
            lastEncoderName = codecName
            codec = MediaCodec.createByCodecName(codecName)

            // semiPlanar tells encodeFrame which input layout to write and is true only when the
            // semi-planar configure succeeds; a CodecException leads to one retry with the
            // flexible format, whose failure propagates out of the constructor.
            this.semiPlanar = try {
                if (config.optimizeSemiPlanar) {
                    mediaFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    )
                    codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    true
                } else {
                    mediaFormat.setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                    )
                    codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    false
                }
            } catch (e: MediaCodec.CodecException) {
                mediaFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                )
                codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                false
            }

            codec.start()

            synchronized(lock) {
                recorders.add(this)
            }

            // Drains encoded output until interrupted, polling with a 10-microsecond timeout so
            // the interrupt from release is seen quickly.
            thread = kotlin.concurrent.thread(name = "ImageCapture.Recorder") {
                val buffer = MediaCodec.BufferInfo()
                var muxerAndIndex: Pair<MediaMuxer, Int>? = null
                try {
                    while (!Thread.interrupted()) {
                        val index = codec.dequeueOutputBuffer(buffer, 10)
                        // Negative results mean no buffer yet or a format or buffer change notice,
                        // none of which hold a buffer to release.
                        if (index < 0) continue
                        try {
                            // Codec config and end-of-stream buffers are released without being
                            // written, so the muxer only receives sample data.
                            if ((buffer.flags and (MediaCodec.BUFFER_FLAG_CODEC_CONFIG or MediaCodec.BUFFER_FLAG_END_OF_STREAM)) == 0) {
                                // The muxer is created on the first sample buffer, once
                                // codec.outputFormat describes the stream, since addTrack needs
                                // that format before start.
                                if (muxerAndIndex == null) {
                                    val muxer = MediaMuxer(
                                        outFile.path,
                                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                                    )
                                    if (orientation != null) {
                                        muxer.setOrientationHint(orientation)
                                    }
                                    val trackIndex = muxer.addTrack(codec.outputFormat)
                                    muxer.start()
                                    muxerAndIndex = muxer to trackIndex
                                }
                                val (muxer, trackIndex) = muxerAndIndex
                                muxer.writeSampleData(trackIndex, codec.getOutputBuffer(index)!!, buffer)
                            }
                        } finally {
                            // Every dequeued buffer is returned even when muxing throws, so the
                            // encoder does not run out of output buffers.
                            codec.releaseOutputBuffer(index, false)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception ends the loop; the muxer, if it was started, is still stopped
                    // and released below.
                    onError(e)
                }
                muxerAndIndex?.let {
                    val muxer = it.first
                    // Each call is wrapped separately so a failing stop still lets release run.
                    runCatching { muxer.stop() }
                    runCatching { muxer.release() }
                }
            }
        }

        /**
         * The frame paths call this with lock held; it waits at most 10 microseconds for an input
         * buffer and drops the frame if none is free.
         */
        fun encodeFrame(image: YuvFrame) {
            try {
                val index = codec.dequeueInputBuffer(10)
                if (index < 0) return
                var pos: Int
                val size: Int
                val pts: Long
                if (semiPlanar) {
                    val buffer = codec.getInputBuffer(index)!!
                    pos = buffer.position()
                    val convertedData = image.convertedData()
                    if (image.isVuOrder()) {
                        // For 640x480 data of 460800 bytes, the Y plane is the first 307200 bytes,
                        // and 76800 is passed as the count for the chroma that follows.
                        buffer.put(convertedData, 0, 2 * convertedData.size / 3) // Put the Y plane
                        writeSwappedPairs(buffer, convertedData, 2 * convertedData.size / 3, convertedData.size / 6) // Put the interleaved chroma
                    } else {
                        buffer.put(convertedData)
                    }
                    size = convertedData.size
                    pts = image.timestampUs
                } else {
                    val buffer = codec.getInputBuffer(index)!!
                    pos = buffer.position()
                    // Writes through the codec's Image view, with size set to 12 bits per pixel
                    // (640x480 gives 460800); with no Image the buffer is queued empty at offset
                    // 0.
                    val inputImage = codec.getInputImage(index)
                    if (inputImage != null) {
                        image.fillPlanes(inputImage)
                        size = 3 * image.width2 * image.height2 / 2
                    } else {
                        pos = 0
                        size = 0
                    }
                    pts = image.timestampUs
                }
                codec.queueInputBuffer(index, pos, size, pts, 0)
            } catch (e: Exception) {
                onError(e)
            }
        }

        /**
         * Both the drain thread and encodeFrame send failures here; besides the caller's handler,
         * a persistent flag is set through PrefsStore.
         */
        override fun onError(throwable: Throwable) {
            errorHandler.onError(throwable)
            PrefsStore.setFlag("com.zenmebex.liveness.sdk.KEY_DISABLE_EXYNOS_ENCODER")
        }

        /**
         * remove returns true only on the first call, so repeated release calls do nothing; the
         * drain thread is joined before the codec stops so it is no longer dequeuing.
         */
        override fun release() {
            if (synchronized(lock) {
                    recorders.remove(this)
                }) {
                thread.interrupt()
                thread.join()
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        }
    }

    interface Releasable {
        fun release()
    }

    /**
     * Without resultCallback the thread never starts and frames arrive only through processImage;
     * one reusable buffer is enough because every callback runs on the same handler thread.
     */
    init {
        if (resultCallback) {
            thread.start()
            val reusableBuffer = YuvFrame.ReusableBuffer()
            reader.setOnImageAvailableListener(
                { onImageAvailable(reusableBuffer, it) },
                Handler(thread.looper)
            )
        }
    }

    fun onImageAvailable(reusableBuffer: YuvFrame.ReusableBuffer, imageReader: ImageReader) {
        // The image is closed only after the callback and all recorders have used it, so none of
        // them may keep the frame afterwards.
        val image = imageReader.acquireLatestImage()
        if (image != null) {
            val yuvFrame = YuvFrame(image, config, reusableBuffer)
            onImageAvailable.invoke(yuvFrame)
            synchronized(lock) {
                recorders.forEach { it.encodeFrame(yuvFrame) }
            }
            image.close()
        }
    }

    /**
     * Same delivery as the listener, but with no reusable buffer, and closing image is left to the
     * caller.
     */
    fun processImage(image: Image) {
        val yuvFrame = YuvFrame(image, config)
        onImageAvailable.invoke(yuvFrame)
        synchronized(lock) {
            recorders.forEach {
                it.encodeFrame(yuvFrame)
            }
        }
    }

    fun close() {
        synchronized(lock) {
            // Iterates over a copy because release removes each recorder from the list; release
            // re-enters lock, which is allowed on the same thread.
            recorders.toList().forEach { it.release() }
        }
        runCatching { reader.close() }
        // quit returns false and does nothing when the thread was never started.
        thread.quit()
    }
}
