package camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.zenmebex.liveness.sdk.core.OzLivenessSDK

/**
 * The device's cameras, for the check-start event.
 */
object CameraRegistry {
    /** Each camera as "<id>:<facing>", e.g. "1:front"; empty when the camera service fails. */
    fun availableCameras(): List<String> = runCatching {
        // Any failure, including the context or the camera service, yields an empty list.
        val manager = OzLivenessSDK.requireContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        manager.cameraIdList.map { id ->
            val facing = when (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                // Any other facing value, or none, is reported as "external".
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                else -> "external"
            }
            "$id:$facing"
        }
    }.getOrDefault(emptyList())
}
