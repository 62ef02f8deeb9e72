/*
 * Runs a face-liveness capture session. Frames passed to submitFrame go through a one-slot channel
 * into a coroutine pipeline on the IO dispatcher. That pipeline runs the detector, republishes
 * each raw inference map and turns it into capture results through analyzeFrame, which are emitted
 * on sharedResults. The constructor blocks while rules load on a separate thread, filling stages,
 * capture steps and named constants before the pipeline starts. resolveStage evaluates a stage's
 * rules through evaluateStep and picks one action. Mode, timings and best confidence are shared by
 * these paths, and release ends the pipeline.
 */
package analysis.flow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.OzConfig
import app.gesture.CaptureAction
import app.gesture.CaptureResult
import app.gesture.CaptureValue
import app.gesture.InferenceOutput
import app.gesture.Rule
import app.gesture.Stage
import app.gesture.StageContainer
import app.gesture.LogicOperator
import app.json.findGroup
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import app.logging.LogEvent
import app.logging.Logger
import liveness.models.PodiumDetector
import org.tensorflow.lite.support.image.TensorImage
import app.podium.PodiumRules
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The context is used only while the constructor loads rules; the config sets the selfie length
 * for Blank and for Scan.
 */
class LivenessSession(
    context: Context,
    config: OzConfig,
    internal val action: OzAction,
) {

    /**
     * Falls back to 0.6 when the rules define no "frame" constant. loadStages uses the same
     * fallback when the per-camera value is not a number.
     */
    val frameThreshold: Float
        get() = featureThresholds["frame"] ?: 0.6f

    internal val analyzer: PodiumDetector = OzLivenessSDK.podiumAnalyzer
    // Allows canceling the analyzer job on the whole session completion
    private val job: CompletableJob = SupervisorJob()
    /**
     * The supervisor job keeps one failing child coroutine from cancelling the others, such as the
     * pipeline. Cancelling the scope in release stops all of them.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Compared in emitPositionHint so the same hint is not recorded for consecutive frames.
     */
    private var lastHint: String? = null
    internal var frameBitmap: Bitmap? = null

    /**
     * Current capture mode, its name is given by [StateNames.stateName]
     */
    internal var mode: Int = 1

    /**
     * Reset whenever the mode changes to 1, through setMode or restart.
     */
    internal var idleStartTime: Long = System.currentTimeMillis()
    /**
     * Set when the mode changes to 2; elapsedTime is measured from it.
     */
    internal var scanStartTime: Long = 0
    /**
     * Starts at -1 so the first confidence above threshold always counts as the best; restart sets
     * it back to -1.
     */
    private var bestConfidence: Float = -1f
    /**
     * Time from scan start to the best frame so far. For example, scanStartTime 10_000 and a
     * better frame at 12_300 give 2_300.
     */
    var elapsedTime: Long = 0
        private set
    /**
     * A frame's confidence must exceed this to be taken as the new best.
     */
    private val threshold: Float = 0.5f
    /**
     * Assigned in loadStages before the constructor returns; reading it earlier throws.
     */
    private lateinit var stagesContainer: StageContainer
    /**
     * Rule constants keyed by name, read by evaluateStep for constant references and by
     * frameThreshold.
     */
    private val featureThresholds: MutableMap<String, Float> = mutableMapOf()

    // Steps are a list of expected AI analysis results with all available transformations
    private var steps = emptyList<CaptureValue>()
    // Results per capture value, one key for each single transformation, reset to empty arrays
    internal val stepResults = mutableMapOf<CaptureValue, FloatArray>()

    /**
     * Read once, when the session is created.
     */
    internal val faceAlignmentTimeout: Long? = OzLivenessSDK.config.faceAlignmentTimeout

    val selfieLength: Int
    internal val stabilizationDelay: Int

    /**
     * Holds one frame and drops the oldest, so a new frame replaces one still waiting and only the
     * latest frame is analysed while the detector lags.
     */
    internal val frameChannel = Channel<TensorImage>(1, BufferOverflow.DROP_OLDEST)
    /**
     * Has no replay or buffer, so results emitted while nothing collects are lost, and a slow
     * collector suspends the pipeline.
     */
    private val resultFlow = MutableSharedFlow<CaptureResult>()
    val sharedResults: SharedFlow<CaptureResult> = resultFlow.asSharedFlow()

    /**
     * Receives each frame's inference map before analyzeFrame turns it into results.
     */
    private val analysisFlow = MutableSharedFlow<Map<String, InferenceOutput>>()

    init {
        // Calculate selfie length based on action and config
        selfieLength = when (action) {
            OzAction.Blank -> config.selfieLength
            OzAction.Scan -> if (config.cameraXEnabled) 4500 else 5_000
            OzAction.OneShot -> 500
            else -> 5_000
        }

        // Calculate stabilization delay based on action
        stabilizationDelay = when (action) {
            OzAction.Scan, OzAction.Blank, OzAction.OneShot -> 0
            else -> 2_000
        }

        // Waits up to 5 seconds. If loading throws or runs longer, get throws and the constructor
        // fails before the pipeline starts.
        Executors.newSingleThreadExecutor().submit {
            loadStages(context, this)
        }.get(5, TimeUnit.SECONDS)

        // flatMapConcat handles one frame at a time, in order. A throw from analyzeImage becomes
        // an empty map, which still goes through analyzeFrame. A throw from analyzeFrame is not
        // caught here and ends this coroutine.
        scope.launch {
            frameChannel.receiveAsFlow()
                .flatMapConcat { tensorImage ->
                    // If analyzer is slower than frames stream - the flow will drop frames that haven't been processed
                    // so it won't grow in memory
                    flow { emit(analyzeImage(tensorImage)) }
                        .conflate()
                        .catch { emit(emptyMap()) }
                        .onEach { analysisFlow.emit(it) }
                        .flatMapConcat { analyzeFrame(this@LivenessSession, it, tensorImage.bitmap) }
                }
                .collect { resultFlow.emit(it) }
        }
    }

    /**
     * The cancelled scope cannot launch again, so a released session processes no more frames.
     */
    fun release() {
        scope.cancel()
        frameBitmap?.recycle()
        frameBitmap = null
    }

    // Analyze frame, start capturing process and set results to the sharedResults flow
    fun submitFrame(tfImage: TensorImage) {
        // The channel never suspends on send because it drops the oldest frame; after release the
        // launch does not run.
        scope.launch { frameChannel.send(tfImage) }
    }

    /**
     * If the mode is already 1, idleStartTime keeps its old value and nothing is logged.
     */
    fun restart() {
        resetStepResults()
        elapsedTime = 0
        bestConfidence = -1f
        if (1 != mode) {
            idleStartTime = System.currentTimeMillis()
            val message = "a: mode changed to: " + StateNames.stateName(1)
            Logger.logMessage("OzLivenessSDK", message)
            mode = 1
        }
    }

    /**
     * Resets the step results: one empty entry for every capture value with each of its transformations
     */
    fun resetStepResults() {
        // Makes one key per pair of capture value and transformation. For example, a value with
        // two transformations yields two keys, each holding one transformation. Each key is set to
        // an empty array, overwriting earlier data; keys outside this list are kept.
        val results = mutableListOf<CaptureValue>()
        steps.forEach { capture ->
            capture.transformation.forEach { transformation ->
                results.add(CaptureValue.withTransformation(capture, listOf(transformation)))
            }
        }
        results.forEach { step ->
            stepResults[step] = floatArrayOf() // empty array
        }
    }

    fun resolveStage(
        stageType: CaptureStage,
        analysisResult: Map<String, InferenceOutput>,
        updatedCaptureValues: Map<CaptureValue, Float>,
    ): Pair<CaptureAction?, Rule?> {
        val stage: Stage = when (stageType) {
            CaptureStage.START -> stagesContainer.start
            CaptureStage.RESET -> stagesContainer.reset
            CaptureStage.GESTURE -> stagesContainer.gesture
        }
        // Every rule is evaluated, whichever operator follows.
        val evaluationResults = stage.rules.map { rule ->
            evaluateStep(rule, analysisResult, updatedCaptureValues)
        }

        // Evaluate all rules with requested operator, return actions and the first matching rule
        val (actions: List<CaptureAction>, messageRule: Rule?) =
            when (stage.operation) {
                // The message rule is what evaluateStep suggests for the first matching rule, so
                // it can be a matched sub-rule. If nothing matches, the negative actions are used
                // with no message.
                LogicOperator.OR -> {
                    evaluationResults.firstOrNull { it.second }?.let { matchingResult ->
                        stage.actions.positive to matchingResult.first
                    } ?: (stage.actions.negative to null)
                }

                // all rules must match; an empty rule list counts as matched. The message rule is
                // always null here.
                LogicOperator.AND -> {
                    if (evaluationResults.none { !it.second }) {
                        stage.actions.positive to null
                    } else {
                        stage.actions.negative to null
                    }
                }
            }

        // Determine the most appropriate action based on priority of rules and matched conditions
        val action = when {
            // Each face action wins only when it is listed and the suggested rule with its message
            // key matched. RESTART and START_CAPTURE come next, then the first listed action, or
            // null if the list is empty. For example, actions [START_CAPTURE, DELETE_IF_NO_FACE]
            // with "no_face" unmatched give START_CAPTURE.
            actions.contains(CaptureAction.FLARE_IF_NO_FACE_AND_DARK) &&
                evaluationResults.find { it.first.messageKey == "no_face_and_dark" }?.second == true ->
                CaptureAction.FLARE_IF_NO_FACE_AND_DARK
            actions.contains(CaptureAction.DELETE_IF_NO_FACE) &&
                evaluationResults.find { it.first.messageKey == "no_face" }?.second == true ->
                CaptureAction.DELETE_IF_NO_FACE
            actions.contains(CaptureAction.RESTART) -> CaptureAction.RESTART
            actions.contains(CaptureAction.START_CAPTURE) -> CaptureAction.START_CAPTURE
            else -> actions.firstOrNull()
        }

        // These actions clear step results, timing and mode before returning, so the caller gets
        // the action with progress already reset.
        if (action in listOf(CaptureAction.DELETE_IF_NO_FACE, CaptureAction.FLARE_IF_NO_FACE_AND_DARK, CaptureAction.RESTART)) {
            restart()
        }

        return action to messageRule
    }

    /**
     * Evaluates the given rule, and on a match its sub-rules, against the analysis result.
     * Returns the suggested rule and whether the rule matched.
     */
    fun evaluateStep(
        rule: Rule,
        analysisResult: Map<String, InferenceOutput>,
        updatedCaptureValues: Map<CaptureValue, Float>,
    ): Pair<Rule, Boolean> {

        // Extract required metrics (e.g., confidence) from analysis results, captured values and constants
        val metrics = mutableListOf<Float>()
        // Metrics follow the order of rule.output. An inference value is used when present; a
        // non-numeric output adds nothing, which moves later metrics up. Otherwise a constant
        // reference wins over a capture reference, and a missing constant adds nothing. A capture
        // reference needs both groups and takes the first value with that output whose first
        // transformation key matches.
        for (key in rule.output) {
            if (analysisResult.containsKey(key)) {
                when (val output = analysisResult[key]) {
                    is InferenceOutput.FloatOutput -> metrics.add(output.data)
                    is InferenceOutput.IntOutput -> metrics.add(output.data.toFloat())
                    else -> {}
                }
            } else {
                val captureKey = findGroup("captured", key)
                val transformKey = findGroup("transformed", key)
                val constKey = findGroup("constant", key)
                if (constKey != null) {
                    featureThresholds[constKey]?.let {
                        metrics.add(it)
                    }
                } else if (!captureKey.isNullOrEmpty() && !transformKey.isNullOrEmpty()) {
                    updatedCaptureValues.toList().filter { it.first.output == captureKey }
                    updatedCaptureValues.toList().firstOrNull {
                        it.first.output == captureKey && it.first.transformation.firstOrNull()?.key == transformKey
                    }?.let {
                        metrics.add(it.second)
                    }
                }
            }
        }

        // Evaluate the rule expression against the extracted metrics
        val result = metrics.toFloatArray()
        // A rule without a transformation, or a transformation function that throws, yields 0.
        val value = runCatching {
            val request = rule.transformation.firstOrNull()
            request?.function?.invoke(result)?.toFloat() ?: 0f
        }.getOrDefault(0f)
        // A rule without an operator never matches.
        val matched = rule.operator?.operation?.invoke(value, rule.threshold) ?: false

        var suggested = rule
        // Sub-rules are checked only when the parent matched. The first matching one, through its
        // own nested suggestion, becomes the suggestion, while the matched flag stays the
        // parent's.
        if (matched) {
            // Extract subrule depending on evaluation
            val subRuleResult = rule.subRules?.map { subRule ->
                evaluateStep(subRule, analysisResult, updatedCaptureValues)
            }
            if (!subRuleResult.isNullOrEmpty()) {
                subRuleResult.firstOrNull { it.second }?.let {
                    suggested = it.first
                }
            }
        }

        return suggested to matched
    }

    /**
     * Runs on the pipeline's IO thread and reads mode as set by callers. Best confidence and
     * elapsed time are tracked only outside mode 1.
     */
    private fun analyzeImage(
        t: TensorImage,
    ): Map<String, InferenceOutput> {
        val output = analyzer.infer(t)
        val output_pr = (output["confidence"] as? InferenceOutput.FloatOutput)?.data
        if (output_pr != null) {
            if (output_pr > bestConfidence && output_pr > threshold) {
                if (1 != mode) {
                    bestConfidence = output_pr
                    elapsedTime = System.currentTimeMillis() - scanStartTime
                }
            }
        }
        return output
    }

    /**
     * Only modes 1 and 2 record a start time; any other value just changes the mode and logs it.
     * Setting the current mode does nothing.
     */
    fun setMode(mode: Int) {
        // Performs the mode change, records its start time and logs it
        if (mode != this.mode) {
            if (mode == 1) {
                idleStartTime = System.currentTimeMillis()
            } else if (mode == 2) {
                scanStartTime = System.currentTimeMillis()
            }
            val message = "a: mode changed to: " + StateNames.stateName(mode)
            Logger.logMessage("OzLivenessSDK", message)
            this.mode = mode
        }
    }

    fun setFrameBitmap(bitmap: Bitmap?) {
        // Stores the current frame bitmap during frames processing
        this.frameBitmap = bitmap
    }

    fun getFrameBitmapValue(): Bitmap? = frameBitmap

    enum class CaptureStage {
        START, RESET, GESTURE,
    }

    companion object {

        /**
         * Runs on the loader thread during construction. Constants load first because the y_factor
         * adjustment reads them, and resetStepResults runs last because it needs steps.
         */
        private fun loadStages(context: Context, session: LivenessSession) {
            val rules = PodiumRules.loadRules(context, session.action)
            session.stagesContainer = rules.stages
            session.steps = rules.captureValues

            // Constants without a name are skipped. Any constant other than "frame" needs a
            // primitive number value, otherwise asJsonPrimitive throws and construction fails.
            val entries = rules.constants.mapNotNull { constant ->
                val key = constant.get("name")?.asString
                // needs key for operator, skipping if not exists
                if (key == null) return@mapNotNull null

                val constantValue = constant["value"]
                val value = if (key == "frame" && constantValue.isJsonObject) {
                    val cameraKey = if (OzLivenessSDK.config.useMainCamera) "rear_camera" else "front_camera"
                    val element = constantValue.asJsonObject[cameraKey]
                    if (element != null && element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
                        element.asJsonPrimitive.asFloat
                    } else {
                        0.6f // Fallback
                    }
                } else {
                    constantValue.asJsonPrimitive.asFloat
                }
                key to value
            }
            session.featureThresholds.putAll(entries)

            // The vertical position is a percentage clamped to 0..1; 50 leaves y_factor unchanged.
            // For example, with 30, frame 0.6 and height_factor 1.44: heightRatio is 0.4167,
            // effectiveYCenter is 0.3×0.5833+0.2083 = 0.3833, and y_factor becomes
            // 0.175+(0.3833−0.5)/0.4167 = −0.105.
            val verticalRatio = (OzLivenessSDK.config.customization.faceFrameCustomization.verticalPosition / 100f).coerceIn(0f, 1f)
            if (verticalRatio != 0.5f) {
                val yFactor = session.featureThresholds["y_factor"] ?: 0.175f
                val heightFactor = session.featureThresholds["height_factor"] ?: 1.44f
                val frameThreshold = session.frameThreshold
                val heightRatio = frameThreshold / heightFactor
                val effectiveYCenter = verticalRatio * (1f - heightRatio) + (heightRatio / 2f)
                session.featureThresholds["y_factor"] = yFactor + (effectiveYCenter - 0.5f) / heightRatio
            }
            session.resetStepResults()
        }

        /**
         * A cold flow, so analysisStateFlow runs once per frame inside the pipeline with that
         * frame's bitmap.
         */
        private fun analyzeFrame(
            session: LivenessSession,
            analysisResult: Map<String, InferenceOutput>,
            bitmap: Bitmap,
        ): Flow<CaptureResult> {
            // Analysis result state flow - describes the current state of frames processing based on inference data
            return flow {
                analysisStateFlow(
                    analysisResult, session, bitmap,
                )
            }
        }

        /**
         * Flattens the data for logging. Number outputs become plain values, boxes become RectF
         * and other output types become null. Capture values are keyed by the string of their
         * output and are placed after inference keys, so on a shared key the capture value wins,
         * and the last of several capture values with one output is kept.
         */
        private fun mergeResults(
            analysisResult: Map<String, InferenceOutput>,
            captureResult: Map<CaptureValue, Float>,
        ): Map<String, Any?> {
            val analysisList = analysisResult.map { (key, value) ->
                key to value as Any
            }
            val captureList = mutableMapOf<String, Float>().let {
                captureResult.forEach { (key, value) ->
                    it[key.output.toString()] = value
                }
                it.toList()
            }
            return (analysisList + captureList).map { (key, value) ->
                key to when (value) {
                    is InferenceOutput.FloatOutput -> value.data
                    is InferenceOutput.IntOutput -> value.data
                    is InferenceOutput.BoundingBoxOutput -> RectF(Rect(value.x1, value.y1, value.x2, value.y2))
                    is Float -> value
                    else -> null
                }
            }.toMap()
        }

        /**
         * A null hint is compared as the empty string. An event is recorded only when the hint
         * changes, and the new hint is then stored.
         */
        fun emitPositionHint(
            session: LivenessSession,
            currentResult: Rule?,
            analysisResult: Map<String, InferenceOutput>,
            updatedCaptureValues: Map<CaptureValue, Float>,
        ) {
            val currentHint = currentResult?.messageKey
            if (session.lastHint != (currentHint ?: "")) {
                Logger.recordEvent(
                    LogEvent.EventType.ACTION_FACE_POSITION_RECOMMENDATION,
                    LogEvent.Context(
                        message = currentHint,
                        podiumOutput = mergeResults(
                            analysisResult, updatedCaptureValues,
                        ),
                    ),
                )
                session.lastHint = currentHint
            }
        }

        /**
         * Unlike emitPositionHint, this records every call with no check for repeats, and adds the
         * action name.
         */
        fun emitRestartEvent(
            session: LivenessSession,
            action: OzAction,
            currentResult: Rule?,
            analysisResult: Map<String, InferenceOutput>,
            updatedCaptureValues: Map<CaptureValue, Float>,
        ) {
            Logger.recordEvent(
                LogEvent.EventType.ACTION_RESTART,
                LogEvent.Context(
                    message = currentResult?.messageKey,
                    currentAction = action.name,
                    podiumOutput = mergeResults(
                        analysisResult, updatedCaptureValues,
                    ),
                ),
                null,
            )
        }
    }
}
