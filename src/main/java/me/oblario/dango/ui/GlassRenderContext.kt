/*
 * Draws UI shapes, text, images and frosted-glass panels through shared shaders and immediate-mode
 * quads. A frame opens with begin, which saves GL state, sets blending and may capture the
 * backdrop, and closes with end, which turns scissoring off and restores that state. Between them,
 * three stacks hold the current clip, opacity and transform; every draw reads the top opacity and
 * transform and hands them to its shader.
 */
package me.oblario.dango.ui

import me.oblario.dango.font.UiFont
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.gfx.Texture
import me.oblario.dango.modern.Gl
import me.oblario.dango.modern.GlState
import me.oblario.dango.modern.Imm
import me.oblario.dango.modern.ModernGl
import me.oblario.dango.modern.ModernTexture
import me.oblario.dango.shader.impls.ui.FontShader
import me.oblario.dango.shader.impls.ui.GlassShader
import me.oblario.dango.shader.impls.ui.ImageShader
import me.oblario.dango.shader.impls.ui.ShapeShader
import kotlin.collections.ArrayDeque
import kotlin.ranges.coerceIn
import me.oblario.dango.ui.glass.GlassBackdrop
import me.oblario.dango.utils.Color

import net.minecraft.client.Minecraft

import org.joml.Matrix4f
import org.joml.Vector4f
import org.lwjgl.opengl.GL13

class GlassRenderContext : GuiCanvas {
    private val shapeShader = ModernGl.shaderManager.get(ShapeShader::class.java)
    private val fontShader = ModernGl.shaderManager.get(FontShader::class.java)
    private val imageShader = ModernGl.shaderManager.get(ImageShader::class.java)
    private val glassShader = ModernGl.shaderManager.get(GlassShader::class.java)

    /**
     * Created on the first begin and reused afterward; drawGlass draws a plain fallback shape
     * while this is null or not ready.
     */
    private var backdrop: GlassBackdrop? = null

    /**
     * Saved by begin, then restored and cleared by end; end without begin only turns scissoring
     * off.
     */
    private var snapshot: GlState? = null

    /**
     * Each entry is already transformed and intersected with the one below it, so only the top is
     * applied.
     */
    private val clipStack = ArrayDeque<LayoutBounds>()
    private val opacityStack = ArrayDeque<Float>()
    private val transformStack = ArrayDeque<Matrix4f>()

    private var _mouseX = 0
    private var _mouseY = 0

    /**
     * The backdrop object persists across frames, but its contents are refreshed only when
     * captureBackdrop is true; the mouse position is latched here until the next begin.
     */
    override fun begin(captureBackdrop: Boolean, mouseX: Int, mouseY: Int) {
        snapshot = GlState()

        val b = backdrop ?: GlassBackdrop().also { backdrop = it }
        if (captureBackdrop) b.capture()

        Gl.alphaBlend()
        Gl.depthTest(false)
        Gl.cull(false)
        Gl.activeTexture(GL13.GL_TEXTURE0)

        _mouseX = mouseX
        _mouseY = mouseY
    }

    override fun end() {
        Gl.scissor(false)
        snapshot?.restore()
        snapshot = null
    }

    override fun scissor(x: Int, y: Int, width: Int, height: Int) {
        Gl.scissor(true)
        Gl.scissorBox(x, y, width, height)
    }

    override fun noScissor() {
        Gl.scissor(false)
    }

    private fun screenSize(): Size {
        val w = Minecraft.getInstance().window
        return Size(w.width, w.height)
    }

    override val mouseX: Int get() = _mouseX
    override val mouseY: Int get() = _mouseY

    override fun isMouseOver(bounds: LayoutBounds): Boolean  = bounds.contains(_mouseX, _mouseY)

