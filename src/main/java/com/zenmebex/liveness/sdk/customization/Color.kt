/*
 * Describes a colour as a resource id, a raw int or a hex string, resolved with a Context.
 */
package com.zenmebex.liveness.sdk.customization

import android.content.Context
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt

sealed class Color {
    data class ColorRes(val colorRes: Int) : Color()

    data class ColorInt(val colorInt: Int) : Color()

    data class ColorHex(val colorHex: String) : Color()

    /**
     * Any alpha in the source colour is replaced. For example, null gives 255 and 50 gives 127,
     * because 127.5 is truncated.
     */
    fun getColor(
        context: Context,
        alpha: Int? = null
    ): Int {
        val color = when (this) {
            is ColorInt -> colorInt
            is ColorRes -> context.resources.getColor(colorRes)
            is ColorHex -> colorHex.toColorInt()
        }
        // alpha is a percentage (0..100), scaled to 0..255
        return ColorUtils.setAlphaComponent(color, ((alpha ?: 100) * 2.55f).toInt())
    }

    fun getHex(context: Context): String = if (this is ColorHex) {
        colorHex
    } else {
        // The mask drops alpha, so 0x80FF0000 becomes #FF0000.
        String.format("#%06X", 0xffffff and getColor(context))
    }
}
