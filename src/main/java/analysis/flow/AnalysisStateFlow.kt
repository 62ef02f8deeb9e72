/*
 * Turns one frame's model outputs into exactly one CaptureResult sent to the collector, with
 * LivenessSession holding state between frames. Each call first folds float outputs into per-step
 * histories kept in session.stepResults, giving a digest of one value per step. The digest and the
 * raw outputs then go to session.resolveStage. The START stage runs when
 * IntArrays.previousIndex(session.mode) is 0; otherwise RESET runs, then GESTURE. Branches write
 * session.mode and session.frameBitmap back, so later frames take different paths.
 */
package analysis.flow

import android.graphics.Bitmap
import app.gesture.CaptureAction
import app.gesture.CaptureResult
import app.gesture.InferenceOutput
import app.gesture.Metric
import com.zenmebex.liveness.sdk.core.model.OzAction
import kotlinx.coroutines.flow.FlowCollector
import api.dto.IntArrays

/**
 * Call once per frame, in order. The histories, mode and saved frame in session change on each
 * call, and the timing checks read the wall clock.
 */
suspend fun FlowCollector<CaptureResult>.analysisStateFlow(
    stateMap: Map<String, InferenceOutput>,
    session: LivenessSession,
    bitmap: Bitmap,
) {
    // An empty map emits a failure and returns, so the digest and stage logic below do not run.
    if (stateMap.isEmpty()) {
        emit(CaptureResult.FailureState(IllegalStateException("Analysis failure")))
        return
    }
    // Each entry pairs a step with its derived value. The step's output name selects its model
    // result, and only the step's first metric is applied.
    val stepDigest = session.stepResults.mapNotNull { (step, history) ->
        val output = stateMap[step.output]
        val transformation = step.transformation.firstOrNull()
        // Steps without a float output are left out of the digest.
        if (output !is InferenceOutput.FloatOutput) return@mapNotNull null
        // Steps with no matching metric keep their history unchanged and report its first value,
        // or 0 if the history is empty.
        val (value, updatedHistory) = when (transformation) {
            // MAX and MIN keep a one-element history that holds the running result. The first
            // frame takes the raw output, and later frames apply the metric to the stored value
            // plus the new one.
            Metric.MAX,
            Metric.MIN -> {
                val value = if (history.isEmpty()) {
                    output.data
                } else {
                    transformation!!.function(history + output.data)
                }
                value to floatArrayOf(value)
            }

            Metric.MEAN,
            Metric.WEIGHTED_MEAN,
            Metric.MEAN_STRONG -> {
                // Mean metrics use a sliding window. With step.length 3 and a five-value history,
                // the last three values plus the new output make four values, which are passed to
                // the metric and also stored, so the stored window is length plus one.
                val modified =
                    (history.takeLast(step.length).toFloatArray() + floatArrayOf(output.data))
                transformation!!.function(modified) to
                    (history.takeLast(step.length).toFloatArray() + floatArrayOf(output.data))
            }

            else -> (history.firstOrNull() ?: 0.0f) to history
        }
        // Writing the history back is what lets the next frame's call build on this one.
        session.stepResults[step] = updatedHistory
        step to value
    }.toMap()
    val oneShot = session.action == OzAction.OneShot
    return emit(
        when (IntArrays.previousIndex(session.mode)) {
            0 -> {
                // START.
                val (state, prompt) = session.resolveStage(
                    LivenessSession.CaptureStage.START,
                    stateMap,
                    stepDigest
                )
                // A position hint is sent for every resolved state except START_CAPTURE.
                if (state != CaptureAction.START_CAPTURE) {
                    LivenessSession.emitPositionHint(session, prompt, stateMap, stepDigest)
                }
                val timeout = session.faceAlignmentTimeout
                // The alignment timeout overrides the resolved state. With a 5000 ms timeout and
                // an idle start 6000 ms ago, ReadyState is emitted whatever resolveStage returned;
                // a null timeout turns the check off.
                if (timeout != null && System.currentTimeMillis() - session.idleStartTime > timeout) {
                    CaptureResult.ReadyState
                } else when (state) {
                    CaptureAction.SUCCESS -> {
                        // Changing mode changes which branch later frames take. For a one-shot
                        // action the aligned frame is kept so RETURN_LAST_FRAME can return it.
                        session.mode = 2
                        if (oneShot) session.frameBitmap = bitmap
                        CaptureResult.DoneState
                    }

                    CaptureAction.MESSAGE -> CaptureResult.InitialState
                    CaptureAction.START_CAPTURE -> CaptureResult.LoadingState
                    CaptureAction.DELETE_IF_NO_FACE -> CaptureResult.NoFaceState
                    CaptureAction.FLARE_IF_NO_FACE_AND_DARK -> CaptureResult.LowLightState
                    else -> prompt?.toActionIcon() ?: CaptureResult.StoppedState
                }
            }

            else -> {
                // The reset stage is resolved first, and the gesture stage is reached only when
                // reset gives none of the actions handled here.
                val (state, prompt) = session.resolveStage(LivenessSession.CaptureStage.RESET, stateMap, stepDigest)
                when (state) {
                    CaptureAction.START_CAPTURE -> CaptureResult.LoadingState
                    CaptureAction.MESSAGE,
                    CaptureAction.RESTART -> {
                        LivenessSession.emitRestartEvent(
                            session,
                            session.action,
                            prompt,
                            stateMap,
                            stepDigest
                        )
                        CaptureResult.RestartState(prompt)
                    }

                    CaptureAction.RETURN_LAST_FRAME -> {
                        // With no saved frame, the flow only stops instead of reporting success.
                        session.frameBitmap?.let { CaptureResult.OneShotSuccessState(it) }
                            ?: CaptureResult.StoppedState
                    }

                    else -> {
                        // Mode 3 is set by ACTION_TIMEOUT below, and from then on only the
                        // remaining selfie time matters. With selfieLength 10000 ms, a start 9000
                        // ms ago and stabilizationDelay 2000 ms, 1000 ms remain, which is under
                        // the delay, so the result is CancelledState.
                        if (session.mode == 3) {
                            if (session.scanStartTime + session.selfieLength - System.currentTimeMillis() < session.stabilizationDelay) {
                                CaptureResult.CancelledState
                            } else {
                                CaptureResult.StoppedState
                            }
                        } else {
                            // This is measured before the gesture stage is resolved, and the three
                            // time-dependent cases below share it.
                            val selfieFinished =
                                System.currentTimeMillis() - session.scanStartTime > session.selfieLength
                            val (state, prompt) = session.resolveStage(
                                LivenessSession.CaptureStage.GESTURE,
                                stateMap,
                                stepDigest
                            )
                            when (state) {
                                CaptureAction.SAVE_LAST_FRAME -> {
                                    // The frame is only stored here. A later
                                    // IF_TIME_LIMIT_RETURN_SAVED_FRAME or RETURN_LAST_FRAME
                                    // returns it.
                                    session.frameBitmap = bitmap
                                    CaptureResult.StoppedState
                                }

                                CaptureAction.IF_TIME_LIMIT_RETURN_SAVED_FRAME -> {
                                    if (selfieFinished) {
                                        session.frameBitmap?.let { CaptureResult.OneShotSuccessState(it) }
                                            ?: CaptureResult.StoppedState
                                    } else {
                                        CaptureResult.StoppedState
                                    }
                                }

                                CaptureAction.ACTION_TIMEOUT -> {
                                    // A scan keeps running until its selfie time is used up.
                                    // Otherwise mode 3 is set, so later frames go to the
                                    // remaining-time check, and a one-shot action returns the
                                    // current frame at once.
                                    if (session.action == OzAction.Scan && !selfieFinished) {
                                        CaptureResult.StoppedState
                                    } else {
                                        session.mode = 3
                                        if (oneShot) CaptureResult.OneShotSuccessState(bitmap)
                                        else CaptureResult.TimeoutState
                                    }
                                }

                                else -> {
                                    if (selfieFinished) {
                                        CaptureResult.IdleState
                                    } else {
                                        CaptureResult.StoppedState
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}
