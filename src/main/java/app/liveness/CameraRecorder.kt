/*
 * Runs a CameraX liveness capture. startPreview gets the camera provider, picks a capture size,
 * and binds a preview and an image-analysis use case. The analysis frames pass through
 * FrameAnalyzer into a lazily built ImageCapture2. It then logs the camera details and runs
 * emulator detection in the background. startRecording opens an mp4 file and gets a recorder from
 * ImageCapture2, while customResult, stopCapture and release tear it down. previewSize must be
 * settled before imageCapture is first touched, because the lazy block reads it only once.
 */
package app.liveness

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SizeF
import android.view.View
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleCoroutineScope
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.screens.CameraSizeSelector
import com.zenmebex.liveness.sdk.screens.OpeningMethod
import emulator.Detector
import emulator.EmulatorDetector
import app.logging.LogEvent
import app.logging.Logger
import auth.jwt.MediaFiles
import auth.jwt.RequestFactory
import app.json.gson
import app.json.swapSize
import camera.yuv.FrameConverter
import camera.yuv.ImageCapture2
import databinding.LivenessBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class CameraRecorder(
    livenessView: ScanView,
    scope: LifecycleCoroutineScope,
    launchMode: OpeningMethod,
    private val emulatorChecker: Detector,
    private val config2: OzConfig
) : BaseLivenessSession(
    livenessView,
    scope,
    config2,
    launchMode
) {

    /**
     * The secondary constructor fills in EmulatorDetector() as the detector and
     * OzLivenessSDK.config as the configuration.
     */
    constructor(
        livenessView: ScanView,
        scope: LifecycleCoroutineScope,
        launchMode: OpeningMethod
    ) : this(livenessView, scope, launchMode, EmulatorDetector(), OzLivenessSDK.config)

    /**
     * Keeps the lifecycle scope as a plain CoroutineScope for the launches in startPreview.
     */
    private val scope2: CoroutineScope = scope

    /**
     * One thread runs both the provider-future listener and the image analyzer, so frames are
     * handed to imageCapture one at a time and in order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Stays 640x480 when no camera id matches the chosen lens facing.
     */
    private var previewSize = Size(640, 480)
    /**
     * First read when the FrameAnalyzer is created in startPreview, which is after previewSize has
     * been picked; a read before that would fix the 640x480 default into the capture.
     */
    private val imageCapture by lazy {
        ImageCapture2(previewSize.width, previewSize.height, config2, false, eventHandler)
    }
    /**
     * Set by startRecording and cleared by customResult's finish step, so a second start and a
     * finish with nothing recording both do nothing.
     */
    private val recordingActive = AtomicBoolean(false)

    private var recording: ImageCapture2.Releasable? = null


    companion object {
        fun create(
            livenessView: ScanView,
            coroutineScope: LifecycleCoroutineScope,
            launchMode: OpeningMethod
        ) = CameraRecorder(livenessView, coroutineScope, launchMode)
    }

    /**
     * Returns at once; the work runs in the listener on executor and then moves to Main. startAt
     * is handed to logCheckStart along with the camera details.
     */
    fun startPreview(view: PreviewView, context: Context) {
        val startAt: Long = System.currentTimeMillis()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            scope2.launch(Dispatchers.Main) {
                // get() is called on IO so the Main dispatcher is never the one blocking on the
                // future.
                val cameraProvider = withContext(Dispatchers.IO) {
                    cameraProviderFuture.get()
                }

                val cameraInfos: List<Camera2CameraInfo> = cameraProvider
                    .availableCameraInfos
                    .map { Camera2CameraInfo.from(it) }

                // With no cameras at all, checkCameras has already shut the view down, so the
                // whole setup is skipped.
                if (!checkCameras(cameraInfos)) return@launch

                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(
                        view.surfaceProvider
                    )
                }
                val lensFacing = if (config2.useMainCamera) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }

                // Find the camera id whose lens faces the same way as the chosen selector
                val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Takes the first id whose facing matches the selector; when none matches,
                // previewSize keeps its earlier value.
                val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing.lensFacing
                }

                if (cameraId != null) {
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

                    val sizes = map?.getOutputSizes(35)
                    // sizes is null when the characteristics carry no stream configuration map;
                    // pickVideoSize chooses among them using the configured resolution.
                    previewSize = CameraSizeSelector.pickVideoSize(sizes, config2.resolution)
                }

                // Copies the chosen size into videoSize before the analysis use case and
                // imageCapture are built from it.
                videoSize = previewSize
                // The target resolution swaps width and height. KEEP_ONLY_LATEST drops frames
                // while the analyzer is busy, so imageCapture always gets the newest frame.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(previewSize.swapSize())
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build().apply {
                        val analyzer = FrameAnalyzer(imageCapture)
                        setAnalyzer(executor, analyzer)
                    }

                try {
                    // Unbinds whatever an earlier call bound, so only this preview and analysis
                    // pair stays attached to the lifecycle.
                    cameraProvider.unbindAll()
                    val camera = cameraProvider.bindToLifecycle(this@CameraRecorder.view, lensFacing, preview, imageAnalysis)

                    val rotationDegrees = camera.cameraInfo.sensorRotationDegrees
                    // Matches the sensor rotation to a Rotation entry; if no entry has those
                    // degrees, orientation keeps its previous value, which startRecording later
                    // passes to the recorder.
                    FrameConverter.Rotation.values().firstOrNull { rotation ->
                        rotation.degrees == rotationDegrees
                    }?.let {
                        orientation = it
                    }
                    val cameraInfo = Camera2CameraInfo.from(camera.cameraInfo) as Camera2CameraInfo
                    // The !! throws when the map is missing, and the catch below turns that into a
                    // shutdown.
                    val map = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

                    val outputSizes = map.getOutputSizes(35)
                    // Computed from the bound camera for logging only; previewSize is not changed
                    // here.
                    val optimalRecordingSize = CameraSizeSelector.pickVideoSize(outputSizes, config2.resolution)
                    val sensorSize: SizeF? = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                    val availableFocalLengths =
                        cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)

                    logCheckStart(
                        context, rotationDegrees, sensorSize, availableFocalLengths,
                        optimalRecordingSize, outputSizes, true, startAt
                    )
                    // Runs without being awaited, and logs an event only when the first value
                    // returned by detect is true.
                    scope2.launch(Dispatchers.IO) {
                        val (pid, model) = emulatorChecker.detect(null, cameraInfo, Logger)
                        if (pid) {
                            val emulatorConfig = gson.toJson(model)
                            val eventContext = LogEvent.Context(
                                message = emulatorConfig,
                                phoneInfo = RequestFactory.buildClientInfo()
                            )
                            Logger.recordEvent(LogEvent.EventType.EMULATOR_CHECKER, eventContext)
                        }
                    }
                } catch (exc: Exception) {
                    // Any failure in binding or in reading the characteristics ends the session
                    // with code 5.
                    this@CameraRecorder.view.shutDown(5, null, "Camera session configuration failed")
                }
            }

        }, executor)
    }

    /**
     * Returns false after shutting down the view when the list is empty, using code 9 if the back
     * camera was requested and 8 otherwise.
     */
    private fun checkCameras(list: List<Camera2CameraInfo>): Boolean {
        if (list.isEmpty()) {
            if (config2.useMainCamera) {
                view.shutDown(9, null, null)
            } else {
                view.shutDown(8, null, null)
            }
            return false
        }

        return true
    }

    /**
     * Always returns null.
     */
    override fun getPreviewSize(): Size? = null


    /**
     * Returns at once when nothing is recording, so repeated calls are harmless.
     */
    override fun customResult(reason: String?, cancelling: Boolean) {
        if (!recordingActive.get()) return

        // Errors from release are swallowed. The finally block still clears recording, resets the
        // flag and logs the finish, so the next startRecording can proceed.
        val releaseAndFinish = {
            Logger.logMessage("OzLivenessSDK", "stop record media recorder before")
            try {
                recording?.release()
            } catch (_: Throwable) {
            } finally {
                recording = null
                recordingActive.set(false)
                Logger.logMessage("OzLivenessSDK", "stop record media recorder after")
                logRecordFinish(reason)
            }
        }

        // When cancelling, the analyzer is released first and errors are only logged; otherwise an
        // exception goes to onError.
        if (cancelling) {
            try {
                analyzer?.release()
                releaseAndFinish()
            } catch (e: Exception) {
                Logger.logMessage("OzLivenessSDK", "error in stopRecord (cancelling): ${e.message}")
            }
        } else {
            try {
                releaseAndFinish()
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    @Throws(IOException::class)
    override fun startRecording() {
        // The body runs only when not already recording. Each recording gets a random UUID file
        // name, and currentFile is set before the recorder is created.
        if (!recordingActive.get()) {
            Logger.logMessage("OzLivenessSDK", "start record media recorder before")
            val startAt = System.currentTimeMillis()
            val context = view.uiContext
            val fileName = "${UUID.randomUUID()}.mp4"
            val outputFile = MediaFiles.createVideoFile(context, fileName)
            currentFile = outputFile

            recording = imageCapture.createRecorder(
                outFile = outputFile,
                bitrate = config2.bitrate,
                orientation = orientation.degrees,
                errorHandler = this
            )

            // Set only after createRecorder returns; if it throws, the flag stays false and the
            // exception propagates to the caller.
            recordingActive.set(true)
            onOneShotStart(startAt)
        }
        Logger.logMessage("OzLivenessSDK", "start record media recorder after")
    }

    /**
     * Hides the old preview view, shows previewX and starts the CameraX preview on it.
     */
    override fun attach(binding: LivenessBinding, context: Context) {
        binding.preview.visibility = View.GONE
        binding.previewX.visibility = View.VISIBLE
        startPreview(binding.previewX as PreviewView, context)
    }

    /**
     * Volatile so a value written by reset on one thread is seen by isReady on another; isReady is
     * true only after reset.
     */
    @Volatile
    private var finished = false

    override fun isReady(): Boolean {
        return finished
    }

    /**
     * Releases the recorder and ignores any error; unlike customResult, it leaves recording and
     * recordingActive unchanged.
     */
    override fun stopCapture() {
        try {
            recording?.release()
        } catch (_: Throwable) {

        }
    }

    override fun reset() {
        finished = true
    }

    /**
     * Releases the recorder before the base session; an error from release is not caught here.
     */
    override fun release() {
        val rec = recording
        rec?.release()
        super.release()
    }
}
