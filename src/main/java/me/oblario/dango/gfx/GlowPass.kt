package me.oblario.dango.gfx

/** Glow effect pass. */
interface GlowPass {
    /**
     * Each end closes a pass whose begin returned true; a false begin has nothing to end.
     */
    val available: Boolean

    /** Starts the pass; returns whether it began. */
    fun begin(): Boolean

    /** Ends the pass started by [begin] for the region ([x],[y],[w],[h]) at [radius]. */
    fun end(x: Float, y: Float, w: Float, h: Float, radius: Float)

    /** Disables the effect after [cause]. */
    fun disable(cause: Throwable)
}
