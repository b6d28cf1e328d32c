/*
 * Owns one framebuffer with an RGBA8 color texture and a CPU buffer of the same size. ensure must
 * run first to create or resize them. begin makes the framebuffer the draw target and clears it to
 * transparent. readBack copies the result into the shared buffer, and write replaces the texture's
 * contents. The texture helpers save the current 2D binding and restore it, so callers keep their
 * binding.
 */
package me.oblario.dango.modern

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30

// Offscreen render target whose color texture can be read back into CPU memory or overwritten from it.
class GlCanvas {
    /**
     * These are readable from outside but are only assigned in ensure.
     */
    var framebuffer = 0
        private set
    var texture = 0
        private set
    var width = 0
        private set
    var height = 0
        private set
    /**
     * Stays null until ensure runs. readBack fails with a null-pointer error before that.
     */
    private var pixels: ByteBuffer? = null

    fun ensure(w: Int, h: Int) {
        // A resize keeps the framebuffer object and replaces only the texture and the buffer.
        if (w == width && h == height && framebuffer != 0) return
        if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers()
        // Goes through Gl so that Gl's cached binding forgets the deleted name.
        if (texture != 0) Gl.deleteTexture(texture)
        texture = GL11.glGenTextures()
        val prev = Gl.currentTexture()
        Gl.bindTexture(texture)
        // A null pointer allocates storage with undefined contents, and begin clears it before
        // use.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        Gl.bindTexture(prev)
        // Saves the current draw binding so attaching the texture does not change the caller's
        // target.
        val prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer)
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo)
        // The buffer holds 4 bytes per pixel. For example, 256x128 gives 131072 bytes.
        pixels = BufferUtils.createByteBuffer(w * h * 4)
        width = w; height = h
    }

    fun begin() {
        // The binding is not restored here, so later drawing goes into this canvas.
        McCompat.bindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer)
        // Gl.viewport flushes queued geometry if the viewport changes.
        Gl.viewport(0, 0, width, height)
        // a leftover scissor would limit the clear
        Gl.scissor(false)
        // a leftover color mask would block channels from being cleared
        Gl.colorMask(true, true, true, true)
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, TRANSPARENT)
    }

    fun readBack(): ByteBuffer {
        // Geometry still queued in Imm has to reach the texture before it is read.
        Imm.flush()
        val buf = pixels!!
        // Resets position and limit so the whole buffer is filled again.
        buf.clear()
        val prevFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer)
        // RGBA rows are always a multiple of 4 bytes, so there is no row padding.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4)
        // OpenGL starts at the lower-left corner, so the first row in the buffer is the bottom
        // row.
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf)
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevFbo)
        // The same buffer comes back on every call, and the next readBack overwrites it.
        buf.rewind()
        return buf
    }

    fun write(data: ByteBuffer) {
        val prev = Gl.currentTexture()
        Gl.bindTexture(texture)
        // a bound pixel-unpack buffer or odd unpack state would corrupt the upload from client memory
        Gl.withDefaultUnpack {
            // The upload covers the whole texture at its current size, so data must hold
            // width*height*4 bytes in RGBA order.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data)
        }
        Gl.bindTexture(prev)
    }

    companion object {
        /**
         * Clear value used by begin for every channel.
         */
        private val TRANSPARENT = floatArrayOf(0f, 0f, 0f, 0f)

        // uploads ABGR pixels into a new edge-clamped texture
        fun texture(w: Int, h: Int, abgr: IntArray, nearest: Boolean = false): ModernTexture {
            val buf = BufferUtils.createByteBuffer(w * h * 4)
            // Little-endian order puts each int's low byte first. For example, 0xFF0000FF becomes
            // the bytes FF 00 00 FF, which is opaque red in GL_RGBA. An array longer than w*h
            // overflows the buffer and throws.
            buf.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(abgr)
            val id = GL11.glGenTextures()
            val prev = Gl.currentTexture()
            Gl.bindTexture(id)
            // rows are tightly packed
            Gl.withDefaultUnpack {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf)
            }
            val filter = if (nearest) GL11.GL_NEAREST else GL11.GL_LINEAR
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
            Gl.bindTexture(prev)
            // Both lambdas capture the texture name. Deletion calls glDeleteTextures directly.
            return ModernTexture({ id }, { GL11.glDeleteTextures(id) })
        }
    }
}
