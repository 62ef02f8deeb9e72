/*
 * Holds mutable toolbar appearance settings for a close button, a title and a background, with
 * defaults taken from the library's own resources.
 */
package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

data class ToolbarCustomization @JvmOverloads constructor(
    var closeButtonIcon: Int? = R.drawable.ic_default_close,
    var closeButtonColor: Color = Color.ColorRes(R.color.icons_color),
    var titleText: String? = "Liveness",
    var titleFont: Int? = null,
    var titleSize: Int? = null,
    var titleFontStyle: Int? = null,
    var titleColor: Color = Color.ColorRes(R.color.text_color),
    var titleAlpha: Int? = null,
    var isTitleCentered: Boolean = true,
    var titleStyle: Int? = R.style.Sdk_Text_Primary,
    var backgroundColor: Color = Color.ColorRes(R.color.color_surface),
    var backgroundAlpha: Int = 0
)
