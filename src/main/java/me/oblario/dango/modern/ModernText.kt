package me.oblario.dango.modern

import java.io.File
import me.oblario.dango.font.CjkFont
import me.oblario.dango.gfx.TextCanvas
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font

/**
 * [TextCanvas] at [Fixed.pose]: pixel text in the game font, smooth text through [CjkFont] (style
 * ids from [me.oblario.dango.gfx.CjkStyle]) on [Imm]'s retained batch. The transform calls act on
 * [Fixed.pose] in text units, y down.
 */
internal object ModernText : TextCanvas {
    /**
     * Puts the pass's GL state back after the game's font renderer changed it. [ModernHud.begin]
     * points it at the HUD state; [startPass] puts the default back.
     */
    var reapply: () -> Unit = ModernGfx::textState

    private var projection: Projection? = null

    private val font: Font
        get() = Minecraft.getInstance().font

    /** Starts a world or screen text pass: the default text state, applied now. */
    fun startPass() {
        reapply = ModernGfx::textState
        reapply()
    }

    /** Window pixels, origin top-left, with the same depth convention as the HUD. */
    override fun beginScreen() {
        val window = Minecraft.getInstance().window
        projection = Projection.screen(window.width.toFloat(), window.height.toFloat())
        // Paired with the pop in endScreen.
        Fixed.push()
        Fixed.pose.identity().translate(0f, 0f, -2000f)
        startPass()
    }

    override fun endScreen() {
        Fixed.pop()
        Fixed.color(1f, 1f, 1f, 1f)
        projection?.restore()
        projection = null
    }

    /** The glyph quads that follow queue on [Imm]'s retained batch under the text state. */
    override fun beginSmooth() {
        reapply()
    }

    /** Draws the queued glyphs. */
    override fun endSmooth() {
        Imm.flush()
    }

    override fun lyricFont(file: File?) {
        CjkFont.setLyricFont(file)
    }

    override fun smoothWidth(text: String, size: Float, style: Int): Float = CjkFont.width(text, size, style)

    /** Drawn in the colour last given to [color]. */
    override fun smoothText(text: String, x: Float, baseline: Float, size: Float, style: Int) {
        CjkFont.draw(text, x, baseline, size, style)
    }

    /** Game-font text with its top-left at [x],[y]. */
    override fun pixelText(text: String, x: Float, y: Float, argb: Int, shadow: Boolean) {
        if (McCompat.offscreenGl) {
            // The game's font renderer cannot draw into an offscreen context, so CjkFont draws the
            // text, stretched to the game font's width so layouts measured by pixelWidth still fit.
            val w = font.width(text)
            if (shadow) {
                // The same darkened copy one pixel down-right as ModernGfx.vanillaText draws.
                val shadowColor = ((argb and 0xFCFCFC) shr 2) or (argb and 0xFFFFFF.inv())
                PixelTextFallback.draw(text, x + 1f, y + 1f, shadowColor, Fixed.pose, w)
            }
            PixelTextFallback.draw(text, x, y, argb, Fixed.pose, w)
        } else {
            // The game draws at once, while Imm's queued quads draw at the next flush under
            // whatever texture is bound then; the game's draw binds its own, so they go first.
            Imm.flush()
            ModernGfx.vanillaText(text, x, y, argb, shadow, Fixed.pose)
        }
        reapply()
    }

    override fun pixelWidth(text: String): Float = font.width(text).toFloat()

    override fun pixelCharWidth(c: Char): Float = font.width(c.toString()).toFloat()

    override fun color(r: Float, g: Float, b: Float, a: Float) {
        Fixed.color(r, g, b, a)
    }

    override fun push() {
        Fixed.push()
    }

    override fun pop() {
        Fixed.pop()
    }

    override fun translate(x: Float, y: Float) {
        Fixed.pose.translate(x, y, 0f)
    }

    /** Clockwise on screen for positive [degrees], since y points down. */
    override fun rotate(degrees: Float) {
        Fixed.pose.rotateZ(Math.toRadians(degrees.toDouble()).toFloat())
    }

    override fun scale(x: Float, y: Float) {
        Fixed.pose.scale(x, y, 1f)
    }
}
