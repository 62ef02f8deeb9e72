package com.zenmebex.liveness.sdk.customization

import android.util.Size

/**
 * This class is used to pass the configuration for customizing the
 * close button icon and logo in the UI.
 *
 * Properties are set in the `closeButton` and `logo` properties in the
 * [`UICustomization`](x-source-tag://UICustomization) object.
 */
data class LogoCustomization(

    /**
     * Image that is used as the logo.
     */
    var image: Image,

    /**
     * Size of the image.
     *
     * Width and height of the logo can be set as separate values in pixels.
     */
    val size: Size
)
