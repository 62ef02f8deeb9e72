package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Customization of SDK version label
 */
data class VersionLabelCustomization @JvmOverloads constructor(
    /**
     * Text font resource
     */
    var textFont: Int? = null,
    /**
     * Text size
     */
    var textSize: Int? = null,
    /**
     * Text font style
     */
    var textFontStyle: Int? = null,
    /**
     * Text color
     */
    var textColor: Color = Color.ColorRes(R.color.icons_color),
    /**
     * Text alpha
     */
    var textAlpha: Int? = null,
    /**
     * Text style resource
     */
    val textStyle: Int = R.style.Sdk_Text_Version
)
