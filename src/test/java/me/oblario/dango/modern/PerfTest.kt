package me.oblario.dango.modern

import java.util.concurrent.CopyOnWriteArrayList
import me.oblario.dango.TestGame
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Job 25: started with -Ddangomusic.perf, the mod logs its frame and section timings every five seconds. */
class PerfTest {
    companion object {
        private val logged = CopyOnWriteArrayList<String>()

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("dangomusic.perf", "") // before Perf is first used: it reads the flag once
            Configurator.setLevel("DangoMusic", Level.INFO)
            val capture = object : AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
                override fun append(event: LogEvent) { logged += event.message.formattedMessage }
            }
            capture.start()
            (LogManager.getLogger("DangoMusic") as Logger).addAppender(capture)
            TestGame.start(level = true)
        }
    }

    // job 25: a report with fps and the screen, world and HUD sections, each run once a frame
    @Test
    fun `the perf log reports fps and the sections of each frame`() {
        TestGame.until("a perf report", 20) { logged.any { it.startsWith("Dango perf:") } }
        val report = logged.first { it.startsWith("Dango perf:") }
        assertTrue(Regex("""^Dango perf: \d+ fps \([\d.,]+ ms/frame\)""").containsMatchIn(report), report)
        for (section in listOf("screen", "world", "hud")) {
            val timing = Regex("""\| $section: cpu [\d.,]+ ms, gpu [\d.,]+ ms, \d+ draws \(x1[.,]0 per frame\)""")
            assertTrue(timing.containsMatchIn(report), "$section in $report")
        }
    }
}
