package me.oblario.dango.gfx

/** Plain HUD drawing in GUI-scaled units; draws go between [begin] and [end]. */
interface HudCanvas {
    fun begin()
    fun end()

    /** Fills the rectangle between two corners, given in any order. */
    fun rect(x1: Int, y1: Int, x2: Int, y2: Int, argb: Int)

    fun texture(texture: Texture, x: Int, y: Int, width: Int, height: Int, alpha: Float)

    /** Text in the game font at its top-left corner. */
    fun text(text: String, x: Float, y: Float, argb: Int, shadow: Boolean)
}
