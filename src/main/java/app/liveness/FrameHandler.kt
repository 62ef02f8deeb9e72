/*
 * Throttles camera frames so that a frame is converted and handed to the analyzer only when more
 * than the default timeout has passed since the last accepted one.
 */
package app.liveness

import android.os.SystemClock
import app.json.swapSize
import camera.yuv.YuvFrame
import com.zenmebex.liveness.sdk.core.model.OzAction

class FrameHandler(private val owner: BaseLivenessSession) : (YuvFrame) -> Unit {
    override fun invoke(image: YuvFrame) {
        val now = SystemClock.elapsedRealtime()
        if (now - owner.startTime > owner.defaultTimeout) {
            // OneShot takes the video size through swapSize; other actions use the preview size.
            val frameSize = if (owner.currentAction == OzAction.OneShot) {
                owner.videoSize.swapSize()
            } else {
                owner.previewSize
            }
            val prepared = kotlin.runCatching {
                owner.sizeCalculator.convert(image, frameSize, owner.orientation)
            }
            // The timestamp advances even when conversion fails, so a failed frame still uses up
            // the interval.
            owner.startTime = now
            prepared.getOrNull()?.let { owner.analyzer?.submitFrame(it) }
        }
    }
}
