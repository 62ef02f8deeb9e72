/*
 * Bitmap helpers that turn a face photo into a fixed-size aligned crop, or fill a target size from
 * the centre of an image. alignFace pads the source to a square, then maps three detected
 * landmarks onto fixed template points with an affine transform. It finally shrinks the result to
 * 112 by 112. centerCrop scales the source uniformly until it covers the target, then centres it
 * so the overflow is cut evenly from both sides.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF

internal object ImageUtils {

    fun alignFace(srcImage: Bitmap, facialLandmarks: Array<DoubleArray>): Bitmap {
        val srcWidth: Int = srcImage.getWidth()
        val srcHeight: Int = srcImage.getHeight()
        val sideSize: Int = Math.max(srcWidth, srcHeight)
        val imageSideSize = 112

        // coordinates of the corresponding face landmarks on generated image
        val finalCoord = arrayOf(
            doubleArrayOf(38.2946, 51.6963),
            doubleArrayOf(73.5318, 51.5014),
            doubleArrayOf(56.0252, 71.7366)
        )
        // Rescales the template from its 112-pixel grid to the padded square, so with sideSize 224
        // the value 38.2946 becomes 76.5892.
        for (i in 0 until finalCoord.size) {
            for (j in 0 until finalCoord[i].size) {
                finalCoord[i][j] = finalCoord[i][j] / imageSideSize.toDouble() * sideSize.toDouble()
            }
        }
        // creates a square version of the loaded image using transparent padding (if any)
        val img = Bitmap.createBitmap(sideSize, sideSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(img)
        canvas.drawBitmap(srcImage, 0f, 0f, null)

        // the final image for the landmark-based transform
        val output = Bitmap.createBitmap(sideSize, sideSize, Bitmap.Config.ARGB_8888)
        val canvasOut = Canvas(output)
        // Landmarks are fractions of the source size, so x 0.5 on a 640-wide image gives 320.
        val coord: FloatArray = floatArrayOf(
            facialLandmarks[0][0].toFloat() * srcWidth, facialLandmarks[0][1].toFloat() * srcHeight,
            facialLandmarks[1][0].toFloat() * srcWidth, facialLandmarks[1][1].toFloat() * srcHeight,
            facialLandmarks[2][0].toFloat() * srcWidth, facialLandmarks[2][1].toFloat() * srcHeight
        )
        val finCoord: FloatArray = floatArrayOf(
            finalCoord[0][0].toFloat(), finalCoord[0][1].toFloat(),
            finalCoord[1][0].toFloat(), finalCoord[1][1].toFloat(),
            finalCoord[2][0].toFloat(), finalCoord[2][1].toFloat()
        )
        val matrixCut = android.graphics.Matrix()
        // Three point pairs fix an affine transform that moves the detected landmarks onto the
        // template positions.
        matrixCut.setPolyToPoly(coord, 0, finCoord, 0, 3)
        canvasOut.drawBitmap(img, matrixCut, null)
        val result = Bitmap.createScaledBitmap(output, 112, 112, false)
        img.recycle()
        output.recycle()
        return result
    }

    fun centerCrop(source: Bitmap, height: Int, width: Int): Bitmap {
        // Falls back to ARGB_8888 when the source reports no config.
        val cropped = Bitmap.createBitmap(width, height, source.config ?: Bitmap.Config.ARGB_8888)

        val ratioX = width / source.width.toFloat()
        val ratioY = height / source.height.toFloat()
        val midOX = width / 2.0f
        val midOY = height / 2.0f
        // The larger ratio makes the scaled image cover the target, so a 400x200 source cropped to
        // 100x100 gets factor 0.5 and size 200x100.
        val factor = maxOf(ratioX, ratioY)

        val scaleX = source.width * factor
        val scaleY = source.height * factor

        val scaled = RectF(0f, 0f, scaleX, scaleY)
        val centerSource = RectF(scaled)
        // Centres the scaled rectangle on the target; in that example it shifts 50 pixels left,
        // leaving the middle 100 columns.
        centerSource.offset(
            midOX - scaled.centerX(), midOY - scaled.centerY()
        )

        val canvas = Canvas(cropped)
        canvas.drawBitmap(source, null, centerSource, null)

        return cropped
    }

}
