package com.zenmebex.liveness.sdk.customization

import androidx.annotation.DimenRes
import androidx.annotation.FontRes
import androidx.annotation.StyleRes
import com.zenmebex.liveness.sdk.R

/**
 * Data class representing customization settings for the anti-scam view.
 *
 * @param textMessage  The message to be displayed in the anti-scam view.
 * @property textFont The font of the text displayed in the anti-scam view.
 * @property textSize The size of the text displayed in the anti-scam view.
 * @property textColor The color of the text displayed in the anti-scam view.
 * @property backgroundColor The color of the background in the anti-scam view.
 * @property backgroundOpacity The opacity percentage of the background in the anti-scam view.
 * @property cornerRadius The corner radius of the anti-scam view.
 * @property flashColor The color of the flash in the anti-scam view.
 */
data class AntiScamCustomization @JvmOverloads constructor(
	val textMessage: String? = null,
	@FontRes var textFont: Int? = null,
	@DimenRes var textSize: Int? = null,
	var textColor: Color = Color.ColorRes(R.color.text_color),
	var textAlpha: Int? = 100,
	@StyleRes
	var textStyle: Int? = null,
	var backgroundColor: Color = Color.ColorRes(R.color.color_surface),
	var backgroundOpacity: Int = 100,
	var cornerRadius: Int = 20,
	var flashColor: Color = Color.ColorRes(R.color.flash_color),
)
