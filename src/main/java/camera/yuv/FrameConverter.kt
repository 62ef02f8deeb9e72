/*
 * Turns a camera YUV frame into a float RGB TensorImage: the frame's 4:2:0 bytes are optionally
 * shrunk by a power of two in native code, converted to RGBA by the RenderScript YUV intrinsic
 * into a cached bitmap, then rotated and resized. Allocations, the packing buffer and the bitmap
 * persist between calls and are rebuilt only when the scaled size changes. They are used under a
 * lock on the converter that release also takes, so release either waits for a running conversion
 * or makes later ones return null.
 */
package camera.yuv

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size
import com.zenmebex.liveness.sdk.customization.OzConfig
import org.tensorflow.lite.DataType
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.Rot90Op

class FrameConverter(config: OzConfig, private val context: Context) {

    enum class Rotation(val degrees: Int) {
        R90(90), R0(0), R270(270)
    }

    private lateinit var renderScript: RenderScript
    private lateinit var scriptYuvToRgb: ScriptIntrinsicYuvToRGB
    private var released: Boolean = false
    private var packedBuffer: ByteArray? = null
    private var inputAllocation: Allocation? = null
    /**
     * Output allocation bound to the bitmap it fills; the two are always freed together.
     */
    private var bitmapCache: Pair<Allocation, Bitmap>? = null

    /**
     * Convert and preprocess image
     * Input image is [format] = [YUV_420_888]. Output will be converted to [TensorImage] of [f32]
     * with [data] in order R, G, B, rotated by [orientation] and resized to [targetSize].
     * The first call only initializes RenderScript and returns null; after [release] null is returned too.
     */
    fun convert(
        image: YuvFrame,
        targetSize: Size,
        orientation: Rotation
    ): TensorImage? {

        // Set-up happens on the first call, which yields no image, so callers must expect null for
        // the first frame.
        if (!::renderScript.isInitialized) {
            renderScript = RenderScript.create(context)
            scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript))
            return null
        }

        try {
            val sourceLongSide = image.width2.coerceAtLeast(image.height2)
            val targetLongSide = targetSize.width.coerceAtLeast(targetSize.height)

            // Floor of log2 of the size ratio, e.g. 1920 over 256 is 7, highest bit 4, shift 2; a
            // ratio of 0 has no set bit and 32 trailing zeros, so it gives null.
            val potentialShift: Int? = (sourceLongSide / targetLongSide).run {
                val shift = takeHighestOneBit().countTrailingZeroBits()
                if (shift in 0 until 31) shift else null
            }

            // Largest downscale shift (halving each step) for which both dimensions stay evenly divisible
            val scaleShift = potentialShift?.let {
                // Candidates halve rather than decrement, so from 3 only 3 and 1 are tried; if
                // none fits, scaleShift is 0.
                val shifts = generateSequence(it) { shift -> (shift / 2).takeIf { half -> half > 0 } }
                shifts.find { shift ->
                    val width = image.width2
                    val height = image.height2
                    // Width must divide by 2^(shift+2) and height by 2^(shift+1): shift 2 needs
                    // 1920 % 16 and 1080 % 8 to be 0, both true, giving 480x270.
                    width % (1 shl (shift + 2)) == 0 && height % (1 shl (shift + 1)) == 0
                }
            } ?: 0

            val scaledSize = Size(image.width2 shr scaleShift, image.height2 shr scaleShift)
            val data = image.convertedData()

            // This check skips the lock after release; the one inside the lock is still needed
            // because release may run in between.
            if (released) throw ConversionCancelledException()

            val yuvToRgbBitmap = synchronized(this@FrameConverter) {

                if (released) throw ConversionCancelledException()

                // One luma byte per pixel plus half as many chroma bytes, e.g. 480x270 gives
                // 194400.
                val yuvSize = scaledSize.width * scaledSize.height * 3 / 2
                val inAllocation = inputAllocation?.takeIf { it.type.x == yuvSize } ?: run {
                    inputAllocation?.destroy()
                    Allocation.createSized(renderScript, Element.U8(renderScript), yuvSize)
                        .also { inputAllocation = it }
                }

                if (scaleShift > 0) {
                    val packedSize = scaledSize.height * scaledSize.width * 3 / 2
                    val packedBuffer = packedBuffer?.takeIf { it.size == packedSize } ?: run {
                        ByteArray(packedSize).also { packedBuffer = it }
                    }
                    downsampleNv12(data, packedBuffer, image.width2, image.height2, scaleShift)
                    inAllocation.copyFrom(packedBuffer)
                } else {
                    inAllocation.copyFrom(data)
                }

                // The cached pair is reused when its bitmap matches the scaled size; otherwise the
                // old pair is freed first.
                val (outAllocation, bitmap) = bitmapCache?.takeIf {
                    it.second.width == scaledSize.width && it.second.height == scaledSize.height
                } ?: run {
                    bitmapCache?.let { (allocation, bitmap) ->
                        allocation.destroy()
                        bitmap.recycle()
                    }
                    Bitmap.createBitmap(scaledSize.width, scaledSize.height, Bitmap.Config.ARGB_8888)
                        .let { bitmap -> Allocation.createFromBitmap(renderScript, bitmap) to bitmap }
                        .also { bitmapCache = it }
                }

                // Setting the input and running forEach are locked together so no other caller
                // swaps the input in between.
                synchronized(scriptYuvToRgb) {
                    scriptYuvToRgb.apply {
                        setInput(inAllocation)
                        forEach(outAllocation)
                    }
                }

                // Copies the RGBA result back into the cached bitmap; TensorImage reads a copy of it.
                outAllocation.copyTo(bitmap)
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            }

            // Rotation runs before resizing, so the resize sees rotated dimensions; -1 and -3 give
            // opposite quarter turns, and R0 adds no rotation.
            val op = ImageProcessor.Builder().apply {
                when (orientation) {
                    Rotation.R90 -> add(Rot90Op(-1))
                    Rotation.R270 -> add(Rot90Op(-3))
                    else -> Unit
                }
                add(ResizeOp2(targetSize.height, targetSize.width))
            }.build()
            return TensorImage(DataType.FLOAT32).apply { load(yuvToRgbBitmap) }.let { op.process(it) }

        } catch (e: ConversionCancelledException) {
            return null
        }
    }

    fun release() {
        synchronized(this) {
            if (!released) {
                released = true

                inputAllocation?.destroy()
                inputAllocation = null

                bitmapCache?.let { (allocation, bitmap) ->
                    allocation.destroy()
                    bitmap.recycle()
                }
                bitmapCache = null

                if (::renderScript.isInitialized) {
                    scriptYuvToRgb.destroy()
                    renderScript.destroy()
                }
            }
        }
    }

    class ConversionCancelledException : Exception()
}
