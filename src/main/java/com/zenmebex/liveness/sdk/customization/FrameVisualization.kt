package com.zenmebex.liveness.sdk.customization

import com.zenmebex.liveness.sdk.R

/**
 * Настройки иконок руководства
 *
 * @property enabled Отвечает за вывод иконок
 * @property gradientColor Цвет отрисовывающегося иконок
 */
data class FrameVisualization @JvmOverloads constructor(
    val enabled: Boolean = true,
    internal val icons: Icons = Icons(),
    val gradientColor: Color = Color.ColorRes(R.color.primary_color)
)
