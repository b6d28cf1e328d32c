/*
 * Implements the renderer-facing graphics interface by pointing textures, canvases, text, world,
 * glow and HUD at their modern counterparts and sending text widths and glyph preloads to the CJK
 * and UI font code. Text drawn through vanilla goes via vanillaText, which can add a shadow copy.
 * drawCjkRuns and guarded both capture GL state first, set up their own pose and color, and undo
 * everything in a finally block, so a throwing draw leaves the caller's GL state intact.
 */
package me.oblario.dango.modern

import kotlin.math.max
import me.oblario.dango.font.CjkFont
import me.oblario.dango.gfx.CjkRun
import me.oblario.dango.gfx.Gfx
import me.oblario.dango.gfx.GlowPass
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.gfx.HudCanvas
import me.oblario.dango.gfx.TextCanvas
import me.oblario.dango.gfx.Textures
import me.oblario.dango.gfx.WorldView
import me.oblario.dango.lyrics.DeepGlow
import me.oblario.dango.ui.GlassRenderContext
import net.minecraft.client.Minecraft
import org.joml.Matrix4f
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL13C

/**
 * [Gfx] backend for the modern renderer, built on [Gl], [Fixed] and [Imm].
 */
internal object ModernGfx : Gfx {
    /**
     * Read through the getter on every access, so each call sees the current client instance and
     * window.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    override val textures: Textures = ModernTextures

    override fun newCanvas(): GuiCanvas = GlassRenderContext()

    override val text: TextCanvas = ModernText

    override val world: WorldView = ModernWorld

    override val glow: GlowPass = DeepGlow()

    override val hud: HudCanvas = ModernHud

    /**
     * Color blends with straight source alpha. Alpha uses GL_ONE over the destination, so the
     * target's coverage accumulates. Depth testing and culling are off so text is never hidden by
     * earlier geometry or winding order.
     */
    internal fun textState() {
        Gl.blend(true)
        Gl.blendFunc(
            GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, // color: straight-alpha source
            GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA,
        )
        Gl.depthTest(false)
        Gl.cull(false)
        Gl.activeTexture(GL13C.GL_TEXTURE0)
    }

    /**
     * Draws text through vanilla's font renderer at [pose], with a darkened
     * shadow copy offset by one pixel when [shadow] is set.
     */
    internal fun vanillaText(text: String, x: Float, y: Float, argb: Int, shadow: Boolean, pose: Matrix4f) {
        if (shadow) {
            // Clearing the two low bits of each channel before shifting right by 2 keeps a
            // channel's bits from spilling into its neighbour, and the top byte keeps the original
            // alpha; white 0xFFFFFFFF becomes 0xFF3F3F3F.
            val shadowColor = ((argb and 0xFCFCFC) shr 2) or (argb and 0xFFFFFF.inv())
            drawVanilla(text, x + 1f, y + 1f, shadowColor, pose)
        }
        drawVanilla(text, x, y, argb, pose)
    }

    private fun drawVanilla(text: String, x: Float, y: Float, argb: Int, pose: Matrix4f) {
        McCompat.drawText(text, x, y, argb, pose)
    }

    override fun uiTextWidth(text: String, size: Float, font: String): Float {
        return ModernGl.font(font).getTextWidth(text, size)
    }

    override fun cjkWidth(text: String, size: Float, style: Int): Float {
        return CjkFont.width(text, size, style)
    }

    override fun cjkPreload(c: Char, style: Int) {
        CjkFont.glyph(c, style)
    }

    /** Batch-renders CJK runs in one pass, each with its own clip and color. */
    override fun drawCjkRuns(runs: List<CjkRun>, scale: Float) {
        // Returning early on an empty list skips every GL state change.
        if (runs.isEmpty()) return
        val k = scale
        val window = mc.window
        val state = GlState()
        val projection = Projection.screen(window.width.toFloat(), window.height.toFloat())
        try {
            // The projection spans the window in framebuffer pixels while the runs use unscaled
            // units, so the pose scales x and y by k; the -2000 Z offset matches the HUD pose.
            Fixed.reset(Matrix4f().translation(0f, 0f, -2000f).scale(k, k, 1f))
            textState()
            for (r in runs) {
                val c = r.clip
                if (c != null) {
                    Gl.scissor(true)
                    // The GL scissor origin is the bottom-left corner, so y is flipped. With a
                    // height of 1080, bottom 100 and k 2, the box starts at y 880. Sizes are
                    // clamped to 0 because GL rejects a negative scissor width or height.
                    Gl.scissorBox(
                        (c.x * k).toInt(), (window.height - c.bottom * k).toInt(),
                        max(0, (c.width * k).toInt()), max(0, (c.height * k).toInt()),
                    )
                } else {
                    Gl.scissor(false)
                }
                // Only alpha is clamped to 0..1; the RGB values go through as given.
                Fixed.color(r.r, r.g, r.b, r.a.coerceIn(0f, 1f))
                if (r.gray) {
                    CjkFont.drawCentered(r.s, r.x, r.y, r.size, r.style)
                } else {
                    CjkFont.draw(r.s, r.x, r.y, r.size, r.style)
                }
            }
        } finally {
            // The color is reset before the captured state is restored, so later fixed-function
            // draws start from white.
            Fixed.color(1f, 1f, 1f, 1f)
            projection.restore()
            state.restore()
        }
    }

    /**
     * Runs [block] with identity, white fixed-function state and texture
     * unit 0 active; GL state is restored even if the block throws.
     */
    override fun guarded(block: () -> Unit) {
        // GlState is captured before Fixed.reset, so restore returns to the caller's state rather
        // than to the reset one.
        val state = GlState()
        Fixed.reset()
        Fixed.color(1f, 1f, 1f, 1f)
        Gl.activeTexture(GL13C.GL_TEXTURE0)
        try {
            block()
        } finally {
            Fixed.reset()
            state.restore()
        }
    }
}
