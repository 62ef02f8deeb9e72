/*
 * Zooms and pans the whole RecyclerView content by translating and scaling the canvas before the
 * children draw. A ScaleGestureDetector updates scale, clamped to 1..3, and shifts posX/posY so
 * the pinch focus stays under the fingers. Single-pointer moves pan the content, clamped between
 * minPosX/minPosY and 0 so the scaled content keeps covering the view. onMeasure records the size
 * that these bounds are computed from.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom RecyclerView that supports pinch zoom and panning of its content.
 */
public final class __ui_views_pinchRecycler extends RecyclerView {

    /**
     * The bounds that onScale clamps scale into. At minScale, dispatchDraw resets the offset to
     * the origin.
     */
    public static final float minScale = 1f;
    public static final float maxScale = 3f;
    private float lastTouchX;
    private float lastTouchY;
    private float posX;
    private float posY;
    /**
     * Product of every pinch factor, clamped after each step.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * Taken from the measure specs, so both bounds are 0 until the first onMeasure.
     */
    private float width;
    private float height;
    /**
     * Most negative allowed offsets, equal to size minus scaled size. They stay 0 until the first
     * pinch.
     */
    private float minPosX = 0;
    private float minPosY = 0;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors multiply: two pinches of 1.5 give 2.25, and a third gives 3.375, which is
            // clamped to 3.
            scale *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scale = Math.max(minScale, Math.min(scale, maxScale));
            // Once scale hits maxScale the offset is not shifted, even though the raw factor may
            // still differ from 1.
            if (scale < maxScale) {
                float x = detector.getFocusX();
                float y = detector.getFocusY();

                // The focus point relative to the current origin. Moving the origin by
                // px*(factor-1) keeps that point fixed: focus x 200, posX 0 and factor 1.5 give dx
                // 100 and posX -100.
                float px = (x - posX);
                float py = (y - posY);
                float dx = px * detector.getScaleFactor() - px;
                float dy = py * detector.getScaleFactor() - py;

                posX -= dx;
                posY -= dy;
            }

            // With a width of 1000 and scale 2, minPosX is -1000, so panning can move the content
            // left by at most one view width.
            minPosX = width - width * scale;
            minPosY = height - height * scale;

            invalidate();
            return true;
        }
    }

    public __ui_views_pinchRecycler(Context context) {
        super(context);
        // No detector is created in the layout editor, so touch handling there has no detector to
        // call.
        if (!isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
    }

    public __ui_views_pinchRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
    }

    public __ui_views_pinchRecycler(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        }
    }

    // Draws the children translated and scaled by the current zoom state
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The offset is applied before the scale, so posX and posY are in screen pixels, not
        // scaled ones.
        canvas.save();
        // Zooming fully out snaps any leftover pan offset back to the origin.
        if (scale == 1) {
            posX = 0;
            posY = 0;
        }
        canvas.translate(posX, posY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(posX, posY);
        canvas.scale(scale, scale);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An IllegalArgumentException from RecyclerView's interception is logged and treated as
        // not intercepting.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            DssLog.error(__ui_views_pinchRecycler.class.getSimpleName(), "Intercept touch event failed", e);
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records the sizes that onScale uses for the pan bounds.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // RecyclerView handles the event first, so its own scrolling still runs, and then the
        // detector sees the same event.
        super.onTouchEvent(ev);
        final int action = ev.getAction();

        scaleDetector.onTouchEvent(ev);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                lastTouchX = x;
                lastTouchY = y;
                activePointerId = ev.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Takes the pointer index from the action bits rather than from activePointerId.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                float px = (x - lastTouchX);
                float py = (y - lastTouchY);
                posX += px;
                posY += py;
                // The offset stays between minPosX and 0: at scale 1 both bounds are 0, so no
                // panning is possible.
                if (posX > 0) {
                    posX = 0;
                } else if (posX < minPosX) {
                    posX = minPosX;
                }

                if (posY > 0) {
                    posY = 0;
                } else if (posY < minPosY) {
                    posY = minPosY;
                }
                lastTouchX = x;
                lastTouchY = y;

                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the tracked pointer when the gesture ends or is cancelled.
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                // When the tracked finger lifts, tracking moves to the other of the first two
                // pointers, index 1 if index 0 lifted and 0 otherwise. The new finger's position
                // becomes the reference, so the content does not jump.
                if (pointerId == activePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Always consumes the event, whatever RecyclerView returned.
        return true;
    }
}
