package camera.yuv

import kotlin.experimental.inv
import android.graphics.ImageFormat
import android.media.Image
import com.zenmebex.liveness.sdk.customization.OzConfig
import kotlin.LazyThreadSafetyMode.NONE

class YuvFrame(
    val image: Image,
    private val config: OzConfig,
    private val reusable: ReusableBuffer
) {

    /**
     * Each frame built this way gets its own buffer, so nothing is reused across frames.
     */
    constructor(image: Image, config: OzConfig) : this(image, config, ReusableBuffer())

    class ReusableBuffer {
        var bytes: ByteArray? = null

        // Returns the held array only if its size matches exactly; otherwise allocates and keeps
        // the new one.
        fun obtain(size: Int) = bytes?.takeIf { it.size == size }
            ?: ByteArray(size).also { bytes = it }
    }

    val width2: Int
        get() = image.width
    val height2: Int
        get() = image.height
    /**
     * Image timestamps are in nanoseconds, so dividing by 1000 gives microseconds.
     */
    val timestampUs: Long
        get() = image.timestamp / 1000
    /**
     * Both accessors trigger the one-time conversion; the lazy is not thread-safe, so a frame must
     * be used from one thread.
     */
    fun isVuOrder(): Boolean = conversion.value.second
    fun convertedData() = conversion.value.first

    /**
     * Copies the converted pixel data into the planes of [target]
     * with [ImageFormat.YUV_420_888] format
     * Caller shall ensure that [target] *has the same format and resolution* as the source image
     */
    fun fillPlanes(target: Image) {
        val data = convertedData()
        val width = image.cropRect.width()
        val height = image.cropRect.height()

        // The converted array is tightly packed, so the source row stride equals the width.
        copyPlane(data, 0, width, 1, target.planes[0], width, height)

        val offset = width * height
        // In VU order the V byte comes first in each chroma pair, so U is read one byte further
        // on.
        if (isVuOrder()) {
            copyPlane(data, offset + 1, width, 2, target.planes[1], width / 2, height / 2)
            copyPlane(data, offset, width, 2, target.planes[2], width / 2, height / 2)
        } else {
            copyPlane(data, offset, width, 2, target.planes[1], width / 2, height / 2)
            copyPlane(data, offset + 1, width, 2, target.planes[2], width / 2, height / 2)
        }
    }

    /**
     * Produces a packed luma-plus-interleaved-chroma array and whether the chroma pairs are VU
     * ordered.
     */
    private val conversion = lazy(NONE) {

        if (image.format != ImageFormat.YUV_420_888) throw IllegalArgumentException("Illegal image format: ${image.format}")

        val crop = image.cropRect
        val width = crop.width()
        val height = crop.height()
        val planes = image.planes

        val imageSize = width * height

        val data = reusable.obtain(imageSize * 3 / 2)

        // whether the crop rect differs from the full frame
        val isCropped = !(crop.left == 0 && crop.top == 0
            && width == image.width && height == image.height)

        // A direct bulk copy needs rows without padding and chroma interleaved with pixel stride
        // 2.
        val canCopyDirectly = planes[0].rowStride == width && planes[0].pixelStride == 1
            && planes[1].rowStride == width && planes[1].pixelStride == 2
            && planes[2].rowStride == width && planes[2].pixelStride == 2

        var needsSwap = false
        if (config.nativeNV && config.swapUV) {

            // [UV] plane will be available for read, do no additional copies
            planes[0].buffer.get(data, 0, imageSize)
            // Starting from the V plane then reading the rest from U takes the whole interleaved
            // VU block, relying on the planes sharing memory; imageSize / 2 - 1 bytes plus the
            // first byte fill the chroma area.
            planes[2].buffer.get(data, imageSize, 1)
            planes[1].buffer.get(data, imageSize + 1, imageSize / 2 - 1)

            needsSwap = true
        } else if (!isCropped && canCopyDirectly && planesShareBuffer(planes[2], planes[1])) {

            // The chroma planes are interleaved starting with V, so the data comes in swapped order
            planes[0].buffer.get(data, 0, imageSize)
            planes[2].buffer.get(data, imageSize, 1)
            planes[1].buffer.get(data, imageSize + 1, imageSize / 2 - 1)

            needsSwap = true
        } else if (config.nativeNV && !config.swapUV) {
            // [UV] plane will be available for read, do no additional copies
            planes[0].buffer.get(data, 0, imageSize)
            planes[1].buffer.get(data, imageSize, 1)
            planes[2].buffer.get(data, imageSize + 1, imageSize / 2 - 1)
        } else if (!isCropped && canCopyDirectly && planesShareBuffer(planes[1], planes[2])) {

            // The chroma planes are interleaved starting with U, copy them directly
            planes[0].buffer.get(data, 0, imageSize)
            planes[1].buffer.get(data, imageSize, 1)
            planes[2].buffer.get(data, imageSize + 1, imageSize / 2 - 1)
        } else {
            // Slow path: extract each plane through the crop rect
            copyPlaneCropped(planes[0], data, 0, 1, 0, crop)
            // V goes to the even chroma slots and U to the odd ones, producing VU order.
            copyPlaneCropped(planes[1], data, imageSize + 1, 2, 1, crop)
            copyPlaneCropped(planes[2], data, imageSize, 2, 1, crop)
            needsSwap = true
        }

        data to needsSwap
    }

    private fun planesShareBuffer(plane0: Image.Plane, plane1: Image.Plane): Boolean {
        // Equal bytes alone could be coincidence, so a probe write to one plane must show up in
        // the other to prove the planes overlap.
        if (plane0.buffer.get(1) == plane1.buffer.get(0)) {
            val origValue = plane0.buffer.get(1)
            // Inverting guarantees a value different from the original byte.
            val testValue = origValue.inv()
            return try {
                plane0.buffer.put(1, testValue)
                plane1.buffer.get(0) == testValue
            } catch (e: Exception) {
                false
            } finally {
                try {
                    plane0.buffer.put(1, origValue)
                } catch (e: Exception) {
                    // a failed restore of the probe byte is ignored
                }
            }
        }
        return false
    }
}
