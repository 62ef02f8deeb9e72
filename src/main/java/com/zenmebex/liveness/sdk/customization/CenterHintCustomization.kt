/*
 * Holds the styling options for a centred hint label: font, text style, colour, size and alpha,
 * plus the background colour, opacity and corner radius. Colours are kept as Color values and only
 * become ARGB ints once a Context resolves them.
 */
package com.zenmebex.liveness.sdk.customization

import android.util.Log
import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

data class CenterHintCustomization(
    @FontRes
    var textFont: Int? = null,
    @StyleRes
    var textFontStyle: Int? = null,
    var textColor: Color = Color.ColorRes(R.color.white),
    var textSize: Int? = null,
    /**
     * Use the verticalPosition parameter only if you know what you are doing.
     */
    var verticalPosition: Int? = null,
    @StyleRes
    var textStyle: Int = R.style.Sdk_Text_Primary,
    var backgroundColor: Color = Color.ColorRes(R.color.center_hint_background_color),
    var backgroundOpacity: Int = 56,
    var backgroundCornerRadius: Int = 14,
    var textAlpha: Int? = null
) {
    /**
     * Runs once, at construction. Assigning verticalPosition later through its setter logs
     * nothing.
     */
    init {
        if (verticalPosition != null) {
            Log.w("OzLivenessSDK", "Use the verticalPosition parameter only if you know what you are doing.")
        }
    }
}
