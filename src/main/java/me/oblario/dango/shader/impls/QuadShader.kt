/*
 * Textured-quad shader whose one sampler, u_Texture, reads texture unit 0.
 */
package me.oblario.dango.shader.impls

import me.oblario.dango.shader.GlShader

class QuadShader: GlShader("quad.vert", "quad.frag") {

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Texture")
    }

    fun setup() {
        setUniform1i("u_Texture", 0)
    }

}
