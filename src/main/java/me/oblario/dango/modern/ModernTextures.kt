package me.oblario.dango.modern

import java.awt.image.BufferedImage
import me.oblario.dango.gfx.Texture
import me.oblario.dango.gfx.Textures

/** [Textures] over the game's dynamic textures ([McCompat.createTexture]). */
internal object ModernTextures : Textures {
    /** Uploads [img] row-major, row 0 at the top, as a [ModernTexture] registered under [name]. */
    override fun upload(name: String, img: BufferedImage): Texture {
        val w = img.width
        val h = img.height
        val argb = img.getRGB(0, 0, w, h, null, 0, w)
        // ARGB to ABGR swaps red and blue and keeps alpha and green: 0x80FF0000 (half-transparent
        // red) becomes 0x800000FF.
        val abgr = IntArray(argb.size) {
            val c = argb[it]
            (c and 0xFF00FF00.toInt()) or ((c shr 16) and 0xFF) or ((c and 0xFF) shl 16)
        }
        return McCompat.createTexture(name, w, h, abgr)
    }

    /** Releases the texture through whatever made it. */
    override fun delete(texture: Texture) {
        (texture as ModernTexture).release()
    }
}
