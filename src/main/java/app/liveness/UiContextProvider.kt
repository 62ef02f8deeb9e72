/*
 * Builds a FrameConverter from the controller's config and the given ScanView's UI context each
 * time it is invoked.
 */
package app.liveness

import camera.yuv.FrameConverter

internal class UiContextProvider(
    private val owner: CameraController,
    private val journal: ScanView,
) : () -> FrameConverter {
    override fun invoke(): FrameConverter =
        FrameConverter(owner.config, journal.uiContext)
}
