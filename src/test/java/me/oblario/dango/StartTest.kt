/*
 * Boots one test game per class with a config that enables NeteaseMusic and SongCard (scale 1.5)
 * and disables DynamicIsland. The ordered tests then check config loading and autosave, two-way
 * key-binding sync with options.txt, the open key toggling the music screen, and hotkeys inside a
 * level. The tests share that game and depend on their order. Test 2 binds pause to P and next to
 * N, and test 4 relies on both bindings. Test 3 leaves the title screen without the music screen,
 * and test 4 then enters a level.
 */
package me.oblario.dango

import com.mojang.blaze3d.platform.InputConstants
import java.nio.file.Files
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.mc
import me.oblario.dango.TestGame.press
import me.oblario.dango.TestGame.value
import me.oblario.dango.module.impls.music.DynamicIslandModule
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.impls.music.SongCardModule
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSources
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import net.minecraft.client.KeyMapping
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Jobs 1-4: the mod loads with its config, its key bindings, the open key and the hotkeys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StartTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start(
            """{"NeteaseMusic": {"enabled": true}, "SongCard": {"enabled": true, "values": {"scale": 1.5}}, "DynamicIsland": {"enabled": false}}""")

        /**
         * These getters are re-evaluated on every access, so they read the running mod instance
         * after `start`.
         */
        val modules get() = DangoMusic.instance.moduleManager
        val netease get() = modules.get(NeteaseMusicModule::class.java)
        val config get() = TestGame.configDir.resolve("config.json")
        fun key(name: String) = netease.value<IntValue>(name)

        // LWJGL2 key codes, the mod's key ids.
        const val P = 25
        /**
         * The setting value the test expects after the game's N binding syncs back.
         */
        const val N = 49
        const val EQUALS = 13
        const val L = 38
    }

    // job 1: four modules; saved values at once, saved enabled states after 3 ticks; autosave after 40
    @Test
    @Order(1)
    fun `loads the modules and the config, and saves changes`() {
        val song = modules.get(SongCardModule::class.java)
        val island = modules.get(DynamicIslandModule::class.java)
        assertEquals(1.5f, song.value<FloatValue>("scale").value)
        assertFalse(song.enabled)
        // SongCard stays disabled until the saved enabled states apply on the third tick.
        frames(2) // three ticks in all since the start
        assertTrue(song.enabled)
        assertFalse(island.enabled)
        assertTrue(netease.enabled)

        netease.setVolume(0.55f)
        frames(39)
        // The check matches the saved JSON's exact "key": value spacing.
        assertTrue(Files.readString(config).contains("\"volume\": 0.55"))
        // Disabled modules are still written to the config.
        assertTrue(Files.readString(config).contains("\"DynamicIsland\""))
    }

    // job 2: seven mappings; a setting goes to options.txt, a game rebinding comes back to the setting
    @Test
    @Order(2)
    fun `key bindings follow the settings and the game both ways`() {
        val mine = mc.options.keyMappings.filter { it.category == "key.categories.dangomusic" }
        // One mapping for each PlayerAction entry.
        assertEquals(7, mine.size)
        key("keyPause").value = P
        frames()
        val options = TestGame.dir.resolve("options.txt")
        // The line has the form "key_" + translation key + ":" + the game's key name.
        assertTrue(Files.readAllLines(options).contains("key_key.dangomusic.pause:key.keyboard.p"))

        mine.first { it.name == "key.dangomusic.next" }.setKey(InputConstants.getKey("key.keyboard.n"))
        // Rebuilds the game's key lookup after `setKey`; the frame that follows lets the mod copy
        // the binding back into its setting.
        KeyMapping.resetMapping()
        frames()
        assertEquals(N, key("keyNext").value)
    }

    // job 3: the open key opens the music screen on the title screen and closes it again
    @Test
    @Order(3)
    fun `the open key opens and closes the music screen`() {
        // `start` left the title screen with no screen open.
        assertNull(TestGame.musicScreen())
        TestGame.openMusic()
        // The same key closes the screen when it is already open.
        press("m")
        assertNull(TestGame.musicScreen())
        TestGame.openMusic()
        press("Escape")
        assertNull(TestGame.musicScreen())
    }

    // job 4: hotkeys in a level: pause, next, volume, lyrics
    @Test
    @Order(4)
    fun `hotkeys act in a level`() {
        mc.enterLevel()
        key("keyVolUp").value = EQUALS
        key("keyLyrics").value = L
        frames()
        val tracks = MusicSources.api().search("a")
        MusicPlayer.playQueue(tracks, 0)
        // Waits up to the default 15 seconds for playback to start.
        TestGame.until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }

        press("p")
        assertEquals(MusicPlayer.State.PAUSED, MusicPlayer.state)
        // The test assumes the search results hold a track after the one that is playing.
        val playing = tracks.indexOfFirst { it.key == MusicPlayer.current?.key }
        press("n")
        assertEquals(tracks[playing + 1].key, MusicPlayer.current?.key)
        val volume = netease.value<FloatValue>("volume")
        val before = volume.value
        press("equal")
        // One press of the volume key raises the volume by 0.05, compared with a small tolerance.
        assertEquals(before + 0.05f, volume.value, 1e-4f)
        val world = modules.get(LyricsModule::class.java).value<BooleanValue>("worldMode")
        val shown = world.get()
        press("l")
        // The lyrics key flips the world-mode setting.
        assertEquals(!shown, world.get())
        assertNotNull(MusicPlayer.current)
    }
}
