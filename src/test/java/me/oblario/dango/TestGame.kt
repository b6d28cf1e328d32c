package me.oblario.dango

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import me.oblario.dango.modern.ModernMusicScreen
import me.oblario.dango.module.Module
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.neoforge.DangoMusicNeoForge
import net.minecraft.client.Minecraft
import net.neoforged.bus.api.BusBuilder
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.lwjgl.BufferUtils
import org.lwjgl.glfw.GLFW
import org.lwjgl.opengl.GL11
import stubs.services.Services

/**
 * The stand-in game with the mod loaded as stubs/run.sh starts it (window, sound device, the mod's
 * @Mod class on the mod bus, key mappings, options.txt), in a fresh game directory, against the
 * stand-in services started in this JVM. Surefire gives every test class its own JVM, so each class
 * [start]s one game. Input goes through the X server with xdotool, as a player's keys and mouse do.
 */
object TestGame {
    const val RELAY_PORT = 9000
    val dir: Path = Files.createTempDirectory("dango-game")
    val configDir: Path = dir.resolve("config/dangomusic")
    lateinit var mc: Minecraft

    /** Starts the services and the game once; [config] is written as config.json before the mod loads. */
    fun start(config: String? = null, level: Boolean = false) {
        if (::mc.isInitialized) return
        Services.start(RELAY_PORT)
        Files.createDirectories(configDir)
        Files.writeString(configDir.resolve("firebase.properties"),
            "apiKey=local\ndatabaseUrl=http://127.0.0.1:$RELAY_PORT/db\nrelayUrl=http://127.0.0.1:$RELAY_PORT\n")
        if (config != null) Files.writeString(configDir.resolve("config.json"), config)
        mc = Minecraft(dir.toFile(), "Player")
        val modBus = BusBuilder.builder().build()
        DangoMusicNeoForge(modBus)
        modBus.post(RegisterKeyMappingsEvent(mc.options))
        mc.options.load()
        if (level) mc.enterLevel() else mc.setScreen(null)
        // No window manager: the keyboard goes to the window under the pointer.
        xdo("mousemove", "640", "360")
        frames()
    }

    /** [n] game ticks, each followed by a frame. */
    fun frames(n: Int = 1) = repeat(n) {
        mc.tick()
        mc.gameRenderer.render(mc.timer)
        GLFW.glfwPollEvents()
    }

    /** Runs frames until [done] holds, failing after [seconds]. */
    fun until(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
            frames()
            Thread.sleep(10)
        }
    }

    /** xdotool on the game's display, e.g. `xdo("key", "m")` or `xdo("mousemove", "10", "20", "click", "1")`. */
    fun xdo(vararg args: String) {
        val p = ProcessBuilder(listOf("xdotool") + args).inheritIO().start()
        assertEquals(0, p.waitFor(), "xdotool ${args.joinToString(" ")}")
        GLFW.glfwPollEvents()
    }

    /** Presses and releases the X key [key] (an xdotool key name), with frames while it is held. */
    fun press(key: String, held: Int = 2) {
        xdo("keydown", key)
        frames(held)
        xdo("keyup", key)
        frames()
    }

    /** Clicks the left button at window pixel ([x], [y]). */
    fun click(x: Float, y: Float) {
        xdo("mousemove", x.toInt().toString(), y.toInt().toString(), "click", "1")
        frames()
    }

    /** Opens the music screen as the player's open key does and returns what it shows. */
    fun openMusic(): MusicScreen {
        press("m")
        until("the music screen") { musicScreen() != null }
        return musicScreen()!!
    }

    /** The music screen inside the open game screen, if that is the music screen. */
    fun musicScreen(): MusicScreen? = (mc.screen as? ModernMusicScreen)?.let { s ->
        ModernMusicScreen::class.java.getDeclaredField("screen").apply { isAccessible = true }.get(s) as MusicScreen
    }

    /** A module's setting by its field name, as the settings page and the config reach them. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Module.value(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** The frame last drawn, as RGBA bytes, bottom row first. */
    fun pixels(): ByteBuffer {
        val buf = BufferUtils.createByteBuffer(mc.window.width * mc.window.height * 4)
        GL11.glReadPixels(0, 0, mc.window.width, mc.window.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf)
        return buf
    }
}
