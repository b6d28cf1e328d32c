package me.oblario.dango.music

import java.util.concurrent.CopyOnWriteArrayList
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.mc
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.TestGame.xdo
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.values.BooleanValue
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.client.event.RenderLivingEvent
import net.neoforged.neoforge.common.NeoForge
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.lwjgl.glfw.GLFW

/**
 * Job 21: the stand-in level's pig dances as the game draws it. A listener after the mod's own
 * (both at the lowest priority) reads the pose the pig is drawn with: the vertical scale of its
 * matrix and its body yaw.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DanceTest {
    companion object {
        private val scales = CopyOnWriteArrayList<Float>()
        private val yaws = CopyOnWriteArrayList<Float>()

        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start(
                """{"NeteaseMusic": {"enabled": true},
                "Lyrics": {"enabled": true, "values": {"worldMode": false, "dance": true, "danceTap": true, "danceAuto": false}},
                "DynamicIsland": {"enabled": false}}""",
                level = true)
            frames(3)
            // The stand-in's font rasters each glyph on its first use, stalling that frame: raster
            // the tap prompt's glyphs now, so the taps keep their beat.
            GuiGraphics(mc, mc.renderBuffers().bufferSource()).apply { drawString(mc.font, "0123456789 / BPM", 0, 0, -1); flush() }
            val pig = mc.level!!.entitiesForRendering().filterIsInstance<LivingEntity>().first { it.name.string == "Pig" }
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderLivingEvent.Pre::class.java) { e ->
                if (e.entity === pig) { scales += e.poseStack.last().pose().m11(); yaws += e.entity.yBodyRot }
            }
        }

        fun lyric(name: String) = DangoMusic.instance.moduleManager.get(LyricsModule::class.java).value<BooleanValue>(name)

        fun play(title: String) {
            MusicPlayer.playQueue(MusicSources.api().search(title), 0)
            until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        }

        /** Frames for [ms] of real time, with a fresh record of the pig's pose. */
        fun watch(ms: Long) {
            scales.clear(); yaws.clear()
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) { frames(); Thread.sleep(10) }
        }

        private fun held() = GLFW.glfwGetMouseButton(mc.window.window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS

        /** One left click in the level, seen by a frame while held and one after. */
        fun tap() {
            xdo("mousedown", "1")
            until("the button down", 2) { held() }
            frames()
            xdo("mouseup", "1")
            until("the button up", 2) { !held() }
            frames()
        }
    }

    // job 21: 16 left clicks 600 ms apart set 100 BPM; then the pig squashes and stretches, and spins with Spin on
    @Test
    @Order(1)
    fun `tapped BPM makes the pig bounce and spin`() {
        play("月光下的矿车")
        watch(300)
        assertTrue(scales.isNotEmpty() && scales.all { it == 1f }) // no tempo yet: drawn as it is

        val start = System.currentTimeMillis()
        for (i in 1..16) {
            tap()
            while (System.currentTimeMillis() < start + i * 600) { frames(); Thread.sleep(5) }
        }
        assertTrue(Dance.bpm in 95..105, "bpm ${Dance.bpm}")
        watch(1500)
        assertTrue(scales.min() < 0.85f && scales.max() > 1.1f, "scales ${scales.min()}..${scales.max()}")
        assertTrue(yaws.all { it == 180f })

        lyric("danceSpin").set(true)
        watch(1000)
        assertTrue(yaws.max() - yaws.min() > 45f, "yaws ${yaws.min()}..${yaws.max()}")
        lyric("danceSpin").set(false)
    }

    // job 21: a tap run restarts after a pause over 2 s, and a run faster than 240 BPM is dropped
    @Test
    @Order(2)
    fun `tap runs restart after a pause and too fast a run is dropped`() {
        play("下雪的村庄") // a new song drops the tapped tempo
        repeat(3) { tap() }
        assertEquals("3 / 16", Dance.tapStatus())
        watch(2100)
        tap()
        assertEquals("1 / 16", Dance.tapStatus())
        repeat(15) { tap() }
        assertEquals(0, Dance.bpm)
        assertNull(Dance.tapStatus())
    }

    // job 21: Auto BPM locks onto the playing track's decoded beats once they span 8 s (not the beats the last
    // track left behind while the next one loads); switched off, that tempo is dropped
    @Test
    @Order(3)
    fun `auto BPM locks onto the track's beats and is dropped when switched off`() {
        lyric("danceTap").set(false)
        until("8 s of beats from the last track", 15) { MusicPlayer.positionMs > 8500 }
        lyric("danceAuto").set(true)
        play("Block by Block")
        until("an auto tempo", 15) { Dance.bpm != 0 }
        assertTrue(MusicPlayer.positionMs >= 8000, "locked at ${MusicPlayer.positionMs} ms")
        // The tempo of the decoded beats: their median spacing.
        val beats = MusicPlayer.beatSnapshot().map { it[0] }
        val spacing = beats.zipWithNext { a, b -> b - a }.sorted()[beats.size / 2]
        assertEquals(60000f / spacing, Dance.bpm.toFloat(), 4f)
        lyric("danceAuto").set(false)
        frames(2) // the pose is worked out before the lyrics module passes the setting on
        assertEquals(0, Dance.bpm)
    }
}
