package me.oblario.dango.ui

/**
 * A width and height, e.g. the window size in pixels that the UI shaders map layout to.
 */
data class Size(val width: Float, val height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
