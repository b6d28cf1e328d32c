package me.oblario.dango.shader.impls.glow

import me.oblario.dango.shader.GlShader

/**
 * Halves a glow buffer (source on unit 0, `u_TexelSize` one source texel). Only registered and
 * linked: DeepGlow draws with its own embedded programs.
 */
class GlowDownsampleShader : GlShader("outline/base.vert", "glow/downsample.frag") {

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Texture", "u_TexelSize")
    }

}
