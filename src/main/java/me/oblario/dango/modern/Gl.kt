/*
 * Keeps a small shadow of blend, depth, cull, scissor, viewport, color-mask and texture state, and
 * sends every change to both GlStateManager and raw OpenGL. The shadow never decides whether a GL
 * call is made; it only decides when Imm.flush runs, so geometry already queued is drawn under the
 * state it was recorded with. A value of -1 means unknown, so the first call to any setter always
 * flushes.
 */
package me.oblario.dango.modern

import com.mojang.blaze3d.platform.GlStateManager
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL21

object Gl {
    /**
     * When set, blendFunc rewrites alpha factors so that alpha accumulates in premultiplied form.
     */
    var premultipliedTarget = false

    private var cBlend = -1
    private val cFunc = IntArray(4) { -1 }
    private var cDepth = -1
    private var cDepthMask = -1
    private var cCull = -1
    private var cScissor = -1
    private val cScissorBox = IntArray(4) { -1 }
    private val cViewport = IntArray(4) { -1 }
    private var cColorMask = -1
    private var cUnit = -1
    private var cTexture = -1

    /**
     * Marks all shadow values unknown, so the next call to each setter flushes even if it repeats
     * the old value.
     */
    fun forget() {
        cBlend = -1; cFunc.fill(-1); cDepth = -1; cDepthMask = -1
        cCull = -1; cScissor = -1; cScissorBox.fill(-1); cViewport.fill(-1)
        cColorMask = -1; cUnit = -1; cTexture = -1
    }

    private fun IntArray.set4(a: Int, b: Int, c: Int, d: Int) {
        // An identical quadruple returns at once with no flush; the caller still issues the GL
        // calls itself.
        if (this[0] == a && this[1] == b && this[2] == c && this[3] == d) return
        // pending geometry was recorded under the old state, so draw it before the state changes
        Imm.flush()
        this[0] = a; this[1] = b; this[2] = c; this[3] = d
    }

    fun blend(on: Boolean) {
        // A flush happens only on a real change, and the GL calls below still run every time.
        if (cBlend != on.toInt()) {
            Imm.flush(); cBlend = on.toInt()
        }
        GlCache.blend(on)
        if (on) GL11.glEnable(GL11.GL_BLEND) else GL11.glDisable(GL11.GL_BLEND)
    }

