/*
 * Sets per-draw font uniforms: the transform goes through a reused 16-float buffer, glyphs are
 * sampled from texture unit 0, and color and opacity are sent separately.
 */
package me.oblario.dango.shader.impls.ui

import me.oblario.dango.shader.GlShader
import me.oblario.dango.ui.Size
import me.oblario.dango.utils.Color

import org.joml.Matrix4f
import org.lwjgl.BufferUtils

class FontShader : GlShader("ui/font.vert", "ui/font.frag") {

    private val buffer = BufferUtils.createFloatBuffer(16)

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Transform", "u_ScreenSize", "u_Font", "u_Color", "u_Opacity")
    }

    fun setup(mat4: Matrix4f, screenSize: Size, color: Color, opacity: Float) {
        // clear puts the position back at 0, so the matrix is written from the start and all 16
        // floats are uploaded.
        buffer.clear()
        mat4.get(buffer)

        setUniformMat4("u_Transform", buffer)
        setUniform2f("u_ScreenSize", screenSize.width, screenSize.height)
        setUniform1i("u_Font", 0)
        setUniformColor("u_Color", color)
        setUniform1f("u_Opacity", opacity)
    }

}
