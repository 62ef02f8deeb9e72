package com.zenmebex.liveness.sdk.customization

/**
 * Allows to set the logo, background, or close button icon as
 * a drawable resource or a bitmap in the [`LogoCustomization`](x-source-tag://LogoCustomization)
 * object.
 */
sealed class Image {
    /**
     * @property resource drawable resource
     */
    data class Drawable(val resource: Int) : Image()

    /**
     * @property bitmap bitmap
     */
    data class Bitmap(val bitmap: android.graphics.Bitmap) : Image()
}
