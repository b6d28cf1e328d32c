package me.oblario.dango.gfx

/** The rendering backend handed to the client at start. */
interface Gfx {
    val textures: Textures
    val text: TextCanvas
    val world: WorldView
    val glow: GlowPass
    val hud: HudCanvas

    /** A fresh GUI canvas; each user keeps its own. */
    fun newCanvas(): GuiCanvas

    /** Width of [text] in the UI font file [font] at [size]. */
    fun uiTextWidth(text: String, size: Float, font: String): Float

    fun cjkWidth(text: String, size: Float, style: Int): Float

    /** Rasterises [c] ahead of its first draw. */
    fun cjkPreload(c: Char, style: Int)

    /** Draws queued CJK runs, their layout units scaled by [scale]. */
    fun drawCjkRuns(runs: List<CjkRun>, scale: Float)

    /** Runs [block] from a clean GL state and puts the previous state back afterwards, even if it throws. */
    fun guarded(block: () -> Unit)
}
