package com.zenmebex.liveness.sdk.customization

/**
 * List of icon orientations in the **Close** button.
 */
enum class Orientation {
    /**
     * Top of the container.
     */
    TOP,

    /**
     * Bottom of the container.
     */
    BOTTOM,

    /**
     * Left side of the container.
     */
    LEFT,

    /**
     * Right side of the container.
     */
    RIGHT
}
