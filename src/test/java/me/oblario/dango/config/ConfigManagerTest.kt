package me.oblario.dango.config

import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import me.oblario.dango.DangoMusic
import me.oblario.dango.event.EventHandler
import me.oblario.dango.events.ModuleToggleEvent
import me.oblario.dango.events.TickEvent
import me.oblario.dango.module.Category
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleMeta
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.platform.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConfigManagerTest {
    @ModuleMeta(Category.MUSIC, name = "Probe")
    class Probe : Module() {
        @ModuleValue(name = "Flag") val flag = BooleanValue(false)
        @ModuleValue(name = "Level") val level = IntValue(0, 10, 1)
        val log = mutableListOf<String>()
        override fun onEnable() { log += "onEnable" }
        override fun onDisable() { log += "onDisable" }
        @EventHandler fun on(e: ModuleToggleEvent.Enable) { log += "Enable:${e.module.name}" }
        @EventHandler fun on(e: ModuleToggleEvent.Disable) { log += "Disable:${e.module.name}" }
    }

    // job 1: config.json loads, enabled states land after 3 ticks, autosave every 40 ticks when changed
    @Test
    fun loadsRestoresAndAutosaves(@TempDir dir: Path) {
        val file = dir.resolve("config.json")
        Files.writeString(file, """{"Probe": {"enabled": true, "values": {"flag": true, "level": 7}}}""")
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Platform::class.java)) { _, m, _ ->
            if (m.name == "getConfigDir") dir else throw UnsupportedOperationException(m.name)
        } as Platform
        val probe = Probe()
        DangoMusic.start(platform, listOf(probe))
        val tick = { n: Int -> repeat(n) { DangoMusic.callEvent(TickEvent) } }

        assertTrue(probe.flag.get())
        assertEquals(7, probe.level.value)
        tick(2)
        assertFalse(probe.enabled)
        tick(1)
        assertTrue(probe.enabled)
        assertEquals(listOf("onEnable", "Enable:Probe"), probe.log)

        probe.level.value = 9
        tick(36) // tick 39: no autosave yet
        assertTrue(Files.readString(file).contains("\"level\": 7"))
        tick(1)
        assertTrue(Files.readString(file).contains("\"level\": 9"))

        probe.enabled = false
        probe.enabled = false
        assertEquals(listOf("onEnable", "Enable:Probe", "onDisable", "Disable:Probe"), probe.log)
        tick(40)
        assertTrue(Files.readString(file).contains("\"enabled\": false"))
    }
}
