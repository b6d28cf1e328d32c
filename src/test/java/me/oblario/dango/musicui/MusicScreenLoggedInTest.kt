package me.oblario.dango.musicui

import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.until
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.musicui.MusicScreenTest.Companion.SCALE
import me.oblario.dango.musicui.MusicScreenTest.Companion.backButton
import me.oblario.dango.musicui.MusicScreenTest.Companion.bar
import me.oblario.dango.musicui.MusicScreenTest.Companion.clickOn
import me.oblario.dango.musicui.MusicScreenTest.Companion.hits
import me.oblario.dango.musicui.MusicScreenTest.Companion.nav
import me.oblario.dango.musicui.MusicScreenTest.Companion.pageHits
import me.oblario.dango.musicui.MusicScreenTest.Companion.pickSource
import me.oblario.dango.musicui.MusicScreenTest.Companion.playAll
import me.oblario.dango.musicui.MusicScreenTest.Companion.rows
import me.oblario.dango.musicui.MusicScreenTest.Companion.s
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

/** Jobs 5, 7, 8, 10 (like) and 11, with a NetEase session made through the log-in dialog. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MusicScreenLoggedInTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start()
            frames(3)
            TestGame.openMusic()
            clickOn(hits[hits.indexOfFirst { s.sidebar.isMenuHit(it) } + 1]) // "Log in", after the source chip
            until("the NetEase log-in", 40) { NeteaseApi.loggedIn && !s.login.visible }
        }

        /** Whether any pixel within 4 of logical point ([x], [y]) passes [test] (r, g, b). */
        fun pixelNear(x: Float, y: Float, test: (Int, Int, Int) -> Boolean): Boolean {
            val buf = TestGame.pixels()
            val w = TestGame.mc.window.width; val h = TestGame.mc.window.height
            val cx = (x * SCALE).toInt(); val cy = h - 1 - (y * SCALE).toInt()
            for (py in cy - 4..cy + 4) for (px in cx - 4..cx + 4) {
                val i = (py * w + px) * 4
                if (test(buf.get(i).toInt() and 255, buf.get(i + 1).toInt() and 255, buf.get(i + 2).toInt() and 255)) return true
            }
            return false
        }

        /** The green log-in dot 10 in from a source row's left edge. */
        fun dot(row: LayoutBounds) = pixelNear(row.x + 13f, row.y + row.height / 2f) { r, g, b -> g > 150 && r < 120 && b < 150 }

        fun sidebarRows() = hits.filter { s.sidebar.listArea.contains(it.x + 1f, it.y + 1f) && it.height > 1f }

        fun openMenu() {
            clickOn(hits.first { s.sidebar.isMenuHit(it) })
            until("the source menu") { s.sidebar.isMenuHit(hits[0]) }
        }
    }

    // job 8: my playlists in the sidebar, the liked list first with its heart; a click opens it
    @Test
    @Order(1)
    fun `my playlists show in the sidebar, the liked list first`() {
        until("my playlists") { sidebarRows().size == Library.playlists.size && Library.playlists.size == 3 }
        val liked = Library.playlists[0]
        assertTrue(liked.owned)
        val row = sidebarRows()[0]
        assertTrue(pixelNear(row.x + 18f, row.y + 14f) { r, g, _ -> r > 200 && g < 110 }) // the red ♥
        clickOn(row)
        assertEquals(Page.PLAYLIST, ScreenState.page)
        assertEquals(liked.id, ScreenState.opened?.id)
        assertNull(ScreenState.backPage)
        until("the liked songs") { Library.tracks(liked.id)?.isNotEmpty() == true }
    }

    // job 7: Home has Daily and Personal FM before the recommended playlists; cards open with a back button; Charts too
    @Test
    @Order(2)
    fun `home and charts open their playlists`() {
        nav(1)
        until("the recommendations") { Library.recommend?.size == 5 && pageHits().size == 5 }
        val rec = Library.recommend!!
        assertEquals(listOf(-163001L, -163002L), rec.take(2).map { it.id })
        clickOn(pageHits()[2])
        assertEquals(rec[2].id, ScreenState.opened?.id)
        assertEquals(Page.HOME, ScreenState.backPage)
        until("its songs") { rows().isNotEmpty() }
        clickOn(backButton()!!)
        assertEquals(Page.HOME, ScreenState.page)

        nav(2)
        until("the charts") { Library.charts?.isNotEmpty() == true && pageHits().isNotEmpty() }
        clickOn(pageHits()[0])
        assertEquals(Library.charts!![0].id, ScreenState.opened?.id)
        assertEquals(Page.CHARTS, ScreenState.backPage)
    }

    // job 11: Personal FM plays as a radio: near the end of its queue it fetches more, and the page shows them
    @Test
    @Order(3)
    fun `personal fm is an endless queue`() {
        nav(1)
        until("the recommendations") { pageHits().size == 5 }
        clickOn(pageHits()[1])
        until("the first FM songs") { rows().size == 3 }
        clickOn(playAll())
        assertNotNull(MusicPlayer.radio)
        assertEquals(3, MusicPlayer.queue.size)
        clickOn(bar(2)) // next: two from the end, the radio fetches more
        until("more FM songs") { MusicPlayer.queue.size == 6 && rows().size == 6 }
        assertEquals(1, MusicPlayer.index)
    }

    // job 10: the heart in the player bar likes or unlikes the playing NetEase song
    @Test
    @Order(4)
    fun `the player bar likes the playing song`() {
        val liked = Library.tracks(Library.playlists[0].id)!!
        until("the liked ids") { liked.all { NeteaseApi.isLiked(it.id) } }
        val id = MusicPlayer.current!!.id
        val before = NeteaseApi.isLiked(id)
        clickOn(hits[hits.size - 7]) // the heart, before the six player buttons
        until("the like") { NeteaseApi.isLiked(id) != before && !Library.liking }
    }

    // job 5: the source menu: a dot per logged-in source; a switch that lasts past the module's tick; log out
    @Test
    @Order(5)
    fun `the source menu switches sources and logs out`() {
        openMenu()
        assertTrue(dot(hits[0]))
        assertFalse(dot(hits[1]))
        assertFalse(dot(hits[2]))
        clickOn(hits[1])
        assertFalse(s.sidebar.menuOpen)
        frames(2)
        assertEquals(MusicSource.QQ, MusicSources.selected)
        pickSource(MusicSource.KUGOU)
        frames(2)
        assertEquals(MusicSource.KUGOU, MusicSources.selected)
        pickSource(MusicSource.NETEASE)

        openMenu()
        clickOn(hits[3]) // Log out, under the sources
        assertFalse(NeteaseApi.loggedIn)
        assertTrue(Library.playlists.isEmpty())
        openMenu()
        assertFalse(dot(hits[0]))
        assertEquals(5, hits.count { s.sidebar.isMenuHit(it) }) // chip, three sources, the panel: no Log out
    }
}
