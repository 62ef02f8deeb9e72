/*
 * Picks camera capture sizes from the sizes a device reports, and tells whether the sensor and
 * screen orientations differ by a quarter turn. Both size pickers keep only exact 4:3 sizes under
 * a cap and fall back to 640x480. The video picker first logs device details and each offered
 * resolution. The only shared value is the fixed 4:3 ratio.
 */
package com.zenmebex.liveness.sdk.screens

import android.util.Size
import android.view.Surface
import app.logging.Logger
import auth.jwt.RequestFactory
import kotlin.math.abs

object CameraSizeSelector {
    @JvmStatic
    val aspectRatio = Size(4, 3)

    /**
     * Picks the 4:3 preview size within 1280x960 whose area is closest to the display area,
     * falling back to 640x480.
     */
    @JvmStatic
    fun pickPreviewSize(
        previewSizes: Array<Size>?, displayWidth: Int, displayHeight: Int
    ): Size {
        // With a 1080x1920 display the area is 2,073,600, so 1280x960 (area 1,228,800) is nearer
        // than 960x720 (691,200) and wins. The cap is 1280 * 3 / 4 = 960 high.
        val displaySquare = displayWidth * displayHeight
        val maxHorizontalRes = 1280
        val maxVerticalRes = maxHorizontalRes * aspectRatio.height / aspectRatio.width
        // Cross-multiplying checks 4:3 exactly in integers: 1280x720 fails because 3840 != 2880. A
        // null array or no match gives 640x480, and on equal distance the first size wins.
        return previewSizes?.asSequence()
            ?.filter { it.width * aspectRatio.height == it.height * aspectRatio.width }
            ?.filter { it.width <= maxHorizontalRes && it.height <= maxVerticalRes }
            ?.minByOrNull { abs(displaySquare - it.width * it.height) }
            ?: Size(maxHorizontalRes / 2, maxVerticalRes / 2)
    }

    /**
     * Returns the preferred size if the camera supports it, otherwise the widest 4:3 size
     * within 960x720, falling back to 640x480.
     */
    @JvmStatic
    fun pickVideoSize(videoSizes: Array<Size>?, preferred: Size?): Size {
        with(StringBuilder()) {
            // device info
            append("Device ${RequestFactory.manufacturer} ${RequestFactory.model} ${RequestFactory.display}")
            Logger.logMessage("OzLivenessSDK", this.toString())
        }
        //log available resolutions
        Logger.logMessage("OzLivenessSDK", "Camera resolutions: ")
        videoSizes?.forEach {
            Logger.logMessage("OzLivenessSDK", "  $it")
        }
        //check preferred
        if (preferred != null && videoSizes?.contains(preferred) == true) {
            Logger.logMessage(
                "OzLivenessSDK",
                "Video record resolution by ab configuration $preferred"
            )
            return preferred
        }
        Logger.logMessage(
            "OzLivenessSDK",
            "Video record resolution by default algorithm"
        )
        val maxHorizontalRes = 960
        val maxVerticalRes = maxHorizontalRes * aspectRatio.height / aspectRatio.width
        // Takes the widest qualifying size within 960x720. With no match or a null array, 640 * 3
        // / 4 gives 640x480.
        return videoSizes?.asSequence()
            ?.filter { it.width * aspectRatio.height == it.height * aspectRatio.width }
            ?.filter { it.width <= maxHorizontalRes && it.height <= maxVerticalRes }
            ?.maxByOrNull { it.width }
            ?: Size(640, 640 * aspectRatio.height / aspectRatio.width)
    }


    @JvmStatic
    fun isDimensionsSwapped(sensorOrientation: Int, activityRotation: Int): Boolean {
        // True only for a quarter-turn mismatch, such as ROTATION_0 with sensor 90. Any other
        // sensor value, such as 45, yields false.
        return (activityRotation == Surface.ROTATION_0 || activityRotation == Surface.ROTATION_180) &&
                (sensorOrientation == 90 || sensorOrientation == 270) ||
                (activityRotation == Surface.ROTATION_90 || activityRotation == Surface.ROTATION_270) &&
                (sensorOrientation == 0 || sensorOrientation == 180)
    }
}
