/*
 * Wraps one OpenGL program built from a vertex and a fragment shader read from the classpath.
 * linkProgram compiles both stages, binds the position and UV attribute slots, links, and then
 * caches locations for the uniform names a subclass returns from uniformsFields. It must run on a
 * thread with a current GL context and before bind, because programId stays 0 until then. The
 * protected setters write to whichever program is in use, so they belong between bind and unbind.
 */
package me.oblario.dango.shader

import java.nio.FloatBuffer

import me.oblario.dango.modern.Imm
import me.oblario.dango.utils.Color

import org.lwjgl.opengl.GL11.*
import org.lwjgl.opengl.GL20.*

abstract class GlShader(
    val vertPath: String,
    val fragPath: String
) {

    // Zero means not linked: it makes linkProgram return at once after a successful link, and it
    // is set back after a failed link.
    private var programId: Int = 0
    // A name that GL reports as inactive comes back as location -1 and is cached like any other,
    // so each name is queried at most once.
    private var uniforms: MutableMap<String, Int> = mutableMapOf()

    private var previous = 0

    /**
     * Compile and link this shader program
     */
    fun linkProgram() {
        if (programId != 0) return // Already linked
        val vsh = compileShader(vertPath, GL_VERTEX_SHADER)
        // error() in compileShader throws IllegalStateException, which is a RuntimeException, so a
        // missing fragment source also frees the vertex shader here.
        val fsh = try { compileShader(fragPath, GL_FRAGMENT_SHADER) } catch (e: RuntimeException) { glDeleteShader(vsh); throw e }

        programId = glCreateProgram()
        glAttachShader(programId, vsh)
        glAttachShader(programId, fsh)

        // Bind attribute locations explicitly
        glBindAttribLocation(programId, Imm.ATTR_POS, "a_Pos") // position
        glBindAttribLocation(programId, Imm.ATTR_UV, "a_UV")  // texture coord

        // The attribute bindings above only take effect at link time, which is why they come
        // before this call.
        glLinkProgram(programId)

        val linkStatus = glGetProgrami(programId, GL_LINK_STATUS)
        if (linkStatus == 0) {
            // Get the info log
            val log = glGetProgramInfoLog(programId, 1024)
            // Freed and reset, so a later call links again instead of using the failed program.
            glDeleteProgram(programId); glDeleteShader(vsh); glDeleteShader(fsh)
            programId = 0
            throw RuntimeException("Shader program linking failed: $log")
        }

        // Delete shaders after linking
        glDeleteShader(vsh)
        glDeleteShader(fsh)

        // Precompute uniform locations
        uniformsFields().forEach { field -> getUniformId(field) }
    }

    /**
     * Uniform names to pre-cache locations
     */
    open fun uniformsFields(): Array<String> = emptyArray()

    fun getProgramID(): Int {
        return programId
    }

    fun bind() {
        Imm.flush()
        previous = glGetInteger(GL_CURRENT_PROGRAM)

        glUseProgram(programId)
    }

    // Restores the program saved by the last bind.
    fun unbind() {
        Imm.flush()
        glUseProgram(previous)
    }

    private fun getUniformId(field: String): Int {
        if (uniforms.containsKey(field)) return uniforms[field]!!
        val id = glGetUniformLocation(programId, field)
        uniforms[field] = id
        return id
    }

    // Reads /assets/dangomusic/shaders/ plus srcPath as UTF-8. On a failed compile, the shader
    // object is deleted and up to 1024 characters of the log are thrown.
    private fun compileShader(srcPath: String, type: Int): Int {
        val stream = javaClass.getResourceAsStream("/assets/dangomusic/shaders/$srcPath")
            ?: error("Shader not found: $srcPath")
        val src = stream.use { it.readBytes().toString(Charsets.UTF_8) }
        val id = glCreateShader(type)
        glShaderSource(id, src)
        glCompileShader(id)

        val status = glGetShaderi(id, GL_COMPILE_STATUS)
        if (status == 0) {
            val log = glGetShaderInfoLog(id, 1024)
            glDeleteShader(id)
            throw RuntimeException("Shader compilation failed: $log")
        }
        return id
    }

    protected fun setUniform2f(field: String, a: Float, b: Float) {
        glUniform2f(getUniformId(field), a, b)
    }

    protected fun setUniform4f(field: String, a: Float, b: Float, c: Float, d: Float) {
        glUniform4f(getUniformId(field), a, b, c, d)
    }

    protected fun setUniformColor(field: String, color: Color) {
        setUniform4f(field, color.r, color.g, color.b, color.a)
    }

    protected fun setUniform1f(field: String, a: Float) {
        glUniform1f(getUniformId(field), a)
    }

    protected fun setUniform1i(field: String, a: Int) {
        glUniform1i(getUniformId(field), a)
    }

    // LWJGL reads the matrix from the buffer's current position, so the 16 floats must start
    // there.
    protected fun setUniformMat4(field: String, mat4Buffer: FloatBuffer) {
        glUniformMatrix4fv(getUniformId(field), false, mat4Buffer)
    }

}
