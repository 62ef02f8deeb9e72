/*
 * Thin Kotlin guards around NativeLibWrapper's JNI copy routines: each function checks that the
 * Java arrays and direct NIO buffers are large enough for the native read or write, then calls the
 * native function and turns a false result into a RuntimeException. Size or buffer-kind problems
 * raise IllegalArgumentException before any native code runs.
 */
package camera.yuv

import android.graphics.Rect
import android.media.Image
import com.zenmebex.liveness.sdk.core.NativeLibWrapper
import java.nio.ByteBuffer

internal fun copyPlaneCropped(
    plane: Image.Plane,
    target: ByteArray, offset: Int,
    stride: Int, log2Scale: Int,
    crop: Rect
) {
    if (!plane.buffer.isDirect) throw IllegalArgumentException("Non-direct source buffer")
    // The bound is the last written index plus one, (samples - 1) * stride + offset + 1: a 640x480
    // crop at log2Scale 1 and stride 2 gives 76800 samples, needing offset + 153599 bytes.
    if (target.size < ((crop.width() shr log2Scale) * (crop.height() shr log2Scale) - 1) * stride + offset + 1
    ) throw IllegalArgumentException("Invalid target array size")
    if (!NativeLibWrapper.extractPlaneCropped(
                    plane.buffer,
                    plane.rowStride,
                    plane.pixelStride,
                    crop.left,
                    crop.top,
                    crop.right,
                    crop.bottom,
                    target,
                    offset,
                    stride,
                    log2Scale))
        throw RuntimeException("JNI error")
}

internal fun writeSwappedPairs(
    buffer: ByteBuffer,
    array: ByteArray,
    offset: Int,
    pairs: Int
) {
    if (array.size < offset + 2 * pairs) throw IllegalArgumentException("Invalid source array size")
    if (!buffer.isDirect) throw IllegalArgumentException("Non-direct target buffer")
    // The native write starts at the buffer's current position, and the position is moved past the
    // 2 * pairs bytes afterwards, so repeated calls append.
    val bufferOffset = buffer.position()
    if (buffer.capacity() < bufferOffset + 2 * pairs) throw IllegalArgumentException("Invalid target buffer size")
    if (!NativeLibWrapper.putPairsSwapped(buffer, bufferOffset, array, offset, pairs)) throw RuntimeException(
        "JNI error"
    )
    buffer.position(bufferOffset + 2 * pairs)
}

internal fun copyPlane(
    array: ByteArray, offset: Int, rowStride: Int, pixelStride: Int,
    target: Image.Plane, width: Int, height: Int
) {

    // The last read byte is offset + rowStride*(height-1) + pixelStride*(width-1); one more than
    // that is the minimum size.
    if (array.size < offset + (rowStride * (height - 1)) + (pixelStride * (width - 1)) + 1) throw IllegalArgumentException(
        "Invalid source array size"
    )

    if (!target.buffer.isDirect) throw IllegalArgumentException("Non-direct target buffer")

    if (!NativeLibWrapper.copyPlane(
                    array,
                    offset,
                    rowStride,
                    pixelStride,
                    target.buffer,
                    target.rowStride,
                    target.pixelStride,
                    width,
                    height))
        throw RuntimeException("JNI error")
}

internal fun downsampleNv12(
    source: ByteArray,
    target: ByteArray,
    sourceWidth: Int,
    sourceHeight: Int,
    log2Scale: Int
) {
    if (source.size < sourceWidth * sourceHeight * 3 / 2) throw IllegalArgumentException(
        "Invalid source array size"
    )
    // The target needs only the scaled frame, e.g. 1920x1080 at log2Scale 2 needs 480*270*3/2 =
    // 194400 bytes.
    if (target.size < (sourceWidth shr log2Scale) * (sourceHeight shr log2Scale) * 3 / 2) throw IllegalArgumentException(
        "Invalid target array size"
    )
    if (!NativeLibWrapper.sampleNV12(
                    target,
                    source,
                    sourceWidth,
                    sourceHeight,
                    log2Scale))
        throw RuntimeException("JNI error")
}
