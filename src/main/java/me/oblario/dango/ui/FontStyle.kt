package me.oblario.dango.ui

import me.oblario.dango.utils.Color

/**
 * UI text: [font] is the font file name (e.g. Theme.FONT_REGULAR), [fontSize] in layout units.
 */
data class FontStyle(val font: String, val color: Color, val fontSize: Float)
