/*
 * Sets per-draw uniforms for a textured image: the transform via a reused 16-float buffer, the
 * screen size, the texture on unit 0, and an opacity.
 */
package me.oblario.dango.shader.impls.ui

import me.oblario.dango.shader.GlShader
import me.oblario.dango.ui.Size

import org.joml.Matrix4f
import org.lwjgl.BufferUtils

class ImageShader : GlShader("ui/image.vert", "ui/image.frag") {

    private val buffer = BufferUtils.createFloatBuffer(16)

    override fun uniformsFields(): Array<String> {
        return arrayOf("u_Transform", "u_ScreenSize", "u_Texture", "u_Opacity")
    }

    fun setup(mat4: Matrix4f, screenSize: Size, opacity: Float) {
        // Resetting the buffer before the matrix copy keeps each upload starting at position 0.
        buffer.clear()
        mat4.get(buffer)

        setUniformMat4("u_Transform", buffer)
        setUniform2f("u_ScreenSize", screenSize.width, screenSize.height)
        setUniform1i("u_Texture", 0)
        setUniform1f("u_Opacity", opacity)
    }

}
