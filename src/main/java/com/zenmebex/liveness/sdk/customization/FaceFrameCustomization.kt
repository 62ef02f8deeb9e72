package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Настройки рамки лица
 *
 * @param geometryType Форма рамки
 * @param strokeWidth Толщина основной рамки
 * @param strokeFaceNotAlignedColor Цвет рамки, когда лицо не попадает в " зону потенциального попадания"
 * @param strokeFaceAlignedColor Цвет рамки, когда лицо попадает в " зону потенциального попадания"
 * @param strokeAlpha Прозрачность элементов рамки
 * @param verticalPosition Позиция элемента по вертикали. Измеряется в процентах от середины экрана, может быть отрицательным
 * @param strokePadding Отступ лица от рамки. Замеряется в пикселях, может быть отрицательным
 * @property visualization Настройка иконок руководства
 */
data class FaceFrameCustomization @JvmOverloads constructor(
    var geometryType: GeometryType = GeometryType.Oval,
    var strokeWidth: Int = 5,
    var strokeFaceNotAlignedColor: Color = Color.ColorRes(R.color.oval_stroke_color),
    var strokeFaceAlignedColor: Color = Color.ColorRes(R.color.primary_color),
    var strokeAlpha: Int = 100,
    var verticalPosition: Int = 50,
    var strokePadding: Int = 5
) {
    /**
     * Declared in the body rather than the constructor, so it is left out of equals, hashCode,
     * toString and componentN. copy() also resets it to a fresh default FrameVisualization instead
     * of carrying the source's value, so reassign it after copying.
     */
    var visualization = FrameVisualization()
}
