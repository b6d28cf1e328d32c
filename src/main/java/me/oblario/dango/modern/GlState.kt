package me.oblario.dango.modern

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30

/**
 * Captures the GL state a modern pass touches — bound program / VAO / array buffer /
 * framebuffers / active unit + the 2D bindings of units 0 and 1, plus the blend / depth / cull /
 * scissor / colour-mask / viewport subset — and puts it back in [restore].
 *
 * Queued [Imm] draws are flushed before anything is read: they were issued under the state that is
 * being saved.
 */
class GlState {

    /**
     * Property initialisers run in declaration order, so this flush happens before any of the
     * reads below: pending Imm quads are drawn under the state being captured.
     */
    private val flushed = run {
        Imm.flush()
        true
    }

    private val program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
    private val vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING)
    private val arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)
    private val drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
    private val readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
    private val activeTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE)

    // 2D binding on texture units 0 and 1.
    private val binding = IntArray(2)

    private val blend = GL11.glIsEnabled(GL11.GL_BLEND)
    private val srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB)
    private val dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB)
    private val srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA)
    private val dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)
    private val eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB)
    private val eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA)
    private val depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
    private val depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)
    private val cull = GL11.glIsEnabled(GL11.GL_CULL_FACE)
    private val scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)
    private val scissorBox = IntArray(4)
    private val viewport = IntArray(4)
    private val colorMask = ByteArray(4)

    init {
        // GL_TEXTURE_BINDING_2D only reports the active unit, so each unit is made active in turn
        // to read its binding.
        for (u in 0 until 2) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + u)
            binding[u] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
        }
        // Puts the caller's active unit back before anything else runs.
        GL13.glActiveTexture(activeTex)
        // Forget cached state: the unit switches above went straight to GL, so later sets must reach
        // GL and any restore must rebind unconditionally.
        Gl.forget()
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox)
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport)
        // GL_COLOR_WRITEMASK returns four booleans, one byte each; they are read by absolute
        // index, so the buffer position does not matter.
        val mask = BufferUtils.createByteBuffer(4)
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask)
        colorMask.indices.forEach { colorMask[it] = mask.get(it) }
    }

    /** Restore the captured state. */
    fun restore() {
        // Flush anything still pending, then forget cached state: the code below restores values
        // behind Gl's back (framebuffer binds, program, array binds…), so stale entries must not
        // suppress any of these writes.
        Imm.flush()
        BorrowedGlyphTextures.endPass()
        Gl.forget()

        // These binds and the program, VAO and buffer binds below go straight to GL, bypassing Gl,
        // which is why its cache was forgotten first.
        McCompat.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo)
        McCompat.bindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo)
        Gl.viewport(viewport[0], viewport[1], viewport[2], viewport[3])

        GL20.glUseProgram(program)
        GL30.glBindVertexArray(vao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer)

        // Rebind the per-unit 2D textures, then return to the original active unit last.
        for (u in 1 downTo 0) {
            Gl.activeTexture(GL13.GL_TEXTURE0 + u)
            Gl.bindTexture(binding[u])
        }
        Gl.activeTexture(activeTex)

        Gl.blend(blend)
        Gl.blendFunc(srcRgb, dstRgb, srcAlpha, dstAlpha)
        GL20.glBlendEquationSeparate(eqRgb, eqAlpha)
        Gl.depthTest(depthTest)
        Gl.depthMask(depthMask)
        Gl.cull(cull)
        Gl.scissor(scissor)
        // The box is restored even when the scissor test is off, so a later enable sees the
        // captured rectangle.
        Gl.scissorBox(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3])
        // Any nonzero byte counts as true.
        Gl.colorMask(
            colorMask[0].toInt() != 0, colorMask[1].toInt() != 0,
            colorMask[2].toInt() != 0, colorMask[3].toInt() != 0,
        )
    }
}
