/*
 * Reports true when the camera's sensor orientation is unavailable, preferring
 * CameraCharacteristics over Camera2CameraInfo, and attaches no details.
 */
package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo

class OrientationChecker : EmulatorCheck {
    companion object {
        private val orientationKey =
            CameraCharacteristics.SENSOR_ORIENTATION
    }

    override fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, Any>> {
        // -----------------------------------
        // Check whether the sensor orientation is missing
        val result = if (null != characteristics) {
            null == characteristics.get(orientationKey)
        } else if (null != info) {
            null == info.getCameraCharacteristic(orientationKey)
        } else {
            // When neither camera source is given, the check reports false rather than treating
            // the missing data as a sign of an emulator.
            false
        }
        return Pair(
            result,
            emptyMap(),
        )
    }
}
