/*
 * Renders a bloom for whatever is drawn between begin and end. begin redirects drawing into a
 * cleared full-size mask framebuffer, and end walks the mask through seven half-size blur levels,
 * then adds the result back onto the framebuffer that was bound at begin. begin and end share the
 * saved framebuffer, the saved viewport and the active flag, so end (or abort) must follow a
 * successful begin, and end does nothing if begin returned false. Shader programs are built once
 * on first use, and targets are rebuilt only when the window size changes.
 */
package me.oblario.dango.lyrics

import java.nio.ByteBuffer
import kotlin.math.max
import me.oblario.dango.DangoLogger
import me.oblario.dango.gfx.GlowPass
import me.oblario.dango.modern.Gl
import me.oblario.dango.modern.GlState
import me.oblario.dango.modern.Imm
import me.oblario.dango.modern.Perf
import net.minecraft.client.Minecraft
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30

/**
 * 渐进式泛光：begin 与 end 之间的内容画进离屏遮罩，
 * 经多级下采样、上采样模糊后，用指数曲线 `1.0 - exp(-x)` 加法合成回原帧缓冲。
 */
class DeepGlow : GlowPass {

    private var progDown = 0
    private var progUp = 0
    private var progComp = 0
    /**
     * Once set, by a build error or by disable, nothing clears it: available stays false and
     * ensurePrograms refuses for the rest of the object's life.
     */
    private var failed = false

    private var width = 0
    private var height = 0
    private var maskTex = 0
    private var maskFbo = 0
    /**
     * Index 0 is the largest level (half the window) and LEVELS - 1 the smallest; each entry pairs
     * a texture with the framebuffer that renders into it.
     */
    private val levelTex = IntArray(LEVELS)
    private val levelFbo = IntArray(LEVELS)
    private val levelW = IntArray(LEVELS)
    private val levelH = IntArray(LEVELS)

    private var savedFbo = 0
    private val savedViewport = BufferUtils.createIntBuffer(16)
    private val savedClear = BufferUtils.createFloatBuffer(16)
    /**
     * True only between a successful begin and the matching end or abort; it guards against
     * restoring the saved framebuffer twice.
     */
    private var active = false

    /**
     * Always true here, so newTexture gives the blur levels RGBA16F while the mask, requested
     * without hdr, stays RGBA8.
     */
    private val floatFormat: Boolean = true

    override val available: Boolean
        get() = !failed

    override fun disable(reason: Throwable) {
        // The warning is logged only on the first failure; abort then returns drawing to the saved
        // framebuffer if a pass was open.
        if (!failed) DangoLogger.warn("DeepGlow disabled after error: {}", reason.toString())
        failed = true
        abort()
    }

