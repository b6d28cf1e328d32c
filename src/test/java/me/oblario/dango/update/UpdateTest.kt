package me.oblario.dango.update

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.module.impls.music.DynamicIslandModule
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Job 24: the update check, its cache and its notice. The build is 1.0.0 for neoforge-1.21.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class UpdateTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start("""{"NeteaseMusic": {"enabled": true}, "DynamicIsland": {"enabled": true}}""", level = true)

        val cache get() = TestGame.configDir.resolve("update_check.json")
        fun saved(): JsonObject = JsonParser.parseString(Files.readString(cache)).asJsonObject
        const val PAGE = "https://github.com/example-dev/DangoMusic/releases/tag/v1.1.0"
        const val JAR = "https://github.com/example-dev/DangoMusic/releases/download/v1.1.0/DangoMusic-1.1.0+neoforge-1.21.1.jar"
    }

    // job 24: some 200 ticks after the start the relay's /update offers 1.1.0 with this target's jar;
    // the answer is cached, and the island shows the notice once and records it
    @Test
    @Order(1)
    fun `the relay's newer release is found, cached and noticed once on the island`() {
        val island = DangoMusic.instance.moduleManager.get(DynamicIslandModule::class.java)
        until("the update check", 30) { UpdateChecker.available != null }
        assertEquals("1.1.0", UpdateChecker.available!!.version)
        assertEquals(JAR, UpdateChecker.available!!.download)
        assertTrue(System.currentTimeMillis() - saved()["checkedAt"].asLong < 60_000)
        assertEquals("1.1.0", saved()["release"].asJsonObject["version"].asString)
        until("the island notice") { island.value<Any?>("temp")?.toString() == "UPDATE" }
        assertEquals("1.1.0", saved()["notified"].asString)
        assertFalse(UpdateChecker.shouldNotify())
    }

    // job 24: with the relay down the release API answers in its own form ("v" tag, html_url);
    // with neither there is no release
    @Test
    @Order(2)
    fun `without the relay the release API answers, without either nothing`() {
        val release = UpdateChecker.fetchLatest("http://127.0.0.1:1", UpdateChecker.GITHUB_LATEST)!!
        assertEquals("1.1.0", release.version)
        assertEquals(PAGE, release.page)
        assertEquals(listOf("DangoMusic-1.1.0+neoforge-1.21.1.jar" to JAR), release.assets)
        assertNull(UpdateChecker.fetchLatest("http://127.0.0.1:1", "https://api.github.com/none"))
    }

    // job 24: a later launch within 12 h takes the cached release without asking; an older cache is
    // asked again and renewed
    @Test
    @Order(3)
    fun `a cache younger than 12 h is used without asking, an older one is renewed`() {
        val started = UpdateChecker::class.java.getDeclaredField("started").apply { isAccessible = true }.get(UpdateChecker) as AtomicBoolean
        fun launch(hoursAgo: Long): Long {
            val at = System.currentTimeMillis() - hoursAgo * 3_600_000
            Files.writeString(cache, """{"checkedAt": $at, "release": {"version": "1.0.5", "page": "$PAGE", "assets": []}}""")
            started.set(false) // the check runs once a launch
            return at
        }
        launch(11)
        until("the cached release") { UpdateChecker.available?.version == "1.0.5" }
        assertEquals(PAGE, UpdateChecker.available!!.download)
        val old = launch(13)
        until("a renewed cache") { saved()["checkedAt"].asLong > old }
        until("the relay's release") { UpdateChecker.available?.version == "1.1.0" }
    }

    // job 24: only a newer version is offered (a pre-release ranks below its release), linked to
    // this target's jar or else the release page; a page off GitHub refuses the release
    @Test
    @Order(4)
    fun `only newer releases from GitHub are offered, linked to this target's jar or the page`() {
        val jar = listOf("DangoMusic-1.1.0+neoforge-1.21.1.jar" to JAR)
        assertNull(UpdateChecker.infoFor(UpdateChecker.Release("1.0.0", PAGE, jar), "1.0.0", "neoforge-1.21.1"))
        assertNull(UpdateChecker.infoFor(UpdateChecker.Release("1.0.0-rc.2", PAGE, jar), "1.0", "neoforge-1.21.1"))
        assertEquals(JAR, UpdateChecker.infoFor(UpdateChecker.Release("1.1.0", PAGE, jar), "1.1.0-rc.1", "neoforge-1.21.1")!!.download)
        assertEquals(PAGE, UpdateChecker.infoFor(UpdateChecker.Release("1.1.0", PAGE, jar), "1.0.0", "fabric-1.21.1")!!.download)
        assertNull(UpdateChecker.parse(JsonParser.parseString("""{"version": "1.1.0", "page": "https://example.com/x"}""").asJsonObject))
    }
}
