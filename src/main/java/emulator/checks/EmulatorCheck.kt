/*
 * Common contract for each emulator test: optional camera data in, a Boolean verdict plus a
 * diagnostic map out.
 */
package emulator.checks

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.interop.Camera2CameraInfo

interface EmulatorCheck {
    fun check(
        characteristics: CameraCharacteristics?,
        info: Camera2CameraInfo?,
    ): Pair<Boolean, Map<String, Any>>
}