    fun blendFunc(srcRgb: Int, dstRgb: Int, srcAlpha: Int, dstAlpha: Int) {
        var sA = srcAlpha; var dA = dstAlpha
        // Any srcAlpha of SRC_ALPHA becomes ONE. For example, blendFunc(SRC_ALPHA, ONE) becomes
        // the separate factors (SRC_ALPHA, ONE, ONE, ONE).
        if (premultipliedTarget && srcAlpha == GL11.GL_SRC_ALPHA) sA = GL11.GL_ONE
        // The usual alpha-blend pair keeps its color factors but gets alpha factors (ONE,
        // ONE_MINUS_SRC_ALPHA).
        if (premultipliedTarget && srcRgb == GL11.GL_SRC_ALPHA && dstRgb == GL11.GL_ONE_MINUS_SRC_ALPHA) {
            sA = GL11.GL_ONE; dA = GL11.GL_ONE_MINUS_SRC_ALPHA
        }
        // The cache holds the rewritten factors, so calls that map to the same final factors do
        // not flush.
        cFunc.set4(srcRgb, dstRgb, sA, dA)
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, sA, dA)
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, sA, dA)
    }

    fun blendFunc(src: Int, dst: Int) = blendFunc(src, dst, src, dst)

    fun alphaBlend() { blend(true); blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA) }

    fun depthTest(on: Boolean) {
        if (cDepth != on.toInt()) {
            Imm.flush(); cDepth = on.toInt()
        }
        if (on) GlStateManager._enableDepthTest() else GlStateManager._disableDepthTest()
        if (on) GL11.glEnable(GL11.GL_DEPTH_TEST) else GL11.glDisable(GL11.GL_DEPTH_TEST)
    }

    fun depthMask(on: Boolean) {
        if (cDepthMask != on.toInt()) {
            Imm.flush(); cDepthMask = on.toInt()
        }
        GlStateManager._depthMask(on); GL11.glDepthMask(on)
    }

    fun cull(on: Boolean) {
        if (cCull != on.toInt()) {
            Imm.flush(); cCull = on.toInt()
        }
        if (on) GlStateManager._enableCull() else GlStateManager._disableCull()
        if (on) GL11.glEnable(GL11.GL_CULL_FACE) else GL11.glDisable(GL11.GL_CULL_FACE)
    }

    fun scissor(on: Boolean) {
        if (cScissor != on.toInt()) {
            Imm.flush(); cScissor = on.toInt()
        }
        if (on) GlStateManager._enableScissorTest() else GlStateManager._disableScissorTest()
        if (on) GL11.glEnable(GL11.GL_SCISSOR_TEST) else GL11.glDisable(GL11.GL_SCISSOR_TEST)
    }

    // bottom-left window pixels
    fun scissorBox(x: Int, y: Int, w: Int, h: Int) {
        cScissorBox.set4(x, y, w, h)
        GlStateManager._scissorBox(x, y, w, h); GL11.glScissor(x, y, w, h)
    }

    fun viewport(x: Int, y: Int, w: Int, h: Int) {
        cViewport.set4(x, y, w, h)
        GlStateManager._viewport(x, y, w, h); GL11.glViewport(x, y, w, h)
    }

    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        // Packs the channels into bits 0 to 3. For example, (true, true, true, false) gives 7 and
        // all true gives 15.
        val mask = r.toInt() or (g.toInt() shl 1) or (b.toInt() shl 2) or (a.toInt() shl 3)
        if (cColorMask != mask) {
            Imm.flush(); cColorMask = mask
        }
        GlCache.colorMask(r, g, b, a); GL11.glColorMask(r, g, b, a)
    }

    fun activeTexture(unit: Int) {
        if (cUnit != unit) {
            // The texture binding belongs to each unit, so after a unit switch the cached binding
            // is unknown.
            Imm.flush(); cUnit = unit; cTexture = -1
        }
        GlStateManager._activeTexture(unit); GL13.glActiveTexture(unit)
    }

    fun bindTexture(id: Int) {
        if (cTexture != id) {
            Imm.flush(); cTexture = id
        }
        GlStateManager._bindTexture(id); GL11.glBindTexture(GL11.GL_TEXTURE_2D, id)
    }

    /**
     * The new name is bound at once, so the following texture calls apply to it.
     */
    fun genTexture(): Int = GL11.glGenTextures().also { bindTexture(it) }

    fun deleteTexture(id: Int) {
        // Clearing the cache entry makes a later bind of a reused name flush and rebind.
        Imm.flush(); if (cTexture == id) cTexture = -1
        GlStateManager._deleteTexture(id)
    }

    // asks the driver directly instead of trusting GlStateManager's cached binding
    fun currentTexture(): Int = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)

    // runs block with default unpack parameters and no pixel-unpack buffer bound, restoring both afterwards
    fun <T> withDefaultUnpack(block: () -> T): T {
        val names = intArrayOf(
            GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH,
            GL11.GL_UNPACK_SKIP_PIXELS, GL11.GL_UNPACK_SKIP_ROWS,
        )
        // The old values are read before anything is changed, so the finally block restores the
        // caller's state.
        val old = IntArray(names.size) { GL11.glGetInteger(names[it]) }
        val savedBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING)
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0)
        // With alignment 1 and the other values at 0, rows are read tightly packed from the start
        // of the client buffer.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1)
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0)
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0)
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0)
        try {
            return block()
        } finally {
            // Runs even if block throws, so the unpack state never leaks out of this call.
            for (i in names.indices) GL11.glPixelStorei(names[i], old[i])
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, savedBuffer)
        }
    }

    private fun Boolean.toInt() = if (this) 1 else 0
}
