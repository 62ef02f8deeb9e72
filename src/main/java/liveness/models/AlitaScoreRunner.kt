/*
 * Scores one bitmap: infer fits it to the model's input size, packs it with ByteTensorConverter
 * and returns the first of four output floats.
 */
package liveness.models

import android.graphics.Bitmap
import app.image.ImageUtils
import java.nio.FloatBuffer
import java.util.concurrent.TimeUnit

internal class AlitaScoreRunner : ModelRunner<Bitmap?, Float>() {

    override val modelName: String
        get() = "alita_4t3_android_v11.tflite"
    private val bitmapConverter = ByteTensorConverter()

    override fun infer(input: Bitmap?): Float {
        // A missing model or a null bitmap both yield 1f.
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return 1f
        // Shape index 2 is read as width and index 1 as height.
        val width = interpreter.getInputTensor(0).shape()[2]
        val height = interpreter.getInputTensor(0).shape()[1]
        input?.let { bitmap ->
            val output = FloatBuffer.allocate(4)

            // If either side is larger, centerCrop is used; otherwise it is scaled to fit, e.g.
            // 100x80 up to 128x128.
            val resizedBitmap = if (bitmap.height > height || bitmap.width > width) {
                ImageUtils.centerCrop(bitmap, height, width)
            } else {
                Bitmap.createScaledBitmap(bitmap, width, height, false)
            }

            val tensor = bitmapConverter.toByteTensor(resizedBitmap)
            interpreter.run(tensor, output)
            return output.get(0)
        }
        return 1f
    }

}
