/*
 * Picks the camera session implementation for a liveness scan, building it from the same view,
 * coroutine scope and opening method either way.
 */
package app.liveness

import androidx.lifecycle.LifecycleCoroutineScope
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.screens.OpeningMethod

internal object LivenessCameraFactory {
    fun createCameraController(
        livenessView: ScanView,
        coroutineScope: LifecycleCoroutineScope,
        launchMode: OpeningMethod
    ): BaseLivenessSession {
        // The SDK-wide cameraXEnabled flag is read on every call.
        return if (OzLivenessSDK.config.cameraXEnabled) {
            CameraRecorder.create(livenessView, coroutineScope, launchMode)
        } else {
            CameraController.create(livenessView, coroutineScope, launchMode)
        }
    }
}
