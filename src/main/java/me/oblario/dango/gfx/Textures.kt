package me.oblario.dango.gfx

import java.awt.image.BufferedImage

/** Creates and deletes backend textures. */
interface Textures {
    /** Uploads [img] under [name]. */
    fun upload(name: String, img: BufferedImage): Texture
    /**
     * Frees a texture made by upload; draw nothing with it afterwards.
     */
    fun delete(texture: Texture)
}
