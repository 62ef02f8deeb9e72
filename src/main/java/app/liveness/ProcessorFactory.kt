/*
 * Creates a fresh FrameConverter from the session's config and its view's UI context on each call.
 */
package app.liveness

import camera.yuv.FrameConverter

internal class ProcessorFactory(private val owner: BaseLivenessSession) : () -> FrameConverter {
    override fun invoke(): FrameConverter {
        return FrameConverter(owner.config, owner.view.uiContext)
    }
}
