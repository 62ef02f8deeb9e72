/*
 * Runs an ordered list of liveness actions against a camera view, with one analysis session per
 * action, and turns each session's capture results into view updates, recordings, media objects
 * and log events. setActions must be called first: it screens the environment, records emulator
 * status, may start an online license check and then calls advanceToNextAction, which moves an
 * index through the list. For each action, startOrStopAction builds a LivenessSession and collects
 * its sharedResults flow on the main thread into handleEvent. Successful captures reach
 * onMediaRecorded, which stores the media and advances again. Once the index passes the end, a
 * final success is reported and ReportJob runs.
 */
package app.liveness

import analysis.flow.LivenessSession
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Size
import android.util.SizeF
import android.view.WindowManager
import androidx.lifecycle.LifecycleCoroutineScope
import camera.CameraRegistry
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.analysis.AnalysisRequest
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.ErrorHandler
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.customization.OzConfig
import com.zenmebex.liveness.sdk.customization.UICustomization
import com.zenmebex.liveness.sdk.screens.CameraSizeSelector
import com.zenmebex.liveness.sdk.screens.OpeningMethod
import app.gesture.CaptureResult
import app.logging.LogEvent
import app.logging.Logger
import app.podium.PodiumRules
import auth.jwt.MediaFiles
import auth.jwt.RequestFactory
import app.json.hash
import app.json.isNetworkAvailable
import camera.yuv.FrameConverter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.PI
import kotlin.math.atan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

/**
 * Base controller for concrete liveness screens: subclasses implement customResult and
 * startRecording and may override prepare. The session factory, logger, file helper and native
 * wrapper default to singletons, and other implementations can be passed in instead.
 */
