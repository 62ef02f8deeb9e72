/*
 * Stops an active recording as a callable action, releasing whichever recorder the controller
 * uses, clearing the recording flag and reporting the target file name to the controller.
 */
package app.liveness

import app.logging.Logger

class StopRecordingAction(
    private val controller: CameraController,
    private val targetFileName: String
) : () -> Unit {
    override fun invoke() {
        Logger.logMessage("OzLivenessSDK", "stop record media recorder before")
        if (controller.isImageRecorderUsed()) {
            // runCatching lets a failing release still clear the recorder and finish the stop.
            runCatching { controller.getImageRecorder()?.release() }
            controller.clearImageRecorder()
        } else {
            controller.getSession()?.let { session ->
                controller.handleSession(session)
            }
            runCatching { controller.getMediaRecorder()?.release() }
            controller.clearMediaRecorder()
        }
        controller.getIsRecording().set(false)
        Logger.logMessage("OzLivenessSDK", "stop record media recorder after")
        controller.onRecordingStopped(targetFileName)
    }
}