    private fun compile(type: Int, src: String): Int {
        val id = GL20.glCreateShader(type)
        GL20.glShaderSource(id, src)
        GL20.glCompileShader(id)
        // On failure the info log (read up to 4096 chars) goes into the exception and the shader
        // is deleted first, so nothing is left behind.
        return if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            val log = GL20.glGetShaderInfoLog(id, 4096)
            GL20.glDeleteShader(id)
            throw IllegalStateException("DeepGlow shader compile failed: $log")
        } else id
    }

    private fun program(frag: String): Int {
        val vs = compile(GL20.GL_VERTEX_SHADER, VERT)
        val fs = compile(GL20.GL_FRAGMENT_SHADER, frag)
        val p = GL20.glCreateProgram()
        GL20.glAttachShader(p, vs)
        GL20.glAttachShader(p, fs)
        // Attribute slots must be bound before linking to take effect; position is pinned to slot
        // 0 and UV to slot 1.
        GL20.glBindAttribLocation(p, 0, "a_Pos")
        GL20.glBindAttribLocation(p, 1, "a_UV")
        GL20.glLinkProgram(p)
        // The shaders can be deleted once linked; the linked program keeps working without them.
        GL20.glDeleteShader(vs)
        GL20.glDeleteShader(fs)
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw IllegalStateException("DeepGlow shader link failed: ${GL20.glGetProgramInfoLog(p, 4096)}")
        }
        return p
    }

    private fun ensurePrograms(): Boolean {
        if (failed) return false
        // progComp is assigned last, so a non-zero value means all three programs were built.
        if (progComp != 0) return true
        return try {
            progDown = program(DOWN)
            progUp = program(UP)
            progComp = program(COMPOSITE)
            true
        } catch (e: Throwable) {
            DangoLogger.warn("DeepGlow disabled: {}", e.toString())
            failed = true
            false
        }
    }

    private fun newTexture(w: Int, h: Int, hdr: Boolean): Int {
        val id = Gl.genTexture()
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        // The data pointer is null, so storage is only allocated; format and type describe no
        // upload.
        val internal = if (hdr && floatFormat) GL30.GL_RGBA16F else GL11.GL_RGBA8
        Gl.withDefaultUnpack {
            GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D, 0, internal, w, h, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?
            )
        }
        return id
    }

    private fun newFbo(tex: Int): Int {
        val prev = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)
        val fbo = GL30.glGenFramebuffers()
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo)
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, tex, 0)
        // Restores whatever framebuffer was bound before, so creating targets mid-frame does not
        // redirect drawing.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prev)
        return fbo
    }

    private fun release() {
        if (maskTex != 0) Gl.deleteTexture(maskTex)
        if (maskFbo != 0) GL30.glDeleteFramebuffers(maskFbo)
        for (i in 0 until LEVELS) {
            if (levelTex[i] != 0) Gl.deleteTexture(levelTex[i])
            if (levelFbo[i] != 0) GL30.glDeleteFramebuffers(levelFbo[i])
            // Handles are zeroed so ensureTargets sees maskFbo == 0 and rebuilds, even at an
            // unchanged size.
            levelTex[i] = 0
            levelFbo[i] = 0
        }
        maskTex = 0
        maskFbo = 0
    }

    private fun ensureTargets(w: Int, h: Int) {
        // Rebuilds only on a size change or after release. For example, 1920x1080 gives levels
        // 960x540, 480x270, 240x135, 120x67, 60x33, 30x16, 15x8; max(1, ...) keeps tiny windows
        // from reaching zero.
        if (w == width && h == height && maskFbo != 0) return
        release()
        width = w
        height = h
        maskTex = newTexture(w, h, hdr = false)
        maskFbo = newFbo(maskTex)
        var lw = w
        var lh = h
        for (i in 0 until LEVELS) {
            lw = max(1, lw / 2)
            lh = max(1, lh / 2)
            levelW[i] = lw
            levelH[i] = lh
            levelTex[i] = newTexture(lw, lh, hdr = true)
            levelFbo[i] = newFbo(levelTex[i])
        }
    }

    override fun begin(): Boolean {
        Imm.flush()
        Gl.forget()
        if (!ensurePrograms()) return false
        val window = Minecraft.getInstance().window
        val w = window.width
        val h = window.height
        // A minimized or zero-size window skips the glow; begin returns false and leaves active
        // unset, so end does nothing.
        if (w <= 0 || h <= 0) return false

        savedFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)
        savedViewport.clear()
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, savedViewport)
        // 创建贴图会改动当前绑定，之后恢复
        val prevTex = Gl.currentTexture()

        ensureTargets(w, h)

        Gl.bindTexture(prevTex)

        // From here on, drawing goes into the mask until end or abort rebinds savedFbo.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, maskFbo)
        GL11.glViewport(0, 0, w, h)

        Gl.scissor(false)
        Gl.colorMask(true, true, true, true)
        savedClear.clear()
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, savedClear)
        GL11.glClearColor(0f, 0f, 0f, 0f)
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT)
        // Only the mask is cleared to transparent black; the caller's clear color is put back so
        // later clears are unaffected.
        GL11.glClearColor(savedClear.get(0), savedClear.get(1), savedClear.get(2), savedClear.get(3))
        active = true
        return true
    }

    override fun end(r: Float, g: Float, b: Float, exposure: Float, spread: Float) {
        // Skips the whole pass, timing included, when begin failed or abort already ran.
        if (!active) return
        Perf.begin("glow")
        try {
            endNow(r, g, b, exposure, spread)
        } finally {
            Perf.end("glow")
        }
    }

    private fun endNow(r: Float, g: Float, b: Float, exposure: Float, spread: Float) {
        Imm.flush()
        Gl.forget()
        // Cleared before any GL work, so a later abort will not rebind again.
        active = false
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo)
        GL11.glViewport(savedViewport.get(0), savedViewport.get(1), savedViewport.get(2), savedViewport.get(3))

        // Created before the state toggles below and restored after the composite.
        val state = GlState()

        Gl.depthTest(false)
        Gl.cull(false)
        Gl.scissor(false)
        Gl.activeTexture(GL13.GL_TEXTURE0)
        Gl.blend(false)

        GL20.glUseProgram(progDown)
        GL20.glUniform1i(GL20.glGetUniformLocation(progDown, "tex"), 0)
        val texelDown = GL20.glGetUniformLocation(progDown, "texel")
        var srcTex = maskTex
        var srcW = width
        var srcH = height
        // Each level halves the previous one. texel is the source's texel size, so DOWN weights
        // the centre by 4 and the four diagonal neighbours one source texel away by 1, dividing by
        // 8 so a flat area keeps its value.
        for (i in 0 until LEVELS) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, levelFbo[i])
            GL11.glViewport(0, 0, levelW[i], levelH[i])
            Gl.bindTexture(srcTex)
            GL20.glUniform2f(texelDown, 1.0f / srcW, 1.0f / srcH)
            quad()
            srcTex = levelTex[i]
            srcW = levelW[i]
            srcH = levelH[i]
        }

        Gl.blend(true)
        Gl.blendFunc(GL11.GL_ONE, GL11.GL_ONE)
        GL20.glUseProgram(progUp)
        GL20.glUniform1i(GL20.glGetUniformLocation(progUp, "tex"), 0)
        val texelUp = GL20.glGetUniformLocation(progUp, "texel")
        val intensityUp = GL20.glGetUniformLocation(progUp, "intensity")
        // spread is clamped to 0..1, giving intensity 0.55 to 1.15; for example, spread 0.5 gives
        // 0.55 + 0.3 = 0.85.
        GL20.glUniform1f(intensityUp, 0.55f + spread.coerceIn(0f, 1f) * 0.6f)
        // Runs from the second-smallest level up to level 0 with additive blending, so each level
        // keeps its own downsample and adds the blurred next-smaller level, which already holds
        // everything below it. Reversing the order would drop the deeper levels.
        for (i in LEVELS - 2 downTo 0) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, levelFbo[i])
            GL11.glViewport(0, 0, levelW[i], levelH[i])
            Gl.bindTexture(levelTex[i + 1])
            GL20.glUniform2f(texelUp, 1.0f / levelW[i + 1], 1.0f / levelH[i + 1])
            quad()
        }

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo)
        GL11.glViewport(savedViewport.get(0), savedViewport.get(1), savedViewport.get(2), savedViewport.get(3))
        GL20.glUseProgram(progComp)
        GL20.glUniform1i(GL20.glGetUniformLocation(progComp, "tex"), 0)
        GL20.glUniform3f(GL20.glGetUniformLocation(progComp, "tint"), r, g, b)
        GL20.glUniform1f(GL20.glGetUniformLocation(progComp, "exposure"), exposure)
        Gl.blendFunc(GL11.GL_ONE, GL11.GL_ONE)
        // Level 0 is half the window size; the full-screen quad stretches it over the saved
        // viewport through linear filtering and adds it with ONE, ONE blending.
        Gl.bindTexture(levelTex[0])
        quad()

        state.restore()
    }

    fun abort() {
        Imm.flush()
        Gl.forget()
        // Flush and forget always run, but the framebuffer and viewport are restored only if begin
        // left a pass open.
        if (!active) return
        active = false
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, savedFbo)
        GL11.glViewport(savedViewport.get(0), savedViewport.get(1), savedViewport.get(2), savedViewport.get(3))
    }

    /**
     * Covers clip space from -1 to 1 with UV 0 to 1, where (0,0) is the bottom-left corner,
     * matching GL texture orientation.
     */
    private fun quad() {
        Imm.begin()
        Imm.tex(0f, 0f)
        Imm.vertex(-1f, -1f)
        Imm.tex(1f, 0f)
        Imm.vertex(1f, -1f)
        Imm.tex(1f, 1f)
        Imm.vertex(1f, 1f)
        Imm.tex(0f, 1f)
        Imm.vertex(-1f, 1f)
        Imm.end()
    }

    private companion object {
        /**
         * Seven halvings: with a 1920x1080 window the smallest level is 15x8.
         */
        private const val LEVELS = 7

        private const val VERT = """
#version 150
in vec2 a_Pos;
in vec2 a_UV;
out vec2 v_UV;
void main() {
    v_UV = a_UV;
    gl_Position = vec4(a_Pos, 0.0, 1.0);
}
"""

        private const val DOWN = """
#version 150
in vec2 v_UV;
out vec4 fragColor;
uniform sampler2D tex;
uniform vec2 texel;
void main() {
    vec2 uv = v_UV;
    vec4 c = texture(tex, uv) * 4.0;
    c += texture(tex, uv - texel);
    c += texture(tex, uv + texel);
    c += texture(tex, uv + vec2(texel.x, -texel.y));
    c += texture(tex, uv + vec2(-texel.x, texel.y));
    fragColor = c / 8.0;
}
"""

        /**
         * Samples the four axis neighbours two texels out with weight 1 and the four diagonals
         * with weight 2 (12 in total), then scales the average by intensity.
         */
        private const val UP = """
#version 150
in vec2 v_UV;
out vec4 fragColor;
uniform sampler2D tex;
uniform vec2 texel;
uniform float intensity;
void main() {
    vec2 uv = v_UV;
    vec4 s = texture(tex, uv + vec2(-2.0 * texel.x, 0.0));
    s += texture(tex, uv + vec2(2.0 * texel.x, 0.0));
    s += texture(tex, uv + vec2(0.0, -2.0 * texel.y));
    s += texture(tex, uv + vec2(0.0, 2.0 * texel.y));
    s += texture(tex, uv + vec2(-texel.x, texel.y)) * 2.0;
    s += texture(tex, uv + vec2(texel.x, texel.y)) * 2.0;
    s += texture(tex, uv + vec2(texel.x, -texel.y)) * 2.0;
    s += texture(tex, uv + vec2(-texel.x, -texel.y)) * 2.0;
    fragColor = s / 12.0 * intensity;
}
"""

        /**
         * 1 - exp(-energy) maps any energy to below 1; for example, energy 1 gives about 0.632.
         * Per-pixel noise is added before rounding to 255 levels to dither banding, and alpha
         * follows the brightest channel so unlit pixels stay transparent.
         */
        private const val COMPOSITE = """
#version 150
in vec2 v_UV;
out vec4 fragColor;
uniform sampler2D tex;
uniform vec3 tint;
uniform float exposure;
float rand(vec2 co) { return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453); }
void main() {
    vec4 g = texture(tex, v_UV);
    vec3 energy = g.rgb * tint * exposure;
    vec3 c = vec3(1.0) - exp(-energy);
    c = floor(c * 255.0 + rand(gl_FragCoord.xy)) / 255.0;
    // 透明度跟着亮度走：叠在实心画面上时（加法混合）没区别，叠在透明的离屏贴图上时（26.x 选 Vulkan）没光的地方保持透明
    fragColor = vec4(c, max(c.r, max(c.g, c.b)));
}
"""
    }
}
