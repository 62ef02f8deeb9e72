/*
 * Defines the detector contract: from optional camera data and a logger, return a verdict plus a
 * map of supporting values.
 */
package emulator

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo
import app.logging.Logger

interface Detector {
    fun detect(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
        logger: Logger?,
    ): Pair<Boolean, Map<String, Any>>
}