    override fun drawShape(bounds: LayoutBounds, style: ShapeStyle) {
        shapeShader.bind()
        shapeShader.setup(transform, screenSize(), bounds, style, opacity)

        // Grows the quad so the border and the offset shadow fit inside, e.g. border 1, shadow
        // size 8 and offset (2, -4) give pad 1 + 8 + 4 = 13.
        val pad = style.borderWidth + style.shadow.size +
                maxOf(Math.abs(style.shadow.offset.x), Math.abs(style.shadow.offset.y))

        val x1 = bounds.x - pad; val y1 = bounds.y - pad
        val x2 = bounds.x + bounds.width + pad; val y2 = bounds.y + bounds.height + pad

        // Corners go top-left, bottom-left, bottom-right, top-right, the same order every quad in
        // this class uses.
        Imm.begin()
        Imm.vertex(x1, y1)
        Imm.vertex(x1, y2)
        Imm.vertex(x2, y2)
        Imm.vertex(x2, y1)
        Imm.end()

        shapeShader.unbind()
    }

    override fun drawText(text: String, x: Float, y: Float, style: FontStyle) {
        val uiFont = ModernGl.font(style.font)

        fontShader.bind()
        fontShader.setup(transform, screenSize(), style.color, opacity)

        Gl.activeTexture(GL13.GL_TEXTURE0)
        Gl.bindTexture(uiFont.textureId)

        // Glyph metrics are in the atlas font's size, so a 12-unit style on a 24-unit atlas gives
        // scale 0.5.
        val scale = style.fontSize / uiFont.fontSize
        var curX = x

        Imm.begin()
        for (c in text) {
            // Characters with no glyph are skipped and do not move the pen.
            val g = uiFont.getGlyph(c) ?: continue
            val x0 = curX + g.bearingX * scale
            // y is the baseline; bearingY lifts the glyph's top above it.
            val y0 = y - g.bearingY * scale
            val x1 = x0 + g.width * scale
            val y1 = y0 + g.height * scale

            Imm.tex(g.u0, g.v0); Imm.vertex(x0, y0)
            Imm.tex(g.u0, g.v1); Imm.vertex(x0, y1)
            Imm.tex(g.u1, g.v1); Imm.vertex(x1, y1)
            Imm.tex(g.u1, g.v0); Imm.vertex(x1, y0)

            curX += g.advance * scale
        }
        Imm.end()

        fontShader.unbind()
    }

    override fun drawImage(bounds: LayoutBounds, image: Texture) {
        imageShader.bind()
        imageShader.setup(transform, screenSize(), opacity)

        // The image must be a ModernTexture, otherwise the cast throws ClassCastException.
        Gl.activeTexture(GL13.GL_TEXTURE0)
        (image as ModernTexture).bind()

        Imm.begin()
        Imm.tex(0f, 0f); Imm.vertex(bounds.x, bounds.y)
        Imm.tex(0f, 1f); Imm.vertex(bounds.x, bounds.bottom)
        Imm.tex(1f, 1f); Imm.vertex(bounds.right, bounds.bottom)
        Imm.tex(1f, 0f); Imm.vertex(bounds.right, bounds.y)
        Imm.end()

        imageShader.unbind()
    }

    override fun drawGlass(bounds: LayoutBounds, style: GlassStyle) {
        // The shadow is drawn first as a transparent shape, so it lies under both the glass and
        // the fallback panel.
        if (style.shadow.size > 0f) {
            drawShape(bounds, ShapeStyle(
                Color.TRANSPARENT,
                style.radius,
                shadow = style.shadow
            ))
        }

        val b = backdrop

        // Without a ready backdrop the panel becomes a plain shape in style.fallback and the glass
        // shader is skipped.
        if (b == null || !b.ready) {
            drawShape(bounds, ShapeStyle(
                style.fallback,
                style.radius,
                1f,
                Color(1f,1f,1f, 0.1f)
            ))
            return
        }

        glassShader.bind()
        glassShader.setup(transform, screenSize(), bounds, style, opacity)

        // Frost goes on unit 1 and soft on unit 0; unit 0 is selected last so it stays active for
        // later draws.
        Gl.activeTexture(GL13.GL_TEXTURE1)
        Gl.bindTexture(b.frostTexture)

        Gl.activeTexture(GL13.GL_TEXTURE0)
        Gl.bindTexture(b.softTexture)

        // The quad is widened by 1 on each side, e.g. bounds 10..110 become 9..111.
        val x1 = bounds.x - 1f
        val y1 = bounds.y - 1f
        val x2 = bounds.right + 1f
        val y2 = bounds.bottom + 1f

        Imm.begin()
        Imm.vertex(x1, y1)
        Imm.vertex(x1, y2)
        Imm.vertex(x2, y2)
        Imm.vertex(x2, y1)
        Imm.end()

        Gl.activeTexture(GL13.GL_TEXTURE1)
        Gl.bindTexture(0)

        Gl.activeTexture(GL13.GL_TEXTURE0)
        glassShader.unbind()
    }

