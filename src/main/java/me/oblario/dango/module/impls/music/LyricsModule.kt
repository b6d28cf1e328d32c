package me.oblario.dango.module.impls.music

private const val GROUND_MARGIN = 0.5

private const val SPRING = 12.0

private const val NIGHT_SKY_DARKEN = 4

private const val TRANSLATION_SCALE = 0.72f

private const val TRANSLATION_WRAP = 270

/**
 * Colour mode ids 0 to 3; each value must stay distinct.
 */
private const val COLORS_CUSTOM = 0

private const val COLORS_COVER = 1

private const val COLORS_GRADIENT = 2

private const val COLORS_RAINBOW = 3

private const val RAINBOW_SPAN = 0.6f
