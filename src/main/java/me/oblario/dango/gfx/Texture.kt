package me.oblario.dango.gfx

/** A GPU image; release via [Textures.delete]. */
interface Texture
