/*
 * Opens the camera facing the configured side, sizes the preview and video streams, and drives a
 * Camera2 session whose outputs are the preview, the frame reader and, on the MediaRecorder path,
 * a persistent input surface. attach waits for the TextureView's surface when needed, and
 * openCamera picks the camera, creates the input surface when it is needed, and opens the device.
 * buildOutputSurfaces supplies the session outputs and handleSession sets the repeating request.
 * Starting and stopping a recording only swap that request between the record and preview
 * templates, never the outputs. stopCapture closes the session and device, and release also frees
 * the reader, the input surface and the camera thread.
 */
package app.liveness

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import auth.jwt.MediaFiles
import auth.jwt.PrefsStore
import camera.yuv.FrameConverter
import camera.yuv.ImageCapture2
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.screens.CameraSizeSelector
import com.zenmebex.liveness.sdk.screens.OpeningMethod
import databinding.LivenessBinding
import emulator.Detector
import emulator.EmulatorDetector
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The default camera path (cameraXEnabled off), on Camera2: the preview goes to the TextureView,
 * frames come through an ImageReader (ImageCapture2) to the analysis and, by default, to the video
 * encoder; a MediaRecorder on a persistent input surface records instead when the encoder failed
 * before on this device.
 */
class CameraController(
    livenessView: ScanView,
    private val scope: LifecycleCoroutineScope,
    launchMode: OpeningMethod,
    val detector: Detector = EmulatorDetector(),
) : BaseLivenessSession(livenessView, scope, OzLivenessSDK.config, launchMode) {

    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Both are null until the camera and session exist, and again after stopCapture; handleSession
     * does nothing while cameraDevice is null.
     */
    var cameraDevice: CameraDevice? = null
    var captureSession: CameraCaptureSession? = null

    /**
     * The device callback and every repeating request run on this thread's looper; release quits
     * it after closing the camera.
     */
    private val cameraThread = HandlerThread("OzCamera").apply { start() }
    private val callbackHandler = Handler(cameraThread.looper)
    private var cameraId: String? = null
    /**
     * This placeholder holds until openCamera picks a size from the camera's supported sizes.
     */
    private var previewSize = Size(640, 480)
    private var inputSurface: Surface? = null
    /**
     * Holds the preview and reader surfaces from the last buildOutputSurfaces, so handleSession is
     * only meaningful after the outputs are built.
     */
    private var targets: List<Surface> = emptyList()
    private var imageRecorder: ImageCapture2.Releasable? = null
    private var mediaRecorder: ImageCapture2.Releasable? = null
    private val isRecording = AtomicBoolean(false)
    private val imageCapture by lazy(PreviewSizeProvider(this))

    /**
     * Written by reset and read through isReady, possibly from another thread, hence volatile.
     */
    @Volatile
    private var finished = false

    /** The reader delivers frames at the video size when it also feeds the recording. */
    val useVideoSize: Boolean
        get() = isImageRecorderUsed()

    /**
     * True only on the MediaRecorder path once openCamera has created the surface.
     */
    val hasInputSurface: Boolean
        get() = inputSurface != null

    /**
     * Frames are encoded from the reader unless an encoder error was seen on this device; after a
     * fatal camera error a single output stream is kept.
     */
    fun isImageRecorderUsed() = !PrefsStore.getFlag(KEY_DISABLE_ENCODER) ||
        config.disallowMultipleOutputs || PrefsStore.getFlag(KEY_FATAL_DEVICE)

    /**
     * These accessors expose the state to the session's helper classes; the clear methods only
     * null the field and release nothing.
     */
    fun getImageRecorder() = imageRecorder
    fun clearImageRecorder() { imageRecorder = null }
    fun getMediaRecorder() = mediaRecorder
    fun clearMediaRecorder() { mediaRecorder = null }
    fun getSession() = captureSession
    fun getIsRecording() = isRecording
    fun getSessionHandler(): ScanView = view
    fun getCallbackHandler() = callbackHandler
    fun getCameraId() = cameraId
    override fun getPreviewSize(): Size = previewSize
    override fun isReady() = finished

    /**
     * Shows the Camera2 TextureView and hides the CameraX PreviewView. It opens the camera at once
     * if the texture exists, otherwise from the listener when the texture becomes available.
     */
    override fun attach(livenessBinding: LivenessBinding, appContext: Context) {
        livenessBinding.previewX.visibility = View.GONE
        livenessBinding.preview.visibility = View.VISIBLE
        val textureView = livenessBinding.preview
        textureView.surfaceTexture?.let { openCamera(it) } ?: run {
            textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openCamera(surface)
                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
                // Returning true lets the TextureView release the SurfaceTexture itself when it is
                // destroyed.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }
        }
    }

    private fun openCamera(surface: SurfaceTexture) {
        val startAt = System.currentTimeMillis()
        val facing = if (config.useMainCamera) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        // Each id is paired with its characteristics, and the first camera with the wanted facing
        // wins. With none, the view is shut down with code 9 if the back camera was wanted, or 8
        // for the front one, and no camera is opened.
        val (id, characteristics) = cameraManager.cameraIdList.map(CameraCharacteristicsLoader(this))
            .firstOrNull { it.second.get(CameraCharacteristics.LENS_FACING) == facing }
            ?: return view.shutDown(if (config.useMainCamera) 9 else 8, null, null)
        cameraId = id
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val metrics = context.resources.displayMetrics
        // The preview size comes from the SurfaceTexture sizes and the screen pixels. The video
        // size comes from the MediaRecorder sizes and config.resolution.
        previewSize = CameraSizeSelector.pickPreviewSize(
            map?.getOutputSizes(SurfaceTexture::class.java), metrics.widthPixels, metrics.heightPixels
        )
        val outputSizes = map?.getOutputSizes(MediaRecorder::class.java) ?: emptyArray()
        videoSize = CameraSizeSelector.pickVideoSize(outputSizes, config.resolution)
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // A missing sensor orientation reads as 0, and any angle without a Rotation of equal
        // degrees falls back to R0.
        orientation = FrameConverter.Rotation.values().firstOrNull { it.degrees == sensorOrientation } ?: FrameConverter.Rotation.R0
        logCheckStart(
            context, sensorOrientation,
            characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE),
            characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS),
            videoSize, outputSizes, false, startAt,
        )
        // The emulator check runs on the IO dispatcher so that it does not hold up opening the
        // camera.
        scope.launch(Dispatchers.IO) { EmulatorChecker(this@CameraController, characteristics).run() }
        try {
            // The input surface must exist before buildOutputSurfaces runs, since that method
            // appends it. A failure here or in openCamera goes to onError instead of propagating.
            if (!isImageRecorderUsed()) inputSurface = InputSurfaceFactory(this)()
            cameraManager.openCamera(id, PreviewDeviceCallback(this, surface), callbackHandler)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /** The preview, the frame reader and, when the MediaRecorder records, its input surface. */
    fun buildOutputSurfaces(surface: SurfaceTexture): List<Surface> {
        // This sizes the preview buffers to previewSize instead of the view's size.
        surface.setDefaultBufferSize(previewSize.width, previewSize.height)
        // targets leaves out the input surface, but the session output list includes it. The
        // session is configured once with every output, and recording only changes which surfaces
        // the request targets.
        targets = listOf(Surface(surface), imageCapture.surface)
        return targets + listOfNotNull(inputSurface)
    }

    /** (Re)starts the repeating request on every output of the session. */
    fun handleSession(session: CameraCaptureSession) {
        val device = cameraDevice ?: return
        try {
            // While recording, the record template is used and the recorder's surface is added
            // only if a MediaRecorder exists. Calling again replaces the previous repeating
            // request.
            val template = if (isRecording.get()) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW
            val request = device.createCaptureRequest(template).apply {
                targets.forEach { addTarget(it) }
                if (mediaRecorder != null) inputSurface?.let { addTarget(it) }
            }.build()
            session.setRepeatingRequest(request, null, callbackHandler)
        } catch (e: Exception) {
            onError(e)
        }
    }


    /**
     * The setters follow MediaRecorder's required order: source, then output format, then encoder
     * and its parameters, then prepare by the caller. The default cache file serves calls that
     * pass no file of their own.
     */
    fun buildRecorder(surface: Surface, file: File = File(context.cacheDir, "oz_recorder_probe.mp4")) =
        MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoEncodingBitRate(config.bitrate)
            setVideoFrameRate(30)
            setVideoSize(videoSize.width, videoSize.height)
            // The sensor rotation goes into the MP4 as a hint, so players turn the video rather
            // than the frames being rotated.
            setOrientationHint(orientation.degrees)
            setInputSurface(surface)
            setOutputFile(file)
        }

    override fun startRecording() {
        // A second start while recording is ignored; each recording gets a new file with a random
        // UUID name.
        if (isRecording.get()) return
        val startAt = System.currentTimeMillis()
        val file = MediaFiles.createVideoFile(context, "${UUID.randomUUID()}.mp4")
        currentFile = file
        if (isImageRecorderUsed()) {
            imageRecorder = imageCapture.createRecorder(file, config.bitrate, orientation.degrees, this)
        } else {
            // prepare must precede start. The recorder encodes whatever the camera writes to the
            // persistent input surface once handleSession adds it to the request.
            val recorder = buildRecorder(inputSurface!!, file).apply { prepare(); start() }
            mediaRecorder = object : ImageCapture2.Releasable {
                override fun release() {
                    // MediaRecorder.stop throws when no frames were recorded; catching it lets
                    // release still run.
                    runCatching { recorder.stop() }
                    recorder.release()
                }
            }
        }
        // The flag is set before handleSession so that the request picks the record template and
        // the recorder's surface.
        isRecording.set(true)
        captureSession?.let { handleSession(it) }
        onOneShotStart(startAt)
    }

    override fun customResult(status: String?, isFinal: Boolean) {
        // The analyzer is released on the final result even when nothing is being recorded.
        if (isFinal) analyzer?.release()
        if (!isRecording.get()) return
        StopRecordingAction(this, currentFile?.name.orEmpty())()
        logRecordFinish(status)
    }

    /** Back to the preview request, without the recorder's surface. */
    fun onRecordingStopped(fileName: String) {
        logger.logMessage(logTag, "Recording stopped: $fileName")
        // isRecording is already cleared by now, so the rebuilt request uses the preview template
        // and drops the input surface.
        captureSession?.let { handleSession(it) }
    }

    override fun stopCapture() {
        // The recording is stopped before the session closes. Close failures are swallowed so that
        // an already closed session or device does not abort the teardown.
        if (isRecording.get()) StopRecordingAction(this, currentFile?.name.orEmpty())()
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
    }

    override fun reset() {
        finished = true
    }

    /**
     * stopCapture runs first so that the reader and input surface are no longer camera targets
     * when they are closed; the camera thread is quit last.
     */
    override fun release() {
        stopCapture()
        runCatching { imageCapture.close() }
        inputSurface?.release()
        cameraThread.quitSafely()
        super.release()
    }

    companion object {
        /**
         * These are the preference keys whose flags isImageRecorderUsed reads to choose between
         * the reader encoder and MediaRecorder.
         */
        private const val KEY_FATAL_DEVICE = "com.zenmebex.liveness.sdk.KEY_FATAL_DEVICE"
        private const val KEY_DISABLE_ENCODER = "com.zenmebex.liveness.sdk.KEY_DISABLE_EXYNOS_ENCODER"

        /**
         * The default EmulatorDetector is used.
         */
        fun create(livenessView: ScanView, coroutineScope: LifecycleCoroutineScope, launchMode: OpeningMethod) =
            CameraController(livenessView, coroutineScope, launchMode)
    }
}
