package me.oblario.dango.gfx

/** Face of a CJK text draw. */
object CjkStyle {
    /**
     * Plain ints, passed to CjkRun and cjkWidth as the style argument.
     */
    const val PLAIN = 0
    const val BOLD = 1
    const val DISPLAY = 2
    const val LYRIC = 3
}
