package me.oblario.dango.ui.glass

import java.nio.ByteBuffer
import me.oblario.dango.modern.Gl
import me.oblario.dango.modern.McCompat
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30

/**
 * An offscreen colour target for the glass backdrop passes: a framebuffer with one RGBA texture,
 * linear-filtered and clamped to the edge so blur taps and refraction offsets never wrap.
 */
class GlassTarget {
    private var framebuffer = 0
    var texture = 0
        private set
    var width = 0
        private set
    var height = 0
        private set

    /**
     * Creates the framebuffer and its texture, or replaces the texture when the size changed.
     * The same size again does nothing.
     */
    fun ensure(w: Int, h: Int) {
        if (w == width && h == height && framebuffer != 0) return
        if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers()
        if (texture != 0) Gl.deleteTexture(texture)
        texture = createTexture(w, h)
        // Restores whichever draw framebuffer was bound before the attach.
        val prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer)
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo)
        width = w; height = h
    }

    /**
     * Makes this the draw target with a viewport covering it. The previous framebuffer is not
     * restored here; the caller's GlState puts it back.
     */
    fun bind() {
        McCompat.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer)
        Gl.viewport(0, 0, width, height)
    }

    /** Frees the texture and the framebuffer; a later [ensure] builds them again. */
    fun delete() {
        if (texture != 0) Gl.deleteTexture(texture)
        if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer)
        texture = 0; framebuffer = 0
        width = 0; height = 0
    }

    companion object {
        /**
         * Allocates an empty RGBA8 texture of w×h (linear, clamped to the edge) and returns its
         * id. The caller's texture binding is kept.
         */
        fun createTexture(w: Int, h: Int): Int {
            val id = GL11.glGenTextures()
            val prev = Gl.currentTexture()
            Gl.bindTexture(id)
            // Null data allocates storage without uploading anything.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
            Gl.bindTexture(prev)
            return id
        }
    }
}
