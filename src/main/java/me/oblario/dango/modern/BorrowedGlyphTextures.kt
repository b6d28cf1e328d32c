/*
 * Forces nearest filtering, and optionally a gray swizzle, onto 2D textures for a while, then puts
 * their earlier parameters back on close. The first bind of a texture saves its four swizzle
 * channels and two filters into originals and then overrides them. Later binds of the same texture
 * skip saving, so the first-saved values are what close restores. close restores filters for every
 * saved texture and swizzles only for those it changed, then passes previousTexture to
 * Gl.bindTexture. The companion shares one instance per pass: forPass creates it lazily, and
 * endPass clears it, refreshes previousTexture and closes it.
 */
package me.oblario.dango.modern

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL33

/**
 * Temporarily switches bound glyph textures to nearest filtering (and optionally a gray
 * swizzle) and restores their original parameters on close.
 */
class BorrowedGlyphTextures : AutoCloseable {
    /**
     * Captured at construction; endPass overwrites it just before close, so the value handed back
     * is the one current when the pass ended.
     */
    private var previousTexture = Gl.currentTexture()
    private val originals = LinkedHashMap<Int, IntArray>()
    private val swizzled = HashSet<Int>()

    fun bind(texture: Int, gray: Boolean) {
        Gl.bindTexture(texture)
        // A known texture gets nothing reapplied, so one first bound with gray=false stays
        // unswizzled even if later bound with gray=true.
        if (texture in originals) {
            return
        }

        // Slots 0–3 hold the R, G, B, A swizzle and slots 4 and 5 the min and mag filters; close
        // reads the same slots.
        val values = IntArray(6)
        for (index in SWIZZLE.indices) {
            values[index] = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, SWIZZLE[index])
        }
        // Unusable swizzle readings fall back to the identity swizzle.
        if (values.take(4).any { it !in VALID_SWIZZLE } || values.take(4).all { it == 0 }) {
            for (index in IDENTITY.indices) {
                values[index] = IDENTITY[index]
            }
        }
        values[4] = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER)
        values[5] = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER)
        originals[texture] = values
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
        // RGB sample as one and alpha takes the red channel, so a red-only glyph texture draws
        // white with its coverage in alpha.
        if (gray) {
            val gray = intArrayOf(
                GL11.GL_ONE,
                GL11.GL_ONE,
                GL11.GL_ONE,
                GL11.GL_RED,
            )
            for (index in gray.indices) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, SWIZZLE[index], gray[index])
            }
            swizzled += texture
        }
    }

    override fun close() {
        Imm.flush()
        try {
            // LinkedHashMap iterates in first-bind order.
            for ((texture, values) in originals) {
                Gl.bindTexture(texture)
                if (texture in swizzled) {
                    for (index in SWIZZLE.indices) {
                        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, SWIZZLE[index], values[index])
                    }
                }
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, values[4])
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, values[5])
            }
        } finally {
            // Runs even if a restore call throws.
            Gl.bindTexture(previousTexture)
        }
    }

    companion object {
        private val SWIZZLE = intArrayOf(
            GL33.GL_TEXTURE_SWIZZLE_R,
            GL33.GL_TEXTURE_SWIZZLE_G,
            GL33.GL_TEXTURE_SWIZZLE_B,
            GL33.GL_TEXTURE_SWIZZLE_A,
        )
        private val IDENTITY = intArrayOf(
            GL11.GL_RED,
            GL11.GL_GREEN,
            GL11.GL_BLUE,
            GL11.GL_ALPHA,
        )
        private val VALID_SWIZZLE = IDENTITY.toSet()
            .plus(GL11.GL_ZERO)
            .plus(GL11.GL_ONE)

        private var pass: BorrowedGlyphTextures? = null

        fun forPass(): BorrowedGlyphTextures =
            pass ?: BorrowedGlyphTextures().also { pass = it }

        fun endPass() {
            // Clearing pass before close means the next forPass builds a fresh instance even if
            // close throws.
            val active = pass ?: return
            pass = null
            active.previousTexture = Gl.currentTexture()
            active.close()
        }
    }
}
