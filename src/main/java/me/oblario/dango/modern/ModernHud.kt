package me.oblario.dango.modern

import kotlin.math.max
import kotlin.math.min
import me.oblario.dango.gfx.HudCanvas
import me.oblario.dango.gfx.Texture
import net.minecraft.client.Minecraft
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL13C

/**
 * [HudCanvas] over raw GL: GUI-scaled screen projection with the pose reset to
 * identity plus a -2000 Z translate, untextured and textured quads, and text
 * drawn through vanilla's font renderer.
 */
internal object ModernHud : HudCanvas {
    private var state: GlState? = null
    private var projection: Projection? = null

    /** HUD state: blend on, no depth test, no culling, texture unit 0 active. */
    private fun hudState() {
        Gl.blend(true)
        Gl.blendFunc(
            GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA,
            GL11C.GL_ONE, GL11C.GL_ZERO,
        )
        Gl.depthTest(false)
        Gl.cull(false)
        Gl.activeTexture(GL13C.GL_TEXTURE0)
    }

    override fun begin() {
        state = GlState()
        val window = Minecraft.getInstance().window
        // GUI-scaled size, so HUD coordinates are in GUI units, not window pixels.
        projection = Projection.screen(window.guiScaledWidth.toFloat(), window.guiScaledHeight.toFloat())
        // Paired with the pop in end(); begin and end must be called in pairs.
        Fixed.push()
        Fixed.pose.identity().translate(0f, 0f, -2000f)

        hudState()
        // Points text rendering back at the HUD state rather than textState.
        ModernText.reapply = ::hudState
    }

    override fun end() {
        Fixed.pop()
        Fixed.color(1f, 1f, 1f, 1f)
        projection?.restore()
        projection = null
        state?.restore()
        state = null
    }

    override fun rect(x1: Int, y1: Int, x2: Int, y2: Int, argb: Int) {
        // ARGB is unpacked to 0..1 floats: 0x80FF0000 gives r 1, g 0, b 0, a about 0.502.
        Fixed.color(
            (argb shr 16 and 0xFF) / 255f, (argb shr 8 and 0xFF) / 255f,
            (argb and 0xFF) / 255f, (argb ushr 24 and 0xFF) / 255f,
        )
        // Min and max let the corners be given in any order.
        val l = min(x1, x2).toFloat()
        val t = min(y1, y2).toFloat()
        val r = max(x1, x2).toFloat()
        val b = max(y1, y2).toFloat()
        Imm.begin(false)
        Imm.vertex(l, t)
        Imm.vertex(l, b)
        Imm.vertex(r, b)
        Imm.vertex(r, t)
        Imm.endFixed()
        Fixed.color(1f, 1f, 1f, 1f)
    }

    override fun texture(texture: Texture, x: Int, y: Int, width: Int, height: Int, alpha: Float) {
        (texture as ModernTexture).bind()
        // Linear filtering for scaled textures.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        Fixed.color(1f, 1f, 1f, alpha)
        val l = x.toFloat()
        val t = y.toFloat()
        val r = (x + width).toFloat()
        val b = (y + height).toFloat()
        Imm.begin()
        // V runs top to bottom: (0,0) maps to the top-left corner.
        Imm.tex(0f, 0f); Imm.vertex(l, t)
        Imm.tex(0f, 1f); Imm.vertex(l, b)
        Imm.tex(1f, 1f); Imm.vertex(r, b)
        Imm.tex(1f, 0f); Imm.vertex(r, t)
        Imm.endFixed()
        Fixed.color(1f, 1f, 1f, 1f)
    }

    /**
     * Draws text through vanilla's font renderer at the current pose, then
     * restores the HUD state.
     */
    override fun text(text: String, x: Float, y: Float, argb: Int, shadow: Boolean) {
        ModernGfx.vanillaText(text, x, y, argb, shadow, Fixed.pose)
        // The vanilla font renderer changes GL state, so the HUD state is set again for the next
        // draw.
        hudState()
    }
}
