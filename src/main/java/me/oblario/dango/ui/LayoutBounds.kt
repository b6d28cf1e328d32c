package me.oblario.dango.ui

/**
 * A rectangle in layout units, y down: (x, y) is the top-left corner. The default is empty, at
 * the origin.
 */
data class LayoutBounds(val x: Float = 0f, val y: Float = 0f, val width: Float = 0f, val height: Float = 0f) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height

    /**
     * The left and top edges are inside, the right and bottom edges are not.
     */
    fun contains(x: Float, y: Float): Boolean = x >= this.x && x < right && y >= this.y && y < bottom

    fun contains(x: Int, y: Int): Boolean = contains(x.toFloat(), y.toFloat())

    /**
     * The overlap of both; rectangles that do not overlap give an empty one (width or height 0).
     */
    fun intersect(other: LayoutBounds): LayoutBounds {
        val left = maxOf(x, other.x)
        val top = maxOf(y, other.y)
        return LayoutBounds(
            left, top,
            (minOf(right, other.right) - left).coerceAtLeast(0f),
            (minOf(bottom, other.bottom) - top).coerceAtLeast(0f),
        )
    }

    /**
     * Grows every side: dx on the left and right, dy on the top and bottom.
     */
    fun expand(dx: Float, dy: Float): LayoutBounds = LayoutBounds(x - dx, y - dy, width + 2f * dx, height + 2f * dy)
}
