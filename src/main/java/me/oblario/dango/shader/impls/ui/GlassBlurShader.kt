package me.oblario.dango.shader.impls.ui

import me.oblario.dango.shader.GlShader

/**
 * One direction of the separable Gaussian blur that softens the glass backdrop, drawn as a
 * full-screen quad in clip space.
 */
class GlassBlurShader : GlShader("quad.vert", "ui/blur.frag") {

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Texture", "u_Direction")
    }

    /**
     * Sets the step between taps in UV units: (spread / width, 0) blurs horizontally and
     * (0, spread / height) vertically. The source texture must be bound to unit 0.
     */
    fun setup(stepU: Float, stepV: Float) {
        setUniform1i("u_Texture", 0)
        setUniform2f("u_Direction", stepU, stepV)
    }

}
