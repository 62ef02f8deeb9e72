/*
 * Hands each CameraX analysis frame's underlying Image to ImageCapture2, then closes the proxy so
 * the next frame can be delivered.
 */
package app.liveness

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import camera.yuv.ImageCapture2

class FrameAnalyzer(
    private val imageCapture: ImageCapture2
) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        image.image?.let(imageCapture::processImage)
        image.close()
    }
}
