/*
 * Drives a camera2 device through opening, capture-session setup, disconnection and errors for a
 * CameraController, storing the device and session back on that controller. Once the device opens,
 * a session is created over the controller's output surfaces built around the preview texture, and
 * when it is configured it is passed to controller.handleSession. Configuration failures and
 * device errors are logged and end the session through the controller's session handler, while
 * thrown exceptions go to controller.onError.
 */
package app.liveness

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Build
import android.os.SystemClock
import app.logging.Logger
import auth.jwt.PrefsStore

class PreviewDeviceCallback(
    private val controller: CameraController,
    private val surface: SurfaceTexture
) : CameraDevice.StateCallback() {

    override fun onOpened(device: CameraDevice) {
        controller.cameraDevice = device

        val callback: CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                controller.captureSession = session

                // On API 24 (N) and below, any repeating request is stopped before the session is
                // handed on.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    session.stopRepeating()
                }
                controller.handleSession(session)
                SystemClock.elapsedRealtime()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                val errorMessage = "Camera ${device.id} session configuration failed"
                Logger.logMessage("OzLivenessSDK", errorMessage)

                controller.getSessionHandler().shutDown(5, null, errorMessage)
            }
        }

        // Session callbacks run on the controller's callback handler; if createCaptureSession
        // throws, for example on a device already closed, controller.onError handles it instead.
        try {
            device.createCaptureSession(
                controller.buildOutputSurfaces(surface),
                callback,
                controller.getCallbackHandler()
            )
        } catch (e: Exception) {
            controller.onError(e)
        }
    }

    override fun onDisconnected(device: CameraDevice) {
        try {
            val errorMessage = "Camera ${controller.getCameraId()} has been disconnected"
            Logger.logMessage("OzLivenessSDK", errorMessage)
            device.close()
            controller.cameraDevice = null
        } catch (e: Exception) {
            controller.onError(e)
        }
    }

    override fun onError(device: CameraDevice, error: Int) {
        // Only ERROR_CAMERA_DEVICE also sets the fatal-device flag in PrefsStore; for example
        // ERROR_CAMERA_IN_USE (1) logs "Camera <id> error: (1) Camera in use" and shuts down
        // without setting it.
        if (error == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
            PrefsStore.setFlag("com.zenmebex.liveness.sdk.KEY_FATAL_DEVICE")
        }
        val errorMessageType = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            else -> "Unknown"
        }
        val errorMessage = "Camera ${controller.getCameraId()} error: ($error) $errorMessageType"
        Logger.logMessage("OzLivenessSDK", errorMessage)
        controller.getSessionHandler().shutDown(5, null, errorMessage)
    }
}
