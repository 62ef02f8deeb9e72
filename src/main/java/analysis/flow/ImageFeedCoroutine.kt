/*
 * Sends an image to the session's frame channel; the call may suspend until the image is accepted.
 */
package analysis.flow

import org.tensorflow.lite.support.image.TensorImage

internal suspend fun LivenessSession.feedImage(image: TensorImage) {
    this.frameChannel.send(image)
}
