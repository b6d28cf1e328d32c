package me.oblario.dango.modern

import me.oblario.dango.DangoClient
import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import me.oblario.dango.events.HudRenderEvent
import me.oblario.dango.events.TickEvent
import me.oblario.dango.events.WorldRenderEndEvent
import me.oblario.dango.music.MusicPlayer

/**
 * Static entry points that drive the modern rendering backend. Drawing goes
 * through [Imm] and [Gl].
 */
object ModernDango {
    @JvmStatic
    var started = false
        private set

    @JvmStatic
    fun start() {
        // Idempotent: a second call returns here, so JitWorkaround.install and DangoClient.start
        // each run once.
        if (started) return
        started = true
        JitWorkaround.install()
        DangoClient.start(ModernPlatform, ModernGfx)
    }

    @JvmStatic
    fun tick() {
        if (!started) {
            return
        }
        // Without GL, non-render listeners still get TickEvent every tick, and notifyNoGl is
        // called on each of those ticks.
        if (!McCompat.glAvailable) {
            McCompat.notifyNoGl()
            DangoMusic.callEvent(TickEvent)
            return
        }
        try {
            // ModernGl.init sets its ready flag before loading, so a failure is logged once here
            // and not retried; the tick event still fires.
            ModernGl.init()
        } catch (t: Throwable) {
            DangoLogger.error("Dango Music GL init failed: {}", t)
        }
        DangoMusic.callEvent(TickEvent)
    }

    /**
     * Resets the world base pose to the camera's view rotation only (no
     * translation), then fires the world and HUD render events.
     */
    @JvmStatic
    fun worldRenderEnd() {
        if (!started || !McCompat.glAvailable) return
        val xRot = Math.toRadians(McCompat.cameraXRot().toDouble()).toFloat()
        val yRot = Math.toRadians(McCompat.cameraYRot() + 180.0).toFloat()
        // The base pose keeps only the camera rotation, with 180 degrees added to the Y rotation.
        ModernWorld.basePose.identity().rotateX(xRot).rotateY(yRot)
        Perf.begin("world")
        McCompat.beginWorld()
        McCompat.pushIdentityModelView()
        try {
            DangoMusic.callEvent(WorldRenderEndEvent(0f))
            McCompat.renderHudLayer { DangoMusic.callEvent(HudRenderEvent) }
        } finally {
            // Cleanup runs even if a listener throws: batched drawing is flushed first, then the
            // model-view is popped and the world ended, in reverse of setup.
            Imm.flush()
            BorrowedGlyphTextures.endPass()
            Gl.forget()
            McCompat.popModelView()
            McCompat.endWorld()
            Perf.end("world")
        }
    }

    /** Fires the HUD render event inside the given GUI graphics context. */
    @JvmStatic
    fun hudOverlay(graphics: Any) {
        if (!started || !McCompat.glAvailable) return
        Perf.begin("hud")
        try {
            McCompat.hudOverlay(graphics) { DangoMusic.callEvent(HudRenderEvent) }
        } finally {
            Imm.flush()
            BorrowedGlyphTextures.endPass()
            Gl.forget()
            Perf.end("hud")
        }
    }

    /** Starts a new perf frame and flushes pending drawing before the GUI renders. */
    @JvmStatic
    fun beforeGui() {
        if (!started || !McCompat.glAvailable) return
        Perf.frame()
        Perf.begin("screen")
        McCompat.beforeGui()
        Imm.flush()
        BorrowedGlyphTextures.endPass()
        Gl.forget()
        Perf.end("screen")
    }

    /** Draws the now-playing widget on the main menu while music is active. */
    @JvmStatic
    fun mainMenuRender(graphics: Any) {
        if (!started || !McCompat.glAvailable || !ModernPlatform.inMainMenu) return
        if (!MusicPlayer.active) return
        // init returns at once after the first call, so this is cheap and ensures shaders and
        // fonts exist even if no tick has run it.
        ModernGl.init()
        McCompat.mainMenuNowPlaying(graphics)
        Imm.flush()
        BorrowedGlyphTextures.endPass()
        Gl.forget()
    }
}
