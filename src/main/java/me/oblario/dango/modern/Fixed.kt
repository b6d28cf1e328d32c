package me.oblario.dango.modern

import org.joml.Matrix4f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL20

/**
 * CPU-side stand-in for the fixed-function pipeline on a core profile: a model transform ([pose])
 * with a push/pop stack, a current colour, and the two GL programs [Imm] draws with.
 *
 * The full transform is `projection × model-view × pose` ([matrix]): the projection and model-view
 * are the game's (RenderSystem), which [Projection.screen] and [McCompat.pushIdentityModelView]
 * replace for screen passes; [pose] is the mod's own, like the old `GL_MODELVIEW` matrix.
 */
internal object Fixed {
    /** The current model transform; callers mutate it in place. */
    val pose = Matrix4f()

    /** The current colour as r, g, b, a (straight alpha), read by [Imm.endFixed]. */
    val color = floatArrayOf(1f, 1f, 1f, 1f)

    // Saved poses; entries up to depth are in use, the rest are kept for reuse.
    private val stack = ArrayList<Matrix4f>()
    private var depth = 0

    private var batchProgram = 0
    private var batchTextured = -1
    private var fixedProgram = 0
    private var fixedTextured = -1
    private var fixedMatrix = -1
    private var fixedColor = -1
    private val mvp = Matrix4f()
    private val upload = FloatArray(16)

    fun color(r: Float, g: Float, b: Float, a: Float) {
        color[0] = r; color[1] = g; color[2] = b; color[3] = a
    }

    /** Pose back to identity, like `glLoadIdentity`; the stack and colour are left alone. */
    fun reset() {
        pose.identity()
    }

    /** Pose set to [m]. */
    fun reset(m: Matrix4f) {
        pose.set(m)
    }

    /** Saves [pose]; [pop] puts it back. Calls must pair. */
    fun push() {
        if (depth == stack.size) stack.add(Matrix4f())
        stack[depth++].set(pose)
    }

    fun pop() {
        // Throws on a pop without a push rather than silently keeping the pose.
        pose.set(stack[--depth])
    }

    /** Writes `projection × model-view × pose` into [dest]: local (x, y, 0, 1) to clip space. */
    fun matrix(dest: Matrix4f) {
        dest.set(McCompat.projection()).mul(McCompat.modelView()).mul(pose)
    }

    /**
     * Binds the program for [Imm]'s retained batch: attribute 0 is a clip-space `vec4` position,
     * 1 the UV, 2 the straight-alpha colour. [textured] multiplies the colour by the texture on
     * unit 0; otherwise the colour is drawn flat.
     */
    fun useBatch(textured: Boolean) {
        if (batchProgram == 0) {
            batchProgram = program(BATCH_VERT, "a_Pos", "a_UV", "a_Color")
            batchTextured = GL20.glGetUniformLocation(batchProgram, "u_Textured")
        }
        GL20.glUseProgram(batchProgram)
        GL20.glUniform1i(batchTextured, if (textured) 1 else 0)
    }

    /**
     * Binds the program for `Imm.draw(fixed = true)`: attribute 0 is a `vec2` position in pose
     * space, 1 the UV; the current [matrix] and [color] go in as uniforms.
     */
    fun use(textured: Boolean) {
        if (fixedProgram == 0) {
            fixedProgram = program(FIXED_VERT, "a_Pos", "a_UV")
            fixedTextured = GL20.glGetUniformLocation(fixedProgram, "u_Textured")
            fixedMatrix = GL20.glGetUniformLocation(fixedProgram, "u_Matrix")
            fixedColor = GL20.glGetUniformLocation(fixedProgram, "u_Color")
        }
        GL20.glUseProgram(fixedProgram)
        GL20.glUniform1i(fixedTextured, if (textured) 1 else 0)
        matrix(mvp)
        // Column-major, as GL expects with transpose off.
        GL20.glUniformMatrix4fv(fixedMatrix, false, mvp.get(upload))
        GL20.glUniform4f(fixedColor, color[0], color[1], color[2], color[3])
    }

    private fun compile(type: Int, src: String): Int {
        val id = GL20.glCreateShader(type)
        GL20.glShaderSource(id, src)
        GL20.glCompileShader(id)
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            val log = GL20.glGetShaderInfoLog(id, 4096)
            GL20.glDeleteShader(id)
            throw IllegalStateException("Fixed shader compile failed: $log")
        }
        return id
    }

    /** Links [vert] with [FRAG]; [attributes] get locations 0, 1, 2… in order. */
    private fun program(vert: String, vararg attributes: String): Int {
        val vs = compile(GL20.GL_VERTEX_SHADER, vert)
        val fs = compile(GL20.GL_FRAGMENT_SHADER, FRAG)
        val p = GL20.glCreateProgram()
        GL20.glAttachShader(p, vs)
        GL20.glAttachShader(p, fs)
        // GLSL 150 has no layout(location), so the locations Imm uses are bound before linking.
        attributes.forEachIndexed { i, name -> GL20.glBindAttribLocation(p, i, name) }
        GL20.glLinkProgram(p)
        GL20.glDeleteShader(vs)
        GL20.glDeleteShader(fs)
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw IllegalStateException("Fixed shader link failed: ${GL20.glGetProgramInfoLog(p, 4096)}")
        }
        // The sampler reads unit 0; set once, it stays with the program.
        val prev = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        GL20.glUseProgram(p)
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "u_Texture"), 0)
        GL20.glUseProgram(prev)
        return p
    }

    /** Retained batch: the position is already in clip space, so it passes straight through. */
    private const val BATCH_VERT = """
#version 150
in vec4 a_Pos;
in vec2 a_UV;
in vec4 a_Color;
out vec2 v_UV;
out vec4 v_Color;
void main() {
    v_UV = a_UV;
    v_Color = a_Color;
    gl_Position = a_Pos;
}
"""

    private const val FIXED_VERT = """
#version 150
in vec2 a_Pos;
in vec2 a_UV;
uniform mat4 u_Matrix;
uniform vec4 u_Color;
out vec2 v_UV;
out vec4 v_Color;
void main() {
    v_UV = a_UV;
    v_Color = u_Color;
    gl_Position = u_Matrix * vec4(a_Pos, 0.0, 1.0);
}
"""

    /** Texture on unit 0 tinted by the colour, or the colour alone; blending is left to GL state. */
    private const val FRAG = """
#version 150
in vec2 v_UV;
in vec4 v_Color;
out vec4 fragColor;
uniform sampler2D u_Texture;
uniform int u_Textured;
void main() {
    fragColor = u_Textured != 0 ? texture(u_Texture, v_UV) * v_Color : v_Color;
}
"""
}