    override fun pushClip(bounds: LayoutBounds) {
        val transformed = transformBounds(bounds)
        // Nested clips can only shrink, since each new rectangle is intersected with the current
        // top.
        val clip = if (clipStack.isEmpty()) transformed else clipStack.last().intersect(transformed)

        clipStack.addLast(clip)

        Gl.scissor(true)
        applyScissor(clip)
    }

    override fun popClip() {
        // removeLast throws NoSuchElementException on an empty stack, so each pop needs a matching
        // push; popping the last clip turns scissoring off.
        clipStack.removeLast()

        if (clipStack.isEmpty()) Gl.scissor(false)
        else applyScissor(clipStack.last())
    }

    override fun pushOpacity(value: Float) {
        // Opacities multiply after clamping: pushing 0.5 then 0.4 gives 0.2, and 1.5 counts as 1.
        val f = value.coerceIn(0f, 1f)
        opacityStack.addLast(opacity * f)
    }

    override fun popOpacity() {
        // Unlike popClip and popTransform, an unmatched pop here is ignored.
        opacityStack.removeLastOrNull()
    }

    override val opacity: Float get() = opacityStack.lastOrNull() ?: 1f

    private fun pushTransform(transform: Matrix4f) {
        // The new matrix is multiplied on the right, so it acts first on vertices: translate(10,
        // 0, 0) then scale(2, 1, 1) maps x = 5 to 10, then 20.
        val result = Matrix4f(this.transform).mul(transform)
        transformStack.addLast(result)
    }

    override fun popTransform() {
        transformStack.removeLast()
    }

    private val transform: Matrix4f
        get() = transformStack.lastOrNull() ?: Matrix4f()

    override fun pushTranslate(x: Float, y: Float, z: Float) {
        pushTransform(Matrix4f().translation(x, y, z))
    }

    override fun pushScale(x: Float, y: Float, z: Float) {
        pushTransform(Matrix4f().scaling(x, y, z))
    }

    override fun pushRotate(angle: Float, x: Float, y: Float, z: Float) {
        pushTransform(Matrix4f().rotation(Math.toRadians(angle.toDouble()).toFloat(), x, y, z))
    }

    private fun applyScissor(bounds: LayoutBounds) {
        // GL scissor y counts from the bottom, so y is flipped: window height 1080, y 100 and
        // height 200 give 780; fractions are truncated.
        Gl.scissorBox(bounds.x.toInt(), (Minecraft.getInstance().window.height - bounds.y - bounds.height).toInt(), bounds.width.toInt(), bounds.height.toInt())
    }

    private fun transformBounds(bounds: LayoutBounds): LayoutBounds {
        val matrix = transform

        // Only the top-left and bottom-right corners are mapped; min and max keep the size
        // non-negative when a negative scale swaps them, e.g. x scale -1 turns 10..50 into
        // -50..-10.
        val a = Vector4f(bounds.x, bounds.y, 0f, 1f)
        val b = Vector4f(bounds.right, bounds.bottom, 0f, 1f)

        matrix.transform(a)
        matrix.transform(b)

        val left = Math.min(a.x, b.x)
        val top = Math.min(a.y, b.y)

        return LayoutBounds(left, top, Math.max(a.x, b.x) - left, Math.max(a.y, b.y) - top)
    }
}
