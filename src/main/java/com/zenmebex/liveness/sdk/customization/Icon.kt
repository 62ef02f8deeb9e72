/*
 * Models an icon as either a drawable with a shadow color or an animation resource id, each with
 * an orientation and size that default to TOP and 24 by 24.
 */
package com.zenmebex.liveness.sdk.customization

import android.graphics.drawable.Drawable
import android.util.Size
import androidx.annotation.ColorInt

/**
 * Each subclass passes its own size and orientation up here, so callers can read _size and
 * _orientation without checking which subtype they hold.
 */
sealed class Icon(val _size: Size, val _orientation: Orientation) {
    data class DrawableIcon(
        val icon: Drawable,
        @ColorInt val shadow: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ): Icon(size, orientation)

    /**
     * animationRes is a resource id, such as the R.raw entries that Icons uses as its defaults.
     */
    data class AnimatedIcon(
        val animationRes: Int,
        val orientation: Orientation = Orientation.TOP,
        val size: Size = Size(24, 24)
    ): Icon(size, orientation)
}
