package me.oblario.dango.modern

import me.oblario.dango.gfx.Texture

/** Modern [Texture] wrapper around a GL texture id; binds through [Gl]. */
class ModernTexture(private val glId: () -> Int, internal val release: () -> Unit) : Texture {
    /**
     * The id is fetched on every bind, so it may change after construction.
     */
    fun bind() = Gl.bindTexture(glId())
}
