/*
 * Checks that progress reports and partial lists reach only the innermost track block on the
 * calling thread: the nested block takes 1/2, and the outer block takes 2/2 and the partial.
 * Reports outside any block, or from another thread, are dropped without failing.
 */
package me.oblario.dango.music

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.concurrent.thread

class TrackLoadProgressTest {
    @Test
    fun `reports reach the sinks of the enclosing track block on its own thread only`() {
        val seen = mutableListOf<String>()
        TrackLoadProgress.report(1, 1) // outside any block: nowhere, no failure
        val result = TrackLoadProgress.track({ l, t -> seen += "outer $l/$t" }, { seen += "partial ${it.size}" }) {
            TrackLoadProgress.track({ l, t -> seen += "inner $l/$t" }, {}) { TrackLoadProgress.report(1, 2) }
            TrackLoadProgress.report(2, 2)
            TrackLoadProgress.partial(emptyList())
            thread { TrackLoadProgress.report(9, 9) }.join()
            "done"
        }
        TrackLoadProgress.report(3, 3)
        assertEquals("done", result)
        assertEquals(listOf("inner 1/2", "outer 2/2", "partial 0"), seen)
    }
}
