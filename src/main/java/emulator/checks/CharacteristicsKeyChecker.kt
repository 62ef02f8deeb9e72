/*
 * Reports true when the camera lacks any of seven sensor characteristics. It reads them from
 * CameraCharacteristics when that is given, otherwise through Camera2CameraInfo. With neither
 * source it reports false, and its details map is always empty.
 */
package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo

class CharacteristicsKeyChecker : EmulatorCheck {
    companion object {
        private val requiredKeys = listOf(
            CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN,
            CameraCharacteristics.SENSOR_COLOR_TRANSFORM1,
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION,
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE,
            CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL,
            CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY,
        )
    }

    override fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, Any>> {
        // -----------------------------------
        // Check if any of the characteristic keys are missing
        val result = if (null != characteristics) {
            // any stops at the first key that returns null, so true means at least one required
            // key is absent.
            requiredKeys.any {
                null == characteristics.get(it)
            }
        } else if (null != info) {
            requiredKeys.any {
                null == info.getCameraCharacteristic(it)
            }
        } else {
            // With no camera data the check cannot see any key, so it reports false instead of
            // flagging the device.
            false
        }

        return Pair(
            result,
            emptyMap(),
        )
    }
}
