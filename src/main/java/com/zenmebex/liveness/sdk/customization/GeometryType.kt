/*
 * Defines the closed set of face frame shapes, each fixing a ratio and a corner radius.
 */
package com.zenmebex.liveness.sdk.customization

sealed class GeometryType @JvmOverloads constructor(val ratio: Float, val radius: Int = 0) {

    object Oval : GeometryType(1.6f)
    object Circle : GeometryType(1.1f)
    /**
     * Only Rectangle and Square pass cornersRadius up as radius; Oval and Circle keep the default
     * 0.
     */
    data class Rectangle(val cornersRadius: Int) : GeometryType(1.6f, cornersRadius)
    data class Square(val cornersRadius: Int) : GeometryType(1.00f, cornersRadius)
}
