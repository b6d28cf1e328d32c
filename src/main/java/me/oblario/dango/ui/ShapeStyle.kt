package me.oblario.dango.ui

import me.oblario.dango.utils.Color

/**
 * A rounded rectangle: fill, corner [radius], an inner border ([borderWidth] 0 draws none) and a
 * shadow.
 */
data class ShapeStyle(
    val fillColor: Color = Color.WHITE,
    val radius: Float = 0f,
    val borderWidth: Float = 0f,
    val borderColor: Color = Color.TRANSPARENT,
    val shadow: ShadowStyle = ShadowStyle(),
)
