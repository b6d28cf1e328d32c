package me.oblario.dango.ui

import me.oblario.dango.utils.Color

/**
 * A soft drop shadow: [size] is how far it spreads; [offset] is y up, so (0, -10) drops it below
 * the panel. The default casts none.
 */
data class ShadowStyle(
    val color: Color = Color.TRANSPARENT,
    val size: Float = 0f,
    val offset: Vec2 = Vec2(0f, 0f),
)
