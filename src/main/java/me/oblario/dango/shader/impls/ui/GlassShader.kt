/*
 * Sets the uniforms for a glass panel draw. The matrix is copied into a reused 16-float buffer,
 * and the panel rectangle and style radius describe the shape. Two textures are read from units 0
 * and 1, the remaining values come straight from GlassStyle, and opacity is given per call.
 */
package me.oblario.dango.shader.impls.ui

import me.oblario.dango.shader.GlShader
import me.oblario.dango.ui.GlassStyle
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.Size

import org.joml.Matrix4f
import org.lwjgl.BufferUtils

class GlassShader : GlShader("ui/glass.vert", "ui/glass.frag") {

    private val buffer = BufferUtils.createFloatBuffer(16)

    override fun uniformsFields(): Array<String> {
        return arrayOf(
            "u_Transform", "u_ScreenSize", "u_Bounds", "u_Radius",
            "u_Soft", "u_Frost", "u_FrostMix", "u_Tint",
            "u_MaxLuma", "u_Saturation", "u_Refraction", "u_Bevel",
            "u_Dispersion", "u_Highlight", "u_Opacity"
        )
    }

    fun setup(mat4: Matrix4f, screenSize: Size, bounds: LayoutBounds, style: GlassStyle, opacity: Float) {
        buffer.clear()
        mat4.get(buffer)

        setUniformMat4("u_Transform", buffer)
        setUniform2f("u_ScreenSize", screenSize.width, screenSize.height)
        // The rectangle is packed into one vec4 as x, y, width, height.
        setUniform4f("u_Bounds", bounds.x, bounds.y, bounds.width, bounds.height)

        setUniform1f("u_Radius", style.radius)

        // u_Soft reads unit 0 and u_Frost reads unit 1, so the caller binds those textures to
        // matching units; u_FrostMix takes style.frost.
        setUniform1i("u_Soft", 0)
        setUniform1i("u_Frost", 1)
        setUniform1f("u_FrostMix", style.frost)

        setUniformColor("u_Tint", style.tint)
        setUniform1f("u_MaxLuma", style.maxLuma)
        setUniform1f("u_Saturation", style.saturation)
        setUniform1f("u_Refraction", style.refraction)
        setUniform1f("u_Bevel", style.bevel)
        setUniform1f("u_Dispersion", style.dispersion)
        setUniform1f("u_Highlight", style.highlight)

        setUniform1f("u_Opacity", opacity)
    }

}
