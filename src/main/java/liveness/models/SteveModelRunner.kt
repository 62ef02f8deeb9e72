/*
 * Scores a pair of bitmaps together: both become float tensors stacked as a batch of two, and
 * infer returns the model's single output value.
 */
package liveness.models

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit

internal class SteveModelRunner : ModelRunner<Pair<Bitmap, Bitmap>, Float>() {

    override val modelName: String
        get() = "steve_0006.tflite"
    private val bitmapConverter = FloatTensorConverter()
    private val output = FloatArray(1)

    override fun infer(input: Pair<Bitmap, Bitmap>): Float {
        val interpreter = interpreterFuture.get(5, TimeUnit.SECONDS) ?: return 0F
        // The zero arrays sized from the first bitmap are only placeholders, replaced by each
        // converted image.
        val tensor = arrayOf(
            Array(input.first.height) { Array(input.first.width) { FloatArray(3) { 0F } } },
            Array(input.first.height) { Array(input.first.width) { FloatArray(3) { 0F } } },
        ).also {
            it[0] = bitmapConverter.toFloatTensor(input.first)[0]
            it[1] = bitmapConverter.toFloatTensor(input.second)[0]
        }

        // A missing model or an exception from run yields 0F.
        return try {
            interpreter.run(tensor, output)
            output[0]
        } catch (_: Exception) {
            0F
        }
    }
}
