/*
 * A TensorFlow Lite image operator that brings an RGB TensorImage to a fixed height and width,
 * loading the new bitmap into the same image object and returning it.
 */
package camera.yuv

import android.graphics.Bitmap
import android.graphics.PointF
import app.image.ImageUtils
import org.tensorflow.lite.support.common.internal.SupportPreconditions
import org.tensorflow.lite.support.image.ColorSpaceType
import org.tensorflow.lite.support.image.ImageOperator
import org.tensorflow.lite.support.image.TensorImage

class ResizeOp2(val targetHeight: Int, val targetWidth: Int) :
    ImageOperator {

    override fun apply(image: TensorImage): TensorImage {
        SupportPreconditions.checkArgument(
            image.colorSpaceType == ColorSpaceType.RGB,
            "Only RGB images are supported in ResizeOp, but not " + image.colorSpaceType.name
        )

        val kh = image.bitmap.height
        val kw = image.bitmap.width

        // Inputs smaller in either dimension go through ImageUtils.centerCrop instead of being
        // scaled up; otherwise the bitmap is stretched to the exact size with filtering, ignoring
        // aspect ratio.
        if (kh < targetHeight || kw < targetWidth) {
            image.load(ImageUtils.centerCrop(image.bitmap, targetHeight, targetWidth))
        } else {
            val b = Bitmap.createScaledBitmap(image.bitmap,
                targetWidth,
                targetHeight,
                true
            )
            image.load(b)
        }

        return image
    }

    override fun getOutputImageHeight(inputImageHeight: Int, inputImageWidth: Int): Int {
        return targetHeight
    }

    override fun getOutputImageWidth(inputImageHeight: Int, inputImageWidth: Int): Int {
        return targetWidth
    }

    override fun inverseTransform(
        point: PointF, inputImageHeight: Int, inputImageWidth: Int
    ): PointF {
        // Scales by the input-to-target ratio, e.g. input width 512 and target 256 map x 100 back
        // to 200.
        return PointF(
            point.x * inputImageWidth / targetWidth,
            point.y * inputImageHeight / targetHeight
        )
    }
}
