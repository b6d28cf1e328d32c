/*
 * Copies the currently bound read framebuffer into a full-resolution texture, then downsamples it
 * and blurs it into a soft quarter-size backdrop and a frosted eighth-size backdrop. capture() is
 * the entry point: it flushes pending immediate drawing and times the work as "glass". captureNow
 * then rebuilds the targets when the window size changes and runs the blit and ping-pong blur
 * passes, with GL state saved before and restored after. softTexture and frostTexture hold results
 * once ready is true. delete() frees everything and resets the size, so the next capture rebuilds
 * it all.
 */
package me.oblario.dango.ui.glass

import me.oblario.dango.modern.Gl
import me.oblario.dango.modern.GlState
import me.oblario.dango.modern.Imm
import me.oblario.dango.modern.ModernGl
import me.oblario.dango.modern.OffscreenHints
import me.oblario.dango.modern.Perf
import me.oblario.dango.shader.impls.QuadShader
import me.oblario.dango.shader.impls.ui.GlassBlurShader
import net.minecraft.client.Minecraft
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL30

/**
 * 把已渲染的画面捕获成纹理，再降采样并模糊出“软”和“毛玻璃”两档背景，供玻璃面板折射使用。
 */
class GlassBackdrop {
    /**
     * Both shaders are fetched once, when the object is built. The quad shader makes plain copies
     * and the blur shader runs directional passes.
     */
    private val quadShader = ModernGl.shaderManager.get<QuadShader>()
    private val blurShader = ModernGl.shaderManager.get<GlassBlurShader>()

    /** 原始画面拷贝（全分辨率，只作中间源）。-1 = 未建立。 */
    private var captureTex = -1
    /**
     * The window size the targets were last allocated for. captureNow compares it on every capture
     * to decide whether to call resize.
     */
    private var width = 0
    private var height = 0

    // 两套画布（软 / 毛玻璃），各用 A/B 乒乓模糊，结果落在 A。
    private val half = GlassTarget()                    // 共享 1/2 源
    private val softA = GlassTarget(); private val softB = GlassTarget()      // 软款 1/4
    private val frostA = GlassTarget(); private val frostB = GlassTarget()    // 毛玻璃 1/8
    /**
     * Set only after every pass of a capture has run. A capture that throws leaves it unchanged,
     * and delete() clears it.
     */
    var ready = false                                   // true = 画布已有一次拷贝
        private set

    /** 软模糊结果纹理。 */
    val softTexture get() = softA.texture
    /** 毛玻璃结果纹理。 */
    val frostTexture get() = frostA.texture

    /** 捕获当前已渲染帧到画布。 */
    fun capture() {
        val mc = Minecraft.getInstance()
        val window = mc.window
        val w = window.width
        val h = window.height
        // A zero-sized window would give empty targets, so the capture is skipped and earlier
        // results stay as they were.
        if (w <= 0 || h <= 0) return

        OffscreenHints.glassUsed = true
        Imm.flush()   // 先提交未绘制的即时缓冲，避免玻璃 pass 改动的状态影响它们
        Perf.begin("glass")
        try {
            captureNow(w, h)
        } finally {
            Perf.end("glass")
        }
    }

    private fun captureNow(w: Int, h: Int) {
        // 无论成功或抛错，都用 GlState 还原进入前的 GL 状态。
        val st = GlState()
        // Read before anything is rebound, so the copy comes from whichever framebuffer was bound
        // for reading when capture was called.
        val mainFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
        try {
            if (w != width || h != height || captureTex == -1) {
                resize(w, h)
            }

            // 以当前帧缓冲为读源，把画面拷进全分辨率纹理。
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainFbo)
            Gl.activeTexture(GL13.GL_TEXTURE0)
            Gl.bindTexture(captureTex)
            // Copies a w×h region from the origin of the read framebuffer into level 0 of
            // captureTex. resize sized that texture to exactly w×h.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, w, h)

            // 后续 pass 使用干净的基线状态。
            Gl.blend(false); Gl.depthTest(false); Gl.scissor(false); Gl.cull(false)
            Gl.colorMask(true, true, true, true)

            // 源 → 1/2（共享）
            blit(captureTex, half)

            // —— 软：1/2 → 1/4，扩散 1.0，2 轮 ——
            blit(half.texture, softA); blur(softA, softB, 1.0f, 2)
            // —— 毛玻璃：softA(1/4) → 1/8，扩散 1.6，3 轮 ——
            blit(softA.texture, frostA); blur(frostA, frostB, 1.6f, 3)

            ready = true
        } finally {
            st.restore()
        }
    }

    /** 窗口尺寸变化时（重）建画布。 */
    private fun resize(w: Int, h: Int) {
        width = w; height = h
        if (captureTex != -1) Gl.deleteTexture(captureTex)
        captureTex = GlassTarget.createTexture(w, h)
        // Integer division sets the sizes. For example, 1920×1080 gives 960×540, 480×270 and
        // 240×135.
        half.ensure(w / 2, h / 2)
        softA.ensure(w / 4, h / 4); softB.ensure(w / 4, h / 4)
        frostA.ensure(w / 8, h / 8); frostB.ensure(w / 8, h / 8)
    }

    /** 把纹理 srcTex 以满屏四边形画进 dst。 */
    private fun blit(srcTex: Int, dst: GlassTarget) {
        // The source texture goes to whichever texture unit is active, which captureNow set to
        // unit 0.
        dst.bind()
        quadShader.bind()
        quadShader.setup()
        Gl.bindTexture(srcTex)
        fullscreenQuad()
    }

    /** A ↔ B 乒乓模糊：A 经水平 pass 写入 B，B 经垂直 pass 写回 A，共 iterations 轮。 */
    private fun blur(a: GlassTarget, b: GlassTarget, spread: Float, iterations: Int) {
        // 模糊 shader 只绑定一次，各 pass 只更新 uniform。
        blurShader.bind()
        // a and b were sized identically in resize, so one texel is 1/width in UV. For example,
        // softA at 480 wide with spread 1.0 gives a stepU of about 0.00208.
        val stepU = spread / a.width
        val stepV = spread / b.height
        repeat(iterations) {
            // Each round runs a horizontal pass into b and then a vertical pass back into a. This
            // is why the finished blur always ends in a, the texture that softTexture and
            // frostTexture expose.
            b.bind(); blurShader.setup(stepU = stepU, stepV = 0f)
            Gl.bindTexture(a.texture); fullscreenQuad()
            a.bind(); blurShader.setup(stepU = 0f, stepV = stepV)
            Gl.bindTexture(b.texture); fullscreenQuad()
        }
    }

    /** 满屏四边形（位置 + UV）；程序、目标和源纹理由调用方设置。 */
    private fun fullscreenQuad() {
        Imm.begin()
        // UV (0,0) maps to NDC (−1,−1), which matches OpenGL's bottom-left texture origin, so the
        // copy is not flipped.
        Imm.tex(0f, 0f); Imm.vertex(-1f, -1f)
        Imm.tex(1f, 0f); Imm.vertex(1f, -1f)
        Imm.tex(1f, 1f); Imm.vertex(1f, 1f)
        Imm.tex(0f, 1f); Imm.vertex(-1f, 1f)
        Imm.end()
    }

    fun delete() {
        if (captureTex != -1) Gl.deleteTexture(captureTex)
        captureTex = -1
        listOf(half, softA, softB, frostA, frostB).forEach { it.delete() }
        width = 0; height = 0; ready = false
    }
}
