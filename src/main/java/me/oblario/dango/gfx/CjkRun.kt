package me.oblario.dango.gfx

import me.oblario.dango.ui.LayoutBounds

/**
 * One queued CJK text draw for [Gfx.drawCjkRuns]: [s] at ([x], [y]) in layout units, colour
 * r/g/b/a, a [CjkStyle] id, an optional [clip]. A [gray] run is an icon, placed by its centre
 * rather than by its baseline start.
 */
data class CjkRun(
    val s: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val r: Float,
    val g: Float,
    val b: Float,
    val a: Float,
    val style: Int,
    val clip: LayoutBounds?,
    val gray: Boolean,
)
