/*
 * Draws a blue stroked outline around each rectangle passed to setTargets. setTargets and onDraw
 * lock the view around the shared list, and postInvalidate lets setTargets be called off the UI
 * thread.
 */
package ru.obrabex.plugins.paycontrol

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class OverlayView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val paint = Paint()
    private val targets = mutableListOf<Rect>()

    init {
        // The stroke is 40 density-independent pixels, so at density 2.0 it is 80 pixels wide.
        paint.strokeWidth = 40 * context.resources.displayMetrics.density
        paint.color = Color.BLUE
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(this) {
            targets.forEach { canvas.drawRect(it, paint) }
        }
    }

    fun setTargets(sources: List<Rect>) {
        synchronized(this) {
            targets.clear()
            targets.addAll(sources)
            postInvalidate()
        }
    }
}
