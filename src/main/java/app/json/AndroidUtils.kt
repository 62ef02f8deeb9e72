/*
 * Standalone extension helpers: unwrap PEM-framed Base64 into a key body, mirror and rescale
 * rectangles, switch a Context's locale, and convert between dp and px through the display
 * density.
 */
package app.json

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Size
import java.util.Locale
import kotlin.text.Regex

/**
 * Decodes Base64 to UTF-8 text and drops trailing newlines, then strips the header and footer only
 * when both are present; line breaks inside the key body stay.
 */
fun String.decodePemPublicKey(): String =
    this.decodeBase64().toString(Charsets.UTF_8).trimEnd('\n')
        .removeSurrounding("-----BEGIN PUBLIC KEY-----\n", "\n-----END PUBLIC KEY-----")

fun RectF.mirrorRectAround(width: Int) =
    RectF(width * 2 - left, top, width * 2 - right, bottom)

/**
 * Scales rectangle that represents this RectF to specified size. Do not call it if you need
 * that your RectF gets modified.
 *
 * @param source size to scale this RectF from.
 * @param bounds target frame
 * @return scaled rect.
 */
fun RectF.scaleRectToBounds(source: Size, bounds: Rect): RectF {
    // Works on a copy, and each edge maps linearly: for example, a source width of 100 and bounds
    // from 0 to 200 turn left 10 into 20.
    val result = RectF(this)
    result.left = (result.left * (bounds.right - bounds.left) / source.width) + bounds.left
    result.top = result.top * (bounds.bottom - bounds.top) / source.height + bounds.top
    result.right =
        result.right * (bounds.right - bounds.left) / source.width + bounds.left
    result.bottom = result.bottom * (bounds.bottom - bounds.top) / source.height + bounds.top
    return result
}

fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.DEFAULT)

fun Context.withLocale(locale: Locale?): Context {
    return locale?.let {
        // Copying the configuration leaves the receiver's resources untouched, and a null locale
        // returns this same context.
        val config = Configuration(resources.configuration)
        config.setLocale(it)
        createConfigurationContext(config)
    } ?: this
}

fun Regex.matchesRegex(text: String) = text.matches(this)

fun Int.dpToPx(context: Context): Int {
    // toInt truncates, so 3 dp at density 2.625 gives 7.875 and then 7 px.
    return (this.toFloat() * context.resources.displayMetrics.density).toInt()
}

fun Int.dpToPxFloat(context: Context): Float = (this * context.resources.displayMetrics.density)

fun Float.dpToPx(context: Context): Float = (this * context.resources.displayMetrics.density)

fun sixteenPxInDp(context: Context): Float = 16 / context.resources.displayMetrics.density
