/*
 * Times named sections of rendering work. begin and end bracket a section. Each call flushes Imm
 * batches and records CPU time and draw count; begin issues a GPU start timestamp and end issues
 * the stop timestamp. The query pair is queued and collected once its results are ready, so GPU
 * totals lag behind. frame must run once per frame: every five seconds it logs per-section
 * averages and resets the counters. Every call returns at once when the property is absent.
 */
package me.oblario.dango.modern

import me.oblario.dango.DangoLogger
import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmField
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33

/**
 * Timing for named sections, enabled with `-Ddangomusic.perf`.
 *
 * Each section tracks CPU time, draw calls and GPU time measured with timestamp queries; averages
 * are logged every five seconds.
 */
internal object Perf {
    /**
     * Read once when the object is initialized, so the property must be set at launch.
     */
    @JvmField
    val enabled = System.getProperty("dangomusic.perf") != null

    private class Section(val name: String) {
        var cpuNs = 0L
        var gpuNs = 0L
        var gpuCount = 0
        var count = 0
        var draws = 0L
        var startNs = 0L
        var startDraws = 0
        /**
         * Query pairs of start and end ids whose results have not been read yet.
         */
        val pending = ArrayDeque<IntArray>()
        /**
         * The pair issued by begin, held until the matching end.
         */
        var open: IntArray? = null
    }

    /**
     * Insertion order keeps the logged sections in the order they first began.
     */
    private val sections = LinkedHashMap<String, Section>()
    private var since = 0L
    private var frames = 0

    fun begin(name: String) {
        if (!enabled) return
        // Flush batched draws so they are not billed to this section.
        Imm.flush()
        val s = sections.getOrPut(name) { Section(name) }
        s.startNs = System.nanoTime()
        s.startDraws = Imm.glDraws
        val q = intArrayOf(GL15.glGenQueries(), GL15.glGenQueries())
        GL33.glQueryCounter(q[0], GL33.GL_TIMESTAMP)
        s.open = q
    }

    fun end(name: String) {
        if (!enabled) return
        Imm.flush()
        val s = sections[name] ?: return
        // An end with no open begin for that name is ignored.
        val q = s.open ?: return
        s.open = null
        GL33.glQueryCounter(q[1], GL33.GL_TIMESTAMP)
        s.pending.addLast(q)
        s.cpuNs += System.nanoTime() - s.startNs
        s.draws += Imm.glDraws - s.startDraws
        s.count++
        collect(s)
    }

    private fun collect(s: Section) {
        while (s.pending.isNotEmpty()) {
            val q = s.pending.first()
            // Results are read in submission order; stop at the first one not yet available.
            if (GL15.glGetQueryObjecti(q[1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) break
            // End timestamp minus start timestamp gives the section's GPU time in nanoseconds.
            s.gpuNs += GL33.glGetQueryObjecti64(q[1], GL15.GL_QUERY_RESULT) -
                    GL33.glGetQueryObjecti64(q[0], GL15.GL_QUERY_RESULT)
            s.gpuCount++
            GL15.glDeleteQueries(q[0])
            GL15.glDeleteQueries(q[1])
            s.pending.removeFirst()
        }
    }

    fun frame() {
        if (!enabled) return
        frames++
        val now = System.nanoTime()
        // The first call starts the five-second window.
        if (since == 0L) since = now
        if (now - since < 5_000_000_000L) return
        // For example, 300 frames over 5.0 s gives 60 fps and 16.67 ms/frame.
        val fps = frames / ((now - since) / 1e9)
        buildString {
            append("Dango perf: %.0f fps (%.2f ms/frame)".format(fps, 1000.0 / fps))
            for (s in sections.values) {
                if (s.count == 0) continue
                // CPU time is averaged per end call, and GPU time only over collected pairs. Draws
                // per call use integer division. The per-frame ratio is calls over frames: 600
                // calls over 300 frames prints x2.0.
                append(" | %s: cpu %.2f ms, gpu %.2f ms, %d draws (x%.1f per frame)".format(
                    s.name,
                    s.cpuNs / 1e6 / s.count,
                    if (s.gpuCount > 0) s.gpuNs / 1e6 / s.gpuCount else 0.0,
                    s.draws / s.count,
                    s.count.toDouble() / frames,
                ))
                // Counters are reset, but pending queries are kept so they can still be collected
                // later.
                s.cpuNs = 0; s.gpuNs = 0; s.gpuCount = 0; s.count = 0; s.draws = 0
            }
        }.let { DangoLogger.info(it) }
        frames = 0
        since = now
    }
}
