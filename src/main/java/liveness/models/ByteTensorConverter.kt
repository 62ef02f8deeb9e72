/*
 * Turns a bitmap into a [1][height][width][3] byte tensor of its RGB values, dropping alpha;
 * AlitaScoreRunner uses it as model input.
 */
package liveness.models

import android.graphics.Bitmap
import android.graphics.Color

internal class ByteTensorConverter {

    fun toByteTensor(bitmap: Bitmap): Array<Array<Array<ByteArray>>> {
        val width = bitmap.width
        val height = bitmap.height
        val tensor = arrayOf(
            Array(height) { Array(width) { ByteArray(3) { 0 } } }
        )

        for (y in 0..height - 1) {
            for (x in 0..width - 1) {
                val rgb = bitmap.getPixel(x, y)
                // toByte keeps the low eight bits, so channel values above 127 become negative,
                // e.g. 200 is stored as -56.
                val r = Color.red(rgb).toByte()
                val g = Color.green(rgb).toByte()
                val b = Color.blue(rgb).toByte()
                tensor[0][y][x][0] = r
                tensor[0][y][x][1] = g
                tensor[0][y][x][2] = b
            }
        }
        return tensor
    }

}
