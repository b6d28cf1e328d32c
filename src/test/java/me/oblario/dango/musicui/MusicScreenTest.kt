package me.oblario.dango.musicui

import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.click
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.press
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.xdo
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.ui.LayoutBounds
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
import stubs.services.Services

/**
 * Jobs 6, 9, 10 and the rules under them: the music screen driven as the player drives it, with
 * clicks on the targets the pages registered in their last frame and keys through the X server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MusicScreenTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start()
            frames(3) // the modules are enabled after three ticks
            TestGame.openMusic()
        }

        /** The screen's logical units × this are window pixels (1280×720 against 1280×800). */
        const val SCALE = 0.9f

        val s: MusicScreen get() = TestGame.musicScreen()!!
        val hits: List<LayoutBounds> get() = s.ui.hits.map { it.first }

        fun clickOn(b: LayoutBounds) = click((b.x + b.width / 2f) * SCALE, (b.y + b.height / 2f) * SCALE)

        /** Sidebar nav rows follow the search field: 1 Home, 2 Charts, 3 Now Playing, 4 Listen Together. */
        fun nav(i: Int) = clickOn(hits[hits.indexOfFirst { it === s.sidebar.searchRect } + i])

        /** The player bar's targets come last: 0 prev, 1 play, 2 next, 3 queue, 4 shuffle, 5 repeat one. */
        fun bar(i: Int) = hits[hits.size - 6 + i]

        /** Targets on the page, right of the sidebar and above the player bar. */
        fun pageHits() = hits.filter { it.x > s.sidebar.searchRect.right + 30f && it.y < bar(0).y - 20f && it.height > 1f }
        fun header() = pageHits().filter { it.bottom <= s.tracks.area.y }
        /** Track rows (or covers), nearest first in the cover view. */
        fun rows() = pageHits().filter { it.y >= s.tracks.area.y }
        /** Rows wholly in view (40 high), not the one the smooth scroll has half moved out. */
        fun fullRows() = rows().filter { it.height == 40f }
        fun playAll() = header().first { it.height == 30f }
        fun backButton() = header().firstOrNull { it.width == 28f }
        fun viewHalf(covers: Boolean) = header().filter { it.width == 66f }.sortedBy { it.x }[if (covers) 1 else 0]
        fun locate() = header().first { it.height == 26f && it.width != 66f && it.x > s.tracks.filterRect.x }

        /** Opens chart [i] (2 is the 12-song hot chart) from the Charts page and waits for its songs. */
        fun openChart(i: Int): List<NeteaseTrack> {
            nav(2)
            until("the charts") { Library.charts != null && pageHits().size >= 3 }
            clickOn(pageHits()[i])
            val p = ScreenState.opened!!
            until("the chart's songs") { Library.tracks(p.id)?.isNotEmpty() == true && !Library.loadingTracks(p.id) }
            frames()
            return Library.tracks(p.id)!!
        }

        /** Picks [src] in the source menu, which takes clicks once it has sprung open. */
        fun pickSource(src: MusicSource) {
            clickOn(hits.first { s.sidebar.isMenuHit(it) }) // the source chip
            until("the source menu") { s.sidebar.isMenuHit(hits[0]) }
            clickOn(hits[src.ordinal])
        }

        fun typeInSearch(text: String) {
            clickOn(s.sidebar.searchRect)
            press("ctrl+a")
            xdo("type", text)
            frames()
        }
    }

    // job 6: the sidebar field with Enter shows the results page; a query with no match is the empty state
    @Test
    @Order(1)
    fun `search from the sidebar shows the results page`() {
        typeInSearch("kite")
        press("Return")
        assertEquals(Page.SEARCH, ScreenState.page)
        assertEquals("kite", ScreenState.lastQuery)
        until("the results") { !Library.searching && rows().size == 2 }
        assertTrue(Library.searchResults!!.all { t -> t.artists.any { it.contains("Kite") } })
        assertEquals(LayoutBounds(), s.tracks.filterRect) // no filter on the results page

        typeInSearch("zzzz")
        press("Return")
        until("the empty results") { !Library.searching }
        assertEquals(emptyList<Any>(), Library.searchResults)
        assertEquals("", Library.searchError)
        assertTrue(rows().isEmpty())
    }

    // job 9: a chart's songs: play all, a row, the filter, locate, the scrollbar, the cover view, back
    @Test
    @Order(2)
    fun `track pages play, filter, locate, scroll, flip to covers and go back`() {
        val hot = openChart(2)
        assertEquals(Page.CHARTS, ScreenState.backPage)
        clickOn(playAll())
        assertEquals(hot, MusicPlayer.queue)
        assertEquals(hot[0].key, MusicPlayer.current?.key)
        clickOn(rows()[2])
        assertEquals(hot[2].key, MusicPlayer.current?.key)

        clickOn(s.tracks.filterRect)
        xdo("type", "berries")
        frames()
        assertEquals("berries", s.tracks.filterText)
        assertEquals(1, rows().size)
        clickOn(rows()[0]) // the filtered row plays its place in the whole list
        assertEquals("Sweet Berries", MusicPlayer.current?.name)
        clickOn(hits[0]) // the filter's ×, in front of every other target
        assertEquals("", s.tracks.filterText)

        clickOn(locate()) // centres the playing 11th song: the list now starts at the 7th
        repeat(20) { frames(); Thread.sleep(20) } // the list eases there with frame time
        clickOn(fullRows()[0])
        assertEquals(hot[6].key, MusicPlayer.current?.key)

        // Drag the scrollbar's thumb (right edge of the list) back to the top.
        val x = ((s.tracks.area.right - 6.5f) * SCALE).toInt().toString()
        val y = s.tracks.area.y + 24f
        xdo("mousemove", x, ((y + 200f) * SCALE).toInt().toString(), "mousedown", "1")
        frames()
        // A drag reads the pointer the game had before the move, so move twice.
        xdo("mousemove", x, ((y - 40f) * SCALE).toInt().toString())
        xdo("mousemove", x, ((y - 41f) * SCALE).toInt().toString())
        frames()
        xdo("mouseup", "1")
        frames()
        clickOn(rows()[0])
        assertEquals(hot[0].key, MusicPlayer.current?.key)

        clickOn(viewHalf(covers = true))
        assertTrue(ScreenState.coverView)
        press("Right")
        press("Return")
        assertEquals(hot[1].key, MusicPlayer.current?.key)
        clickOn(viewHalf(covers = false))
        assertFalse(ScreenState.coverView)

        clickOn(backButton()!!)
        assertEquals(Page.CHARTS, ScreenState.page)
    }

    // job 10: the player bar: play/pause, next, previous, seek, volume, shuffle, repeat one, queue
    @Test
    @Order(3)
    fun `the player bar controls playback`() {
        val hot = openChart(2)
        clickOn(playAll())
        until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        clickOn(bar(1))
        assertEquals(MusicPlayer.State.PAUSED, MusicPlayer.state)
        clickOn(bar(1))
        assertEquals(MusicPlayer.State.PLAYING, MusicPlayer.state)
        clickOn(bar(2))
        assertEquals(hot[1].key, MusicPlayer.current?.key)
        clickOn(bar(0))
        assertEquals(hot[0].key, MusicPlayer.current?.key)

        // The progress bar runs under the buttons, centred on play: its middle is half the song.
        until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        val play = bar(1)
        click((play.x + play.width / 2f) * SCALE, (play.y + 48f) * SCALE)
        // Two seconds: the song itself, just started, cannot get there by playing on.
        until("the seek", 2) { MusicPlayer.positionMs >= MusicPlayer.durationMs / 2 - 500 }
        assertTrue(MusicPlayer.positionMs < MusicPlayer.durationMs / 2 + 2000)

        // The volume slider (110 wide) starts 72 right of the shuffle button.
        val shuffle = bar(4)
        click((shuffle.x + 72f + 110f * 0.25f) * SCALE, (shuffle.y + 14f) * SCALE)
        assertEquals(0.25f, MusicPlayer.volume, 0.03f)

        clickOn(bar(4))
        assertTrue(MusicPlayer.shuffle)
        clickOn(bar(4))
        assertFalse(MusicPlayer.shuffle)
        clickOn(bar(5))
        assertTrue(MusicPlayer.repeatOne)
        clickOn(bar(5))
        assertFalse(MusicPlayer.repeatOne)

        clickOn(bar(3))
        assertEquals(Page.QUEUE, ScreenState.page)
        assertEquals(s.tracks.listRows, rows().size) // the queue, as many rows as fit
        clickOn(bar(3))
        assertEquals(Page.PLAYLIST, ScreenState.page)
    }

    // jobs 9, 10: go() drops the back button; the queue button returns with it; a source switch leaves a playlist
    @Test
    @Order(4)
    fun `navigation keeps and drops the back button`() {
        openChart(0)
        clickOn(bar(3))
        assertEquals(Page.QUEUE, ScreenState.page)
        assertNull(ScreenState.backPage)
        assertNull(backButton())
        clickOn(bar(3))
        assertEquals(Page.PLAYLIST, ScreenState.page)
        assertEquals(Page.CHARTS, ScreenState.backPage)

        pickSource(MusicSource.QQ)
        assertEquals(Page.HOME, ScreenState.page)
        pickSource(MusicSource.NETEASE)
    }

    // job 9: a filter with no match, Locate clearing it, Enter/Esc in the filter, Ctrl+F
    @Test
    @Order(5)
    fun `the filter's rules`() {
        val hot = openChart(2)
        clickOn(rows()[3])
        press("ctrl+f")
        assertTrue(s.tracks.filterFocused)
        xdo("type", "zzz")
        press("Return")
        assertFalse(s.tracks.filterFocused)
        assertEquals("zzz", s.tracks.filterText)
        assertTrue(rows().isEmpty())
        clickOn(locate()) // the filter hides the playing song: Locate clears it
        assertEquals("", s.tracks.filterText)
        assertEquals(s.tracks.listRows, rows().size)

        clickOn(s.tracks.filterRect)
        xdo("type", "block")
        press("Escape")
        assertEquals("", s.tracks.filterText)
        assertFalse(s.tracks.filterFocused)
        assertNotNull(TestGame.musicScreen())
    }

    // jobs 3, 6, 9: Esc and the open key: the menu first, then a field, then the screen; the opening press does not close it
    @Test
    @Order(6)
    fun `keys go to the menu and fields before they close the screen`() {
        openChart(1)
        clickOn(s.tracks.filterRect)
        clickOn(s.sidebar.searchRect) // the click elsewhere blurs the filter
        assertTrue(s.sidebar.searchFocused)
        assertFalse(s.tracks.filterFocused)
        xdo("type", "abc")
        frames()
        press("Escape")
        assertFalse(s.sidebar.searchFocused)
        assertTrue(s.sidebar.searchText.endsWith("abc"))
        assertEquals("", s.tracks.filterText)

        clickOn(hits.first { s.sidebar.isMenuHit(it) }) // the source chip
        assertTrue(s.sidebar.menuOpen)
        press("Escape")
        assertFalse(s.sidebar.menuOpen)
        assertNotNull(TestGame.musicScreen())
        press("Escape")
        assertNull(TestGame.musicScreen())

        // The open key still held from the opening press (or its repeat) does not close the screen.
        xdo("keydown", "m")
        until("the music screen") { TestGame.musicScreen() != null }
        s.keyTyped('\u0000', 50)
        assertNotNull(TestGame.musicScreen())
        xdo("keyup", "m")
        frames()
        press("m")
        assertNull(TestGame.musicScreen())
        TestGame.openMusic()
    }

    // job 6: a blank query does nothing; a source switch runs the query again; failing sources' messages
    @Test
    @Order(7)
    fun `search rules and a failing source`() {
        val page = ScreenState.page
        val query = ScreenState.lastQuery
        typeInSearch("   ")
        press("Return")
        assertEquals(page, ScreenState.page)
        assertEquals(query, ScreenState.lastQuery)

        typeInSearch("kite")
        press("Return")
        pickSource(MusicSource.QQ)
        until("the QQ results") { !Library.searching && Library.searchResults?.isNotEmpty() == true }
        assertTrue(Library.searchResults!!.all { it.source == MusicSource.QQ })

        Services.stop()
        try {
            typeInSearch("kite")
            press("Return")
            until("the QQ failure") { !Library.searching }
            assertEquals("Source unavailable. Please retry.", Library.searchError)
            pickSource(MusicSource.NETEASE)
            until("the NetEase failure") { !Library.searching }
            assertEquals("Search failed. Check your connection and retry.", Library.searchError)
            assertEquals(NeteaseApi.lastSearchError, Library.searchError)
            assertTrue(Library.searchResults!!.isEmpty())
        } finally {
            Services.start(TestGame.RELAY_PORT)
        }
        assertEquals(MusicSource.NETEASE, MusicSources.selected)
    }
}
