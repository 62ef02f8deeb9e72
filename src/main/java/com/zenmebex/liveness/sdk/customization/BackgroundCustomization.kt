package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Data class representing the customization options for the background.
 *
 * @property backgroundColor The color of the background.
 * @property backgroundAlpha The alpha value of the background.
 */
data class BackgroundCustomization @JvmOverloads constructor(
	var backgroundColor: Color = Color.ColorRes(R.color.outside_background_color),
	var backgroundAlpha: Int = 56,
)
