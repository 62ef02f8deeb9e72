/*
 * Runs the owner's detector against one camera's characteristics and, only when it reports a
 * positive result, records an emulator-checker event carrying the detection details as JSON plus
 * client info.
 */
package app.liveness

import android.hardware.camera2.CameraCharacteristics
import app.json.gson
import app.logging.LogEvent
import app.logging.LogEvent.EventType
import app.logging.Logger
import auth.jwt.RequestFactory

internal class EmulatorChecker(
    private val owner: CameraController,
    private val characteristics: CameraCharacteristics,
) {
    suspend fun run() {
        val detection = owner.detector.detect(characteristics, null, Logger)
        // The first element of the returned pair is the flag; only the second element is
        // serialized.
        if (detection.first) {
            val details = gson.toJson(detection.second)
            val clientInfo = RequestFactory.buildClientInfo()
            Logger.recordEvent(
                EventType.EMULATOR_CHECKER,
                LogEvent.Context(message = details, phoneInfo = clientInfo),
            )
        }
    }
}
