/*
 * Sets per-draw uniforms for a shape: the transform, the screen size and the rectangle in bounds.
 * From ShapeStyle it takes the radius, the fill, the border width and color, and a shadow given by
 * color, size and x/y offset, plus a per-call opacity. No texture sampler is set.
 */
package me.oblario.dango.shader.impls.ui

import me.oblario.dango.shader.GlShader
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Size

import org.joml.Matrix4f
import org.lwjgl.BufferUtils

class ShapeShader : GlShader("ui/shape.vert", "ui/shape.frag") {

    private val buffer = BufferUtils.createFloatBuffer(16)

    override fun uniformsFields(): Array<String> {
        return arrayOf(
            "u_Transform", "u_ScreenSize", "u_Bounds", "u_Radius", "u_FillColor",
            "u_BorderWidth", "u_BorderColor", "u_ShadowColor", "u_ShadowSize", "u_ShadowOffset",
            "u_Opacity"
        )
    }

    fun setup(mat4: Matrix4f, screenSize: Size, bounds: LayoutBounds, style: ShapeStyle, opacity: Float) {
        // Clear first so the matrix lands at position 0 of the reused buffer.
        buffer.clear()
        mat4.get(buffer)

        setUniformMat4("u_Transform", buffer)
        setUniform2f("u_ScreenSize", screenSize.width, screenSize.height)
        // Bounds travel as one vec4 in x, y, width, height order.
        setUniform4f("u_Bounds", bounds.x, bounds.y, bounds.width, bounds.height)

        setUniform1f("u_Radius", style.radius)
        setUniformColor("u_FillColor", style.fillColor)

        setUniform1f("u_BorderWidth", style.borderWidth)
        setUniformColor("u_BorderColor", style.borderColor)

        setUniformColor("u_ShadowColor", style.shadow.color)
        setUniform1f("u_ShadowSize", style.shadow.size)
        setUniform2f("u_ShadowOffset", style.shadow.offset.x, style.shadow.offset.y)

        setUniform1f("u_Opacity", opacity)
    }

}
