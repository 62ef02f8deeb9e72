/*
 * Turns a bitmap into a [1][height][width][3] float tensor of its RGB values, dropping alpha;
 * SteveModelRunner takes the single image at index 0.
 */
package liveness.models

import android.graphics.Bitmap
import android.graphics.Color

internal class FloatTensorConverter {

    fun toFloatTensor(bitmap: Bitmap): Array<Array<Array<FloatArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val tensor = arrayOf(
            Array(height) { Array(width) { FloatArray(3) { 0F } } }
        )

        for (y in 0..height - 1) {
            for (x in 0..width - 1) {
                val rgb = bitmap.getPixel(x, y)
                // Channels stay in 0..255 without scaling, so red 200 is stored as 200.0.
                val r = Color.red(rgb).toFloat()
                val g = Color.green(rgb).toFloat()
                val b = Color.blue(rgb).toFloat()
                tensor[0][y][x][0] = r
                tensor[0][y][x][1] = g
                tensor[0][y][x][2] = b
            }
        }
        return tensor
    }

}
