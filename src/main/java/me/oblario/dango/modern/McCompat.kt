package me.oblario.dango.modern

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.VertexSorting

import java.lang.reflect.Field
import java.lang.reflect.Modifier

import me.oblario.dango.DangoClient
import me.oblario.dango.platform.Keys
import me.oblario.dango.platform.PlayerAction

import net.minecraft.client.KeyMapping
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.PanoramaRenderer
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Matrix4fc
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL30

/**
 * Minecraft-version compatibility shims for the modern client. Several render hooks are no-ops on
 * this version.
 */
object McCompat {

    /** True once no loading overlay is showing. */
    fun gameLoaded(mc: Minecraft): Boolean = mc.overlay === null

    // ── GL context / render hooks ─────────────────────────────────────────────

    val offscreenGl: Boolean get() = false
    fun beginWorld() {}
    fun endWorld() {}
    fun hudOverlay(graphics: Any, block: () -> Unit) {
        // flush pending GUI draws first, then drop the cached buffer binding after the block
        (graphics as GuiGraphics).flush()
        try { block() } finally { BufferUploader.invalidate() }
    }

    /* ─────────────────────────────────── state ─────────────────────────────────── */

    private val panoramaField: Field by lazy {
        // single() throws unless exactly one static PanoramaRenderer field exists on Screen.
        Screen::class.java.declaredFields
            .single { it.type == PanoramaRenderer::class.java && Modifier.isStatic(it.modifiers) }
            .apply { isAccessible = true }
    }

    /**
     * Draws the vanilla menu panorama into the main render target. Returns false without drawing
     * while a world is loaded.
     */
    fun renderMenuBackdrop(parent: Screen?): Boolean {
        val mc = Minecraft.getInstance()
        // Returns before any GL state is touched, so nothing needs restoring.
        if (mc.level != null) return false

        // Snapshot is taken before the state changes below, so the finally block can put it back
        // even if rendering throws.
        val gl = GlState()
        try {
            // Full-window viewport, no scissor, all colour channels and no depth test let the
            // panorama cover the whole target.
            mc.mainRenderTarget.bindWrite(true)
            Gl.viewport(0, 0, mc.window.width, mc.window.height)
            Gl.scissor(false)
            Gl.colorMask(true, true, true, true)
            Gl.depthTest(false)
            BufferUploader.invalidate()

            // The static panorama renderer shared by Screen.
            val panorama = panoramaField.get(null) as PanoramaRenderer
            val graphics = GuiGraphics(mc, mc.renderBuffers().bufferSource())
            panorama.render(
                graphics, mc.window.guiScaledWidth, mc.window.guiScaledHeight, 1f, mc.timer.realtimeDeltaTicks
            )
            // Flushes while the state set above is still active, before restore() runs.
            graphics.flush()
            return true
        } finally {
            gl.restore()
            // Drops any buffer binding left by the panorama draw, so the next upload rebinds.
            BufferUploader.invalidate()
        }
    }

    // ── glue no-ops ─────────────────────────────────────────────────

    /** No-op on this version. */
    fun renderHudLayer(block: () -> Unit) {}
    /**
     * Pending GUI draws are flushed first so they land beneath the now-playing overlay.
     */
    fun mainMenuNowPlaying(graphics: Any) { (graphics as GuiGraphics).flush(); DangoClient.renderMainMenuNowPlaying() }

    /* ── key bindings ── */

    fun createPlayerKey(action: PlayerAction): KeyMapping =
        KeyMapping(action.translationKey, gameBindingKey(action.defaultKey).value, "key.categories.dangomusic")

    /** Mod key code → vanilla key: 0 is unbound, negative codes are mouse buttons offset by -100, the rest LWJGL2 keycodes. */
    fun gameBindingKey(code: Int): InputConstants.Key = when {
        code == 0 -> InputConstants.UNKNOWN
        // Mouse buttons are stored as negative codes, e.g. -100 → button 0 and -99 → button 1.
        code < 0 -> InputConstants.Type.MOUSE.getOrCreate(code + 100)
        else -> InputConstants.Type.KEYSYM.getOrCreate(KeyMap.toGlfw(code))
    }

    /** Vanilla key → mod key code. */
    fun commonBindingKey(key: InputConstants.Key): Int =
        if (key.type == InputConstants.Type.MOUSE) Keys.mouse(key.value) else KeyMap.fromGlfw(key.value)

    /* ─────────────────────────────── world / frame ──────────────────────────── */

    fun beforeDraw() {}

