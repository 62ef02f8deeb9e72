/*
 * Pairs a camera id with the characteristics the owner's camera manager reports for it, as a
 * function object usable when mapping over camera ids.
 */
package app.liveness

import android.hardware.camera2.CameraCharacteristics
import kotlin.Pair

internal class CameraCharacteristicsLoader(
    private val owner: CameraController,
) : (String) -> Pair<String, CameraCharacteristics> {
    override fun invoke(cameraId: String): Pair<String, CameraCharacteristics> {
        val characteristics =
            owner.cameraManager.getCameraCharacteristics(cameraId)
        return cameraId to characteristics
    }
}
