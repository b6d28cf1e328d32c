/*
 * Glow upsample pass: u_Low samples unit 0 and u_High samples unit 1, with u_Weight passed
 * through.
 */
package me.oblario.dango.shader.impls.glow

import me.oblario.dango.shader.GlShader

class GlowUpsampleShader : GlShader("outline/base.vert", "glow/upsample.frag") {

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Low", "u_High", "u_TexelSize", "u_Weight")
    }

    fun setup(lowWidth: Int, lowHeight: Int, weight: Float) {
        setUniform1i("u_Low", 0)
        setUniform1i("u_High", 1)

        // One texel of the low input: a 512x256 input gives 0.001953125 by 0.00390625.
        setUniform2f("u_TexelSize", 1f / lowWidth, 1f / lowHeight)
        setUniform1f("u_Weight", weight)
    }

}
