package me.oblario.dango.shader.impls.glow

import me.oblario.dango.shader.GlShader

/**
 * Tone-maps a glow buffer (unit 0) by `u_Tint` and `u_Exposure` for additive blending. Only
 * registered and linked: DeepGlow draws with its own embedded programs.
 */
class GlowCompositeShader : GlShader("outline/base.vert", "glow/composite.frag") {

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Texture", "u_Tint", "u_Exposure")
    }

}
