/*
 * Draws the face frame over the camera preview, reading the customization from the SDK config on
 * every draw, so a changed setting shows at the next invalidate. Setting faceFitted,
 * relativeWidth, debugVisualization or the gradient edge redraws at once, while a new faceRect
 * redraws only in debug visualization. flash fills the frame with the aligned colour for FLASH_MS
 * and schedules a second redraw that clears the fill.
 */
package com.zenmebex.liveness.sdk.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.customization.GeometryType
import com.zenmebex.liveness.sdk.customization.Orientation

/**
 * The face frame of the liveness screen (binding.faceFrame): dims the area outside the frame with
 * the background customization, strokes the frame in the aligned or not-aligned colour, shades the
 * edge a hint points at, and in debug visualization outlines the detected face.
 */
class FaceFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * This is read through the getter each time, never cached.
     */
    private val customization get() = OzLivenessSDK.config.customization
    private var colorContext: Context = context
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var gradientOrientation: Orientation? = null
    /**
     * flashUntil is a wall-clock time in milliseconds; onDraw fills the frame while the current
     * time is before it.
     */
    private var flashUntil = 0L

    var faceFitted = false
        set(value) { field = value; invalidate() }
    var debugVisualization = false
        set(value) { field = value; invalidate() }
    /** Frame width as a part of the view width. */
    var relativeWidth = 0.6f
        set(value) { field = value; invalidate() }
    var faceRect: RectF? = null
        set(value) { field = value; if (debugVisualization) invalidate() }

    /** The frame in view coordinates: width from relativeWidth, height from the geometry's ratio. */
    val frameRect: RectF
        get() {
            val frame = customization.faceFrameCustomization
            val w = width * relativeWidth
            val h = w * frame.geometryType.ratio
            val top = (height - h) * frame.verticalPosition.coerceIn(0, 100) / 100f
            return RectF((width - w) / 2, top, (width + w) / 2, top + h)
        }

    fun flash() {
        flashUntil = System.currentTimeMillis() + FLASH_MS
        invalidate()
        // This second redraw, after the flash period, finds the time passed and draws without the
        // fill.
        postDelayed({ invalidate() }, FLASH_MS)
    }

    /** Resolves the colours from the given (light mode) context from now on. */
    fun forceLightMode(context: Context) {
        colorContext = context
        invalidate()
    }

    fun setGradientOrientation(orientation: Orientation?) {
        gradientOrientation = orientation
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val frame = customization.faceFrameCustomization
        val background = customization.backgroundCustomization
        val rect = frameRect
        val shape = Path().apply {
            when (val geometry = frame.geometryType) {
                // Oval and Circle use an oval in the frame rect; every other geometry uses a
                // rounded rect with the geometry's radius.
                GeometryType.Oval, GeometryType.Circle -> addOval(rect, Path.Direction.CW)
                else -> addRoundRect(rect, geometry.radius.toFloat(), geometry.radius.toFloat(), Path.Direction.CW)
            }
        }
        paint.shader = null
        paint.style = Paint.Style.FILL
        // The whole view minus the frame shape, so the dimming leaves the frame itself clear.
        val outside = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            op(shape, Path.Op.DIFFERENCE)
        }
        paint.color = background.backgroundColor.getColor(colorContext, background.backgroundAlpha)
        canvas.drawPath(outside, paint)
        if (System.currentTimeMillis() < flashUntil) {
            paint.color = frame.strokeFaceAlignedColor.getColor(colorContext, 50)
            canvas.drawPath(shape, paint)
        }
        val gradientColor = customization.hintAnimation.hintGradientColor
            .getColor(colorContext, customization.hintAnimation.hintGradientOpacity)
        gradientOrientation?.takeIf { frame.visualization.enabled }?.let { edge ->
            val (x0, y0, x1, y1) = when (edge) {
                Orientation.TOP -> listOf(rect.centerX(), rect.top, rect.centerX(), rect.centerY())
                Orientation.BOTTOM -> listOf(rect.centerX(), rect.bottom, rect.centerX(), rect.centerY())
                Orientation.LEFT -> listOf(rect.left, rect.centerY(), rect.centerX(), rect.centerY())
                Orientation.RIGHT -> listOf(rect.right, rect.centerY(), rect.centerX(), rect.centerY())
            }
            // The gradient runs from the hinted edge to the frame centre, from the hint colour to
            // the same RGB with its alpha bits cleared, so it fades out. It is drawn only when the
            // frame visualization is enabled.
            paint.shader = LinearGradient(x0, y0, x1, y1, gradientColor, gradientColor and 0xFFFFFF, Shader.TileMode.CLAMP)
            canvas.drawPath(shape, paint)
            // The shader is cleared so that the stroke and the debug rect below draw in a plain
            // colour.
            paint.shader = null
        }
        paint.style = Paint.Style.STROKE
        // strokeWidth is in dp, scaled by the display density to pixels.
        paint.strokeWidth = frame.strokeWidth * resources.displayMetrics.density
        paint.color = (if (faceFitted) frame.strokeFaceAlignedColor else frame.strokeFaceNotAlignedColor)
            .getColor(colorContext, frame.strokeAlpha)
        canvas.drawPath(shape, paint)
        faceRect?.takeIf { debugVisualization }?.let { face ->
            paint.strokeWidth = resources.displayMetrics.density
            // A sorted copy draws correctly even if the rect's edges are swapped, and the stored
            // faceRect is left unchanged.
            canvas.drawRect(RectF(face).apply { sort() }, paint)
        }
    }

    private companion object {
        const val FLASH_MS = 300L
    }
}
