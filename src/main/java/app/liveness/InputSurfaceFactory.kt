/*
 * Creates a persistent MediaCodec input surface, refusing with IllegalStateException if the owner
 * already has one; a recorder is built on it, prepared and released before the surface is
 * returned.
 */
package app.liveness

import android.media.MediaCodec
import android.view.Surface

internal class InputSurfaceFactory(private val owner: CameraController) : () -> Surface {
    override fun invoke(): Surface {
        if (owner.hasInputSurface) {
            throw IllegalStateException()
        }
        val persistent = MediaCodec.createPersistentInputSurface()
        owner.buildRecorder(persistent).apply {
            prepare()
            release()
        }
        return persistent
    }
}