    /* ───────────────────────── camera / mouse (world ⇄ screen) ───────────────────────── */

    fun cameraXRot(): Float = camera().xRot
    fun cameraYRot(): Float = camera().yRot
    fun cameraPosition(): Vec3 = camera().position
    private fun camera() = Minecraft.getInstance().gameRenderer.mainCamera

    /** The raw GLFW window handle. */
    fun windowHandle(): Long = Minecraft.getInstance().window.window


    /**
     * glfwGetMouseButton and glfwGetKey report only PRESS or RELEASE, so a held key counts as
     * down. Both take GLFW codes, not mod key codes.
     */
    fun isMouseDown(button: Int): Boolean = GLFW.glfwGetMouseButton(windowHandle(), button) == GLFW.GLFW_PRESS
    fun isGlfwKeyDown(key: Int): Boolean = GLFW.glfwGetKey(windowHandle(), key) == GLFW.GLFW_PRESS

    /* ──────────────────────── matrices / text ───────────────────────────────────── */

    /** Pushes the model-view stack, resets it to identity and uploads it. */
    fun pushIdentityModelView() {
        // Push comes before identity so that popModelView restores the previous matrix. Every call
        // must pair with one pop.
        val mv = RenderSystem.getModelViewStack()
        mv.pushMatrix()
        mv.identity()
        RenderSystem.applyModelViewMatrix()
    }

    fun popModelView() {
        RenderSystem.getModelViewStack().popMatrix()
        // Re-uploads so later draws use the restored matrix, not the identity.
        RenderSystem.applyModelViewMatrix()
    }

    fun projection(): Matrix4f = RenderSystem.getProjectionMatrix()

    fun modelView(): Matrix4fc = RenderSystem.getModelViewMatrix()

    /** Backs up the current projection and installs [m] with orthographic vertex sorting. */
        fun pushScreenProjection(m: Matrix4f) { RenderSystem.backupProjectionMatrix(); RenderSystem.setProjectionMatrix(m, VertexSorting.ORTHOGRAPHIC_Z) }
    /**
     * Must pair with pushScreenProjection.
     */
    fun popScreenProjection() = RenderSystem.restoreProjectionMatrix()

    fun bindFramebuffer(target: Int, id: Int) {
        // Flushes first so whatever Imm still holds is drawn into the framebuffer bound before the
        // switch.
        Imm.flush()
        GL30.glBindFramebuffer(target, id)
    }

    /** Runs a vanilla draw; nothing needs wrapping on this version. */
    inline fun vanillaDraw(block: () -> Unit) { block() }

    /** Draws text with the vanilla font and flushes the batch right away. */
    fun drawText(text: String, x: Float, y: Float, argb: Int, pose: Matrix4f) {
        val mc = Minecraft.getInstance()
        val buffers = mc.renderBuffers().bufferSource()
        // 0xF000F0 is full-bright packed light, and a background colour of 0 draws no backdrop.
        // SEE_THROUGH text is drawn without depth testing.
        mc.font.drawInBatch(text, x, y, argb, false, pose, buffers, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0)
        BufferUploader.invalidate()
        // Ends the batch right away, so the text is drawn before this method returns.
        vanillaDraw { buffers.endBatch() }
    }

    // ───────────────── screen stack ──────────────────────────

    fun currentScreen(): Screen? = Minecraft.getInstance().screen
    fun setScreen(screen: Screen?) = Minecraft.getInstance().setScreen(screen)

    /* ─────────────────────────────── GL availability ──────────────────────────────── */

    /** GL is always available here. */
    val glAvailable: Boolean get() = true
    fun beforeGui() {}
    fun notifyNoGl(again: Boolean = false) {}

    /* ─────────────────────────────── textures ──────────────────────────────── */

    /** Uploads [abgr] (row-major, [w]×[h]) as a dynamic texture registered under [name]. */
    fun createTexture(name: String, w: Int, h: Int, abgr: IntArray): ModernTexture {
        val image = NativeImage(w, h, false)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Index is row-major, e.g. w = 4 puts (1, 2) at 2 * 4 + 1 = 9. abgr needs at least
                // w × h entries or this throws.
                image.setPixelRGBA(x, y, abgr[y * w + x])
            }
        }
        val texture = DynamicTexture(image)
        val manager = Minecraft.getInstance().textureManager
        val location = manager.register(name, texture)
        // The id is read on each call, not captured once. Release frees the texture through the
        // texture manager.
        return ModernTexture({ texture.id }, { manager.release(location) })
    }
}
