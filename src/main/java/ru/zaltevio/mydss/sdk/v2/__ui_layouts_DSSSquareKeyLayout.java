package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Квадратный layout
 */
public class __ui_layouts_DSSSquareKeyLayout extends FrameLayout {

    /**
     * Создаёт новый квадратный лэйаут.
     *
     * @param context контекст представления
     */
    public __ui_layouts_DSSSquareKeyLayout(Context context) {
        super(context);
    }

    /**
     * Создаёт новый квадратный лэйаут.
     *
     * @param context контекст представления
     * @param attrs   аттрибуты, заданные в XML-файле
     */
    public __ui_layouts_DSSSquareKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Создаёт новый квадратный лэйаут.
     *
     * @param context      контекст представления
     * @param attrs        аттрибуты, заданные в XML-файле
     * @param defStyleAttr ресурс стиля по умолчанию
     */
    public __ui_layouts_DSSSquareKeyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure modes are ignored and only the sizes are used, so an UNSPECIFIED spec with
        // size 0 counts as "no size given".
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When neither dimension is known, the children are measured normally and the result is
        // cut to a square on the smaller side.
        if (width == 0 && height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int minimum = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(minimum, minimum);
        } else {
            int minimum;
            if (width != 0 && height != 0) {
                minimum = Math.min(width, height);
            } else {
                // When one side is 0, the other is used for both. For example, 0×120 becomes
                // 120×120, and 100×120 becomes 100×100.
                minimum = Math.max(width, height);
            }
            // Measuring children with the same EXACTLY spec for both sides forces a square.
            int fixedSpec = MeasureSpec.makeMeasureSpec(minimum, MeasureSpec.EXACTLY);
            super.onMeasure(fixedSpec, fixedSpec);
        }
    }
}
