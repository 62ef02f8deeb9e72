/*
 * Builds an ImageCapture2 sized from the owner's video size when useVideoSize is set, otherwise
 * from its preview size, passing the owner's config and event handler.
 */
package app.liveness

import camera.yuv.ImageCapture2

internal class PreviewSizeProvider(private val owner: CameraController) : () -> ImageCapture2 {
    override fun invoke(): ImageCapture2 {
        val size = if (owner.useVideoSize) owner.videoSize else owner.previewSize
        return ImageCapture2(
            size.width,
            size.height,
            owner.config,
            true,
            owner.eventHandler,
        )
    }
}