abstract class BaseLivenessSession(
    livenessView: ScanView,
    coroutineScope: LifecycleCoroutineScope,
    internal val config: OzConfig,
    private val launchMode: OpeningMethod,
    internal val logTag: String = "OzLivenessSDK",
    private val podiumRulesFactory: (Context, OzConfig, OzAction) -> LivenessSession = SessionFactory,
    ozLogger: Logger = Logger,
    private val fileHelper: MediaFiles = MediaFiles,
    private val nativeLibWrapper: NativeLibWrapper = NativeLibWrapper,
) : ScanController, ErrorHandler {

    @JvmField val view: ScanView = livenessView
    private val scope: CoroutineScope = coroutineScope
    internal val logger: Logger = ozLogger

    /**
     * Set by setActions; when true, finished captures are replaced by the bundled placeholder
     * video before media objects are built.
     */
    private var isEmulator = false
    internal var startTime = 0L
    /**
     * Online license check started in setActions; it is kept here so that release can cancel it.
     */
    internal var licenseCheckAsync: Deferred<Result<Unit>>? = null
    /**
     * Collector of the current analyzer's result flow; advanceToNextAction cancels it on every
     * advance, so results from the previous action's session stop reaching handleEvent.
     */
    private var actionJob: Job? = null

    /**
     * failCount counts timeouts within the current action and is reset when a new action starts.
     * commonFailCount counts timeouts across all actions of this instance and is never reset. Both
     * feed the limits in handleEvent and the counts in buildAttemptState.
     */
    private var failCount = 0
    private var commonFailCount = 0

    /**
     * Analysis session for the current action. startOrStopAction releases the old one and replaces
     * it each time a new action starts.
     */
    var analyzer: LivenessSession? = null
        private set

    /**
     * Pending upload of a failed action's video; starting a new upload cancels the previous one,
     * and release cancels the last one.
     */
    internal var retrySender: Cancelable? = null

    /**
     * File the current recording is written to; it is read when an action finishes or fails, and
     * uploadFailedVideo moves it to a new name.
     */
    var currentFile: File? = null

    /**
     * Assigned from outside this class; reading it, or videoSize, before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var orientation: FrameConverter.Rotation

    lateinit var videoSize: Size

    var actions: List<OzAction> = emptyList()
        private set
    /**
     * Starts at -1 so that the first advanceToNextAction lands on index 0; because of getOrNull,
     * currentAction is null both before that call and after the last action.
     */
    private var currentActionIndex: Int = -1
    val currentAction: OzAction?
        get() = actions.getOrNull(currentActionIndex)
    /**
     * Handle published in the SDK's global cancelable slot by setActions; release compares the
     * slot against it.
     */
    val stopContext: ScanCanceller = ScanCanceller(this)

    internal val captureState: Int = 33

    /**
     * Media collected by onMediaRecorded, in the order the actions finish.
     */
    internal val videoUris = arrayListOf<OzAbstractMedia>()

    /**
     * Created on first access by ProcessorFactory, which receives this session.
     */
    internal val sizeCalculator by lazy(ProcessorFactory(this))

    internal val eventHandler = FrameHandler(this)

    val context: Context = livenessView.uiContext

    /**
     * Falls back to 240x320 while there is no analyzer, or when the analyzer has no input size.
     */
    val frameSize: Size
        get() = analyzer?.analyzer?.inputSize ?: Size(240, 320)

    /** Frames closer together than this (ms) are dropped before analysis. */
    internal val defaultTimeout = 100L

    /** True once every action has been done. */
    private val isSequenceFinished: Boolean
        get() = currentActionIndex >= actions.size

    /**
     * Reports a status to the subclass; isFinal is true only for the end-of-sequence success from
     * advanceToNextAction, and status may be null when a restart rule has no message key.
     */
    abstract fun customResult(status: String?, isFinal: Boolean)

    @Throws(IOException::class)
    abstract fun startRecording()

    // Hook for subclasses, called right before the first action starts
    open fun prepare(context: Context) {
    }

    companion object {
        /**
         * Shared by every instance in the process; the first setActions call clears it.
         */
        @Deprecated("Cleared once the first check has started")
        private var firstLaunch = true
    }

    /**
     * Stores the finished media, starts reading the file's metadata on the IO dispatcher without
     * waiting for it, logs the action finish and moves to the next action. Both successful capture
     * paths in handleEvent end in this call, so this is where the sequence advances.
     */
    fun onMediaRecorded(media: OzAbstractMedia, file: File) {
        videoUris.add(media)
        scope.launch(Dispatchers.IO) { VideoMetadataCollector(this@BaseLivenessSession, file).collect() }
        currentAction?.let { action ->
            Logger.recordEvent(
                LogEvent.EventType.ACTION_FINISH,
                LogEvent.Context(currentAction = action.name),
                null,
            )
        }
        advanceToNextAction()
    }

    /**
     * The global cancelable is cleared only if it still refers to this session's stopContext, so a
     * handle published by a newer session stays in place.
     */
    override fun release() {
        if (OzLivenessSDK.currentLivenessCancelable?.get() == stopContext) {
            OzLivenessSDK.currentLivenessCancelable = null
        }
        // Each cleanup runs in its own try block: if cancelling the retry upload throws, the
        // exception is logged and the license check is still cancelled.
        listOf(
            { retrySender?.cancel() },
            { licenseCheckAsync?.cancel() },
        ).forEach { release ->
            try {
                release()
            } catch (e: Exception) {
                logger.logMessage(logTag, "exception in onDestroy: ${e.message}")
            }
        }
    }

    /**
     * Example with two actions: -1→0 starts action 0, 0→1 starts action 1, and 1→2 finds no
     * action, so it reports final success and launches ReportJob. With an empty list, the first
     * call goes straight to final success.
     */
    fun advanceToNextAction() {
        currentActionIndex++
        actionJob?.cancel()
        if (currentAction == null) {
            customResult("success", true)
            scope.launch { ReportJob(this@BaseLivenessSession).run() }
        } else {
            startOrStopAction(false)
        }
    }

    /**
     * Maps one capture result from the current analyzer to UI and recording steps. Results after
     * the sequence has finished, and the stopped state, are ignored. Hint, no-face and initial
     * states only set the face-fit flag and the hint, then return early.
     */
    private fun handleEvent(data: CaptureResult) {
        if (isSequenceFinished) return
        if (data == CaptureResult.StoppedState) return

        if (data is CaptureResult.HintState) {
            view.setFaceFitted(false)
            view.updateHint(data.messageResId, data.icon)
            return
        }
        if (data == CaptureResult.NoFaceState) {
            view.setFaceFitted(false)
            view.updateHint(R.string.action_hint_no_face, null)
            return
        }
        if (data == CaptureResult.InitialState) {
            view.setFaceFitted(true)
            view.updateHint(R.string.action_hint_OK_intermediate, null)
            return
        }

        // A restart shows the rule's hint (or the not-centered hint), resizes the face frame,
        // reports the rule's message key as a non-final result and tries to upload the partial
        // video.
        if (data is CaptureResult.RestartState) {
            view.setFaceFitted(false)
            if (currentAction == OzAction.Scan) {
                view.stopScan()
            }
            view.updateHint(data.rule?.actionHintResId ?: R.string.action_hint_not_centered, null)
            view.updateFrameRelativeHeight(analyzer?.frameThreshold ?: 0.6f)
            customResult(data.rule?.messageKey, false)
            uploadFailedVideo()
        } else if (data == CaptureResult.LoadingState) {
            System.currentTimeMillis()
            analyzer?.setMode(2)

            view.setFaceFitted(true)
            currentAction?.hint?.let { view.updateHint(it.messageResId, it.icon) }
            view.updateFrameRelativeHeight(analyzer?.frameThreshold ?: 0.6f)
            if (currentAction == OzAction.Scan) {
                view.startScan()
            }
            if (currentAction == OzAction.OneShot)
                onOneShotStart(null)
            else {
                startRecording()
            }
        } else if (data is CaptureResult.OneShotSuccessState) {
            // The captured bitmap is zipped into a file; if that returns null, the result is
            // handled as a restart instead.
            val savedPhoto = fileHelper.zipBitmaps(context, listOf(data.bitmap))
            if (savedPhoto != null) {
                customResult("success", false)
                var videoFile = savedPhoto
                // On emulators the captured media is replaced with the bundled placeholder video
                if (isEmulator) {
                    savedPhoto.delete()

                    val placeHolderFile = MediaFiles.createVideoFile(
                        context, "${UUID.randomUUID()}.mp4"
                    )
                    FileOutputStream(placeHolderFile).use {
                        context.assets.open("placeholder.mp4").copyTo(it)
                    }
                    videoFile = placeHolderFile
                }
                // The hash is taken over whichever file the media finally points to, so on an
                // emulator it is the placeholder's hash.
                val media = OzAbstractMedia.OzShotSet(
                    OzMediaTag.VideoSelfieOneShot,
                    videoFile.absolutePath,
                    hash = videoFile.hash("SHA-256"),
                )
                logger.logMessage(logTag, "Shot set record success: file ${savedPhoto.name} exists ${savedPhoto.exists()}, size ${savedPhoto.length() / 1024} KB")
                onMediaRecorded(media, videoFile)
            } else {
                handleEvent(CaptureResult.RestartState())
            }
        } else if (data == CaptureResult.DoneState || data == CaptureResult.IdleState) {
            // Only an existing, non-empty recording counts as success; a missing or zero-length
            // file is handled as a restart through a recursive call.
            val savedVideo = currentFile?.takeIf { it.exists() && it.length() > 0 }
            if (savedVideo != null) {
                customResult("success", false)

                var videoFile = savedVideo
                if (isEmulator) {
                    runCatching { savedVideo.delete() }

                    val placeHolderFile = MediaFiles.createVideoFile(
                        context, "${UUID.randomUUID()}.mp4"
                    )
                    FileOutputStream(placeHolderFile).use {
                        context.assets.open("placeholder.mp4").copyTo(it)
                    }
                    videoFile = placeHolderFile
                }

                val media = OzAbstractMedia.OzVideo(
                    currentAction?.ozMediaTag ?: OzMediaTag.Blank,
                    videoFile.absolutePath,
                    hash = videoFile.hash("SHA-256"),
                )
                var sdkMedia: OzAbstractMedia = media

                // Use the frame at the end of the analysed part as the video preview
                runCatching {
                    // Trace: an elapsedTime of 2500 and a 4000 ms video give min(2,500,000,
                    // 4,000,000), so the frame at 2,500,000 µs becomes the best shot
                    // (getFrameAtTime takes microseconds). Without duration metadata, durationMs
                    // is 0 and the first frame is used. Any exception leaves sdkMedia as the plain
                    // video.
                    analyzer?.elapsedTime?.let { elapsedTime ->
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(videoFile.absolutePath)
                        val durationMs =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLong() ?: 0L
                        val previewTime = minOf(elapsedTime * 1000, durationMs * 1000)
                        val frame = retriever.getFrameAtTime(previewTime)
                        retriever.release()
                        frame?.let {
                            sdkMedia = media.copy(bestShotPath = MediaFiles.saveBitmap(context, it))
                        }
                    }
                }

                logger.logMessage(logTag, "Video record success: file ${savedVideo.name} exists ${savedVideo.exists()}, size ${savedVideo.length() / 1024} KB")
                onMediaRecorded(sdkMedia, savedVideo)
            } else {
                handleEvent(CaptureResult.RestartState())
            }
        } else if (data == CaptureResult.LowLightState) {
            view.lowLightDetected(1.0f)
        } else if (data == CaptureResult.ReadyState) {
            analyzer?.release()
            view.shutDown(12, null, null)
        } else if (data == CaptureResult.TimeoutState) {
            // Timeout example with singleCount 3 and commonCount 5. The first two timeouts in an
            // action show the retry dialog. The third makes failCount 3, which is not below 3, so
            // the view shuts down with code 4. The fifth timeout overall shuts down whatever
            // failCount is. Missing settings act as Int.MAX_VALUE, which means no limit.
            analyzer?.restart()
            failCount++
            commonFailCount++
            val commonMaxFailCount = config.attemptSettings?.commonCount ?: Int.MAX_VALUE
            if (commonFailCount < commonMaxFailCount) {
                val singleMaxFailCount = config.attemptSettings?.singleCount ?: Int.MAX_VALUE
                if (failCount < singleMaxFailCount) {
                    customResult("timeout", false)
                    uploadFailedVideo()
                    view.showActionTimeoutDialog()
                    return
                }
            }
            view.shutDown(4, null, null)
        } else if (data is CaptureResult.FailureState) {
            // The view receives the throwable's message, which may be null.
            view.shutDown(3, null, data.throwable.message)
        }
    }

    /**
     * Logs camera and device facts when a check starts: output sizes; display, video and preview
     * sizes; sensor size oriented to the display; focal lengths with derived fields of view; and
     * feature flags taken from config.
     */
    fun logCheckStart(
        context: Context,
        sensorOrientation: Int,
        sensorSize: SizeF?,
        focalLengths: FloatArray?,
        videoSize: Size,
        outputSizes: Array<Size>,
        glassesWereDetected: Boolean = false,
        checkStartTimestamp: Long? = null,
    ) {
        val windowManager = context.getSystemService("window") as WindowManager
        val displaySize = Size(
            context.resources.displayMetrics.widthPixels,
            context.resources.displayMetrics.heightPixels,
        )
        logger.recordEvent(
            LogEvent.EventType.CAMERA_RESOLUTIONS,
            LogEvent.Context(cameraResolutions = outputSizes.map { "${it.width}x${it.height}" }),
        )
        val rotation = windowManager.defaultDisplay.rotation
        // When isDimensionsSwapped reports a swap, sensor width and height are exchanged before
        // the fields of view are computed.
        val isSwapped = CameraSizeSelector.isDimensionsSwapped(sensorOrientation, rotation)
        val sensorDimensions = sensorSize?.let {
            if (isSwapped) Pair(it.height, it.width) else Pair(it.width, it.height)
        }
        val focalLengthList: List<Float> = focalLengths?.toList() ?: emptyList()
        // Horizontal and vertical field of view in degrees for every focal length
        val fieldsOfView = sensorDimensions?.let { (width, height) ->
            focalLengthList.map { focalLength ->
                val doubleFocal = focalLength * 2
                // Each angle is 2·atan(side / (2·focal)) in degrees. Example: width 6.4 and focal
                // 4.0 give atan(0.8) = 0.6747 rad, doubled to 1.3495 rad, which is about 77.3°. No
                // sensor size gives null; no focal lengths give an empty list.
                Pair(
                    (atan(width / doubleFocal) * 2 * 180 / PI).toFloat(),
                    (2 * atan(height / doubleFocal) * 180 / PI).toFloat(),
                )
            }
        }
        logger.logMessage(logTag, "  displaySize - $displaySize")
        logger.logMessage(logTag, "  videoSize - $videoSize")
        logger.logMessage(logTag, "  previewSize - $previewSize")

        val configuredActions = actions.map { it.name }
        val deviceInfo = RequestFactory.buildClientInfo()
        val cameraInfo = LogEvent.Context.CameraInfo(
            LogEvent.Context.CameraInfo.IntSize(displaySize.width, displaySize.height),
            LogEvent.Context.CameraInfo.IntSize(videoSize.width, videoSize.height),
            LogEvent.Context.CameraInfo.IntSize(previewSize?.width ?: 0, previewSize?.height ?: 0),
            sensorDimensions?.let { LogEvent.Context.CameraInfo.FloatPoint(it.first, it.second) },
            focalLengthList,
            fieldsOfView?.map { (horizontal, vertical) ->
                LogEvent.Context.CameraInfo.FloatPoint(horizontal, vertical)
            },
            CameraRegistry.availableCameras(),
        )
        // The customization flag is true when the config differs from a default UICustomization;
        // the camera flag is the inverse of useMainCamera.
        val configInfo = LogEvent.Context.Features(
            config.abFlags,
            !config.useMainCamera,
            launchMode,
            OzLivenessSDK.licenseManager.type,
            glassesWereDetected,
            config.customization != UICustomization(),
            config.localizationCode?.locale?.toLanguageTag(),
            PodiumRules.readVersion(context),
        )
        logger.recordEvent(
            LogEvent.EventType.CHECK_START,
            LogEvent.Context(
                actions = configuredActions,
                mlCoreType = "podium",
                customModels = listOf("podium_lite 0008"),
                cameraInfo = cameraInfo,
                phoneInfo = deviceInfo,
                features = configInfo,
            ),
            checkStartTimestamp,
        )
    }

    /**
     * With false, starts the current action afresh: it resets the per-action timeout count,
     * assigns a new random logger userId, builds a session, releases the old analyzer before
     * replacing it, and collects the new results on the main dispatcher. With true, only the
     * existing analyzer is restarted and the running collector is kept. Returns at once when there
     * is no current action.
     */
    fun startOrStopAction(isReStart: Boolean) {
        val action = currentAction ?: return
        when (isReStart) {
            false -> {
                failCount = 0
                logger.userId = UUID.randomUUID().toString()
                val session = podiumRulesFactory(context, config, action)
                analyzer?.release()
                analyzer = session
                logger.recordEvent(
                    LogEvent.EventType.ACTION_START,
                    LogEvent.Context(
                        actions = actions.map { it.name },
                        currentAction = currentAction?.name,
                        attempts = buildAttemptState(),
                        actionDuration = analyzer?.selfieLength,
                    ),
                )
                // The frame height is set in onStart, from the new analyzer's threshold or 0.6,
                // before the first result is handled.
                actionJob = scope.launch(Dispatchers.Main) {
                    session.sharedResults
                        .onStart { view.updateFrameRelativeHeight(analyzer?.frameThreshold ?: 0.6f) }
                        .collect { data -> handleEvent(data) }
                }
            }
            true -> {
                analyzer?.restart()
            }
        }
    }

    /**
     * Entry point for a run. The first call in the process keeps the logger's ids; each later call
     * gives the logger one fresh random id, used as both sessionId and clientId.
     */
    override fun setActions(context: Context, actions: List<OzAction>) {
        if (firstLaunch) {
            firstLaunch = false
        } else {
            val sessionId = UUID.randomUUID().toString()
            logger.sessionId = sessionId
            logger.clientId = sessionId
        }
        // Actions are stored before the environment check, so they stay set even when the check
        // fails.
        this.actions = actions
        // Refuse to run inside app-cloning or other virtual environments
        if (!nativeLibWrapper.isVirtualEnvironment(context.filesDir) &&
            !context.filesDir.path.contains("999") &&
            context.filesDir.path.split(".").size <= context.packageName.split(".").size
        ) {
            // Emulator status is a single OR over build strings, the installer package, a
            // shared-folder path and the Wi-Fi SSID. The Wi-Fi lookup sits in runCatching, so an
            // exception there counts as false.
            val emulator = Build.MANUFACTURER.contains("Genymotion") ||
                Build.MANUFACTURER.contains("Genymobile") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("sdk_gphone64_x86_64") ||
                Build.MODEL.lowercase().contains("droid4x") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.HARDWARE == "goldfish" ||
                Build.HARDWARE == "vbox86" ||
                Build.HARDWARE.lowercase().contains("nox") ||
                Build.FINGERPRINT.startsWith("generic") ||
                Build.PRODUCT == "sdk" ||
                Build.PRODUCT == "google_sdk" ||
                Build.PRODUCT == "sdk_x86" ||
                Build.PRODUCT == "vbox86p" ||
                Build.PRODUCT.lowercase().contains("nox") ||
                Build.BOARD.lowercase().contains("nox") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                context.packageManager.getInstallerPackageName(context.packageName) == "com.bluestacks.BstCommandProcessor" ||
                File("/mnt/windows/BstSharedFolder").exists() ||
                runCatching {
                    val wifiManager = context.getSystemService("wifi") as? WifiManager
                    wifiManager?.connectionInfo?.ssid == "BlueStacks"
                }.getOrDefault(false)
            isEmulator = emulator
            if (emulator) {
                Logger.recordEvent(LogEvent.EventType.EMULATOR_CHECKER, LogEvent.Context())
            }
            // The stop handle is published through a WeakReference before any action starts.
            OzLivenessSDK.currentLivenessCancelable = WeakReference(stopContext)
            val licenseManager = OzLivenessSDK.licenseManager
            // The online license check is started but not awaited here; its Deferred is only kept
            // for cancellation.
            if (licenseManager.isOnlineLicense) {
                if (!context.isNetworkAvailable) {
                    view.shutDown(23, null, null)
                } else {
                    licenseCheckAsync = licenseManager.checkOnlineLicense()
                }
            }
            prepare(context)
            advanceToNextAction()
            return
        }
        // Reached when the native check reports a virtual environment, when the files path
        // contains the substring 999, or when that path has more dot-separated parts than the
        // package name. For example, package a.b.c (3 parts) with files path
        // /data/user/0/a.b.c/files (3 parts) passes the part-count rule.
        view.shutDown(33, null, "Virtual environment detected")
    }

    /**
     * Only logs the record-start event; handleEvent passes null as the timestamp.
     */
    fun onOneShotStart(timestamp: Long?) {
        logger.recordEvent(
            LogEvent.EventType.ACTION_RECORD_START,
            LogEvent.Context(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = buildAttemptState(),
                features = LogEvent.Context.Features(config.abFlags),
            ),
            timestamp,
        )
    }

    fun logRecordFinish(result: String?) {
        logger.recordEvent(
            LogEvent.EventType.ACTION_RECORD_FINISH,
            LogEvent.Context(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = buildAttemptState(),
                message = result,
            ),
        )
    }

    /**
     * Retries after a timeout: logs a restart with message "timeout" and restarts the existing
     * analyzer without building a new session, so failCount carries over within the action.
     */
    override fun startCapture() {
        logger.recordEvent(
            LogEvent.EventType.ACTION_RESTART,
            LogEvent.Context(
                actions = actions.map { it.name },
                currentAction = currentAction?.name,
                attempts = buildAttemptState(),
                message = "timeout",
            ),
        )
        startOrStopAction(true)
    }

    /**
     * Remaining counts are the limit minus failures; for example, singleCount 3 with failCount 1
     * gives 2 left. Without attemptSettings, all four fields are null.
     */
    internal fun buildAttemptState(): LogEvent.Context.Attempts =
        LogEvent.Context.Attempts(
            config.attemptSettings?.singleCount?.let { it - failCount },
            config.attemptSettings?.singleCount,
            config.attemptSettings?.commonCount?.let { it - commonFailCount },
            config.attemptSettings?.commonCount,
        )

    /**
     * Logs the message and stack trace, then forwards the error to the configured callback. It
     * shuts down with code 5 for an IllegalStateException whose message mentions CameraDevice, and
     * with code 3 otherwise. The view receives the message or, if that is null, the exception's
     * simple class name.
     */
    override fun onError(throwable: Throwable) {
        val errorText = StringBuilder()
            .append(throwable.message ?: "")
            .append('\n')
            .append(throwable.stackTrace.joinToString("\n"))
            .toString()
        logger.logMessage(logTag, errorText)
        logger.logError(errorText)
        OzLivenessSDK.config.livenessErrorCallback?.onError(throwable)
        val errorCode =
            if (throwable is IllegalStateException && throwable.message?.contains("CameraDevice") == true) 5 else 3
        view.shutDown(errorCode, null, throwable.message ?: throwable.javaClass.simpleName)
    }

    /**
     * Uploads the failed action's recording only when a current file exists, saving failed videos
     * is enabled and the SDK is logged in. The file is renamed to a timestamp name, so it is no
     * longer at currentFile's path, and an empty result is not sent. runCatching swallows every
     * exception, including those from file operations.
     */
    fun uploadFailedVideo() {
        runCatching {
            val videoFile = currentFile
            if (videoFile != null && config.saveFailedActionVideo && OzLivenessSDK.isLoggedIn) {
                val action = currentAction ?: return@runCatching
                val file = MediaFiles.createVideoFile(context, System.currentTimeMillis().toString())
                videoFile.renameTo(file)
                file.deleteOnExit()
                if (file.length() > 0L) {
                    logger.logMessage(logTag, "Action failed: video recorded ${file.name}, exists ${file.exists()}, size ${file.length() / 1024} KB")
                    retrySender?.cancel()
                    // Any earlier pending upload is cancelled before the new request runs; the
                    // request carries the action's media tag and a debug_type folder tag, and
                    // UploadListener receives the renamed file.
                    retrySender = AnalysisRequest.Builder()
                        .uploadMedia(OzAbstractMedia.OzVideo(action.ozMediaTag, file.absolutePath, null, null))
                        .addFolderMeta(mapOf("debug_type" to LogEvent.EventType.ACTION_FAILED.wireName))
                        .build()
                        .run(UploadListener(this, file))
                }
            }
        }
    }
}
