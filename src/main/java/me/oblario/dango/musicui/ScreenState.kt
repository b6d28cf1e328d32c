package me.oblario.dango.musicui

import me.oblario.dango.music.NeteasePlaylist

/**
 * Where the music screen is, kept across openings: each opening builds a new screen and new pages,
 * which start from these values.
 */
object ScreenState {
    var page = Page.HOME
    /** The playlist shown on [Page.PLAYLIST]. */
    var opened: NeteasePlaylist? = null
    /** The page the back button of a track page returns to; null shows no back button. */
    var backPage: Page? = null
    /** The query shown on [Page.SEARCH]. */
    var lastQuery = ""
    /** Track pages show the coverflow instead of the list. */
    var coverView = false
    /** 0 Lyrics, 1 Music & HUD. */
    var settingsTab = 0
}
