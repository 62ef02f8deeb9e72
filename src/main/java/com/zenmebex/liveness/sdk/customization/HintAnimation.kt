package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Параметры Hint Animation, обучающего прохождению.
 * @property hintGradientColor цвет иконки анимации.
 * @property hintGradientOpacity прозрачность градиента. Используйте 0, чтобы отключить градиент
 * @property animationIconSize размер иконки
 */
data class HintAnimation @JvmOverloads constructor(
    var hintGradientColor: Color = Color.ColorRes(R.color.primary_color),
    var hintGradientOpacity: Int? = 100,
    var animationIconSize: Int = 80,
    var hideAnimation: Boolean = false
)
