package app.gesture

import android.graphics.Bitmap
import androidx.annotation.StringRes
import com.zenmebex.liveness.sdk.customization.Icon

/**
 * These are the states of a capture. Singleton objects carry no data. Only states with a payload
 * are data classes, and they override toString with a short label.
 */
sealed class CaptureResult {

    /**
     * Initial state of the Optic Capture
     */
    object InitialState : CaptureResult()

    /**
     * State of the Optic Capture when it's ready to act as One Shot Capture
     */
    object ReadyState : CaptureResult()

    /**
     * State of the One Shot Capture after the recognition was made successfully
     *
     * @property bitmap Bitmap image after the capture
     */
    data class OneShotSuccessState(val bitmap: Bitmap) : CaptureResult() {
        /**
         * Bitmap's toString prints the object reference, not pixel data, so logging this stays
         * cheap.
         */
        override fun toString(): String {
            return "OneShotSuccess(bitmap=$bitmap)"
        }
    }

    /**
     * State of the Optic Capture after the execution was finished successfully
     */
    object DoneState : CaptureResult()

    /**
     * State of the Optic Capture after the execution was cancelled by the user action
     */
    object CancelledState : CaptureResult()

    /**
     * State of the Optic Capture when the capture is restarted, optionally with the [rule]
     */
    data class RestartState(val rule: Rule? = null) : CaptureResult() {
        /**
         * A null rule means the capture restarts without a specific rule.
         */
        override fun toString(): String {
            return "Restart(rule=$rule)"
        }
    }

    /**
     * State of the Optic Capture when the rule processing for a particular rule was started
     */
    object LoadingState : CaptureResult()

    /**
     * State of the Optic Capture when the new hint to the user is needed
     *
     * @property messageResId resId of the message to be shown to the user
     * @property icon icon to be shown with the message
     */
    data class HintState(@StringRes val messageResId: Int, val icon: Icon? = null) : CaptureResult() {
        /**
         * messageResId must be a string resource id. A null icon means the hint has no icon.
         */
        override fun toString(): String {
            return "Hint(messageResId=$messageResId, icon=$icon)"
        }
    }

    /**
     * State of the Optic Capture when the action is timeout
     */
    object TimeoutState : CaptureResult()

    /**
     * State of the Optic Capture when the error occurs
     *
     * @property throwable Throwable by which the failure occurred
     */
    data class FailureState(val throwable: Throwable) : CaptureResult() {
        /**
         * The label includes the throwable's own toString, i.e. its class and message, but not the
         * stack trace.
         */
        override fun toString(): String {
            return "Failure(throwable=$throwable)"
        }
    }

    /**
     * State of the Optic Capture when the processing is stopped
     */
    object StoppedState : CaptureResult()

    /**
     * Further state of the Optic Capture without data
     */
    object ProcessingState : CaptureResult()

    /**
     * State of the Optic Capture when the action's time ran out with no gesture recognized
     */
    object IdleState : CaptureResult()

    /**
     * State of the Optic Capture when no face is found
     */
    object NoFaceState : CaptureResult()

    /**
     * State of the Optic Capture when no face is found and the frame is too dark
     */
    object LowLightState : CaptureResult()
}
