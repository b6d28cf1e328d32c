package me.oblario.dango

import me.oblario.dango.gfx.Gfx
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.impls.music.DynamicIslandModule
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.impls.music.SongCardModule
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.platform.Platform

// instance, holds the Gfx handed in by start()
object DangoClient {
    lateinit var gfx: Gfx
        private set

    // convenience for impls, the loaded platform impl
    val platform get() = DangoMusic.instance.platform

    // bootstrap: store the gfx, set the language and start the client with its modules
    @JvmStatic
    fun start(platform: Platform, gfx: Gfx) {
        // Set first so code run by the start below can already read gfx. Reading gfx before
        // start() throws, since the property is lateinit.
        this.gfx = gfx
        I18n.language = I18n.ENGLISH
        // Kept in a local so applyLanguage runs on the same instance that was registered.
        val netease = NeteaseMusicModule()
        // module list is fixed
        DangoMusic.start(platform, listOf(netease, LyricsModule(), SongCardModule(), DynamicIslandModule()))
        // seed display names now that DangoMusic.instance is wired
        netease.applyLanguage()
    }

    // builds the music screen; close is invoked when it is dismissed
    @JvmStatic
    fun newMusicScreen(close: () -> Unit): MusicScreen {
        // Only valid after start(), because DangoMusic.instance is lateinit.
        return MusicScreen(DangoMusic.instance.moduleManager.get(NeteaseMusicModule::class.java), close)
    }

    // draws the now-playing lyrics only while in the main menu
    @JvmStatic
    fun renderMainMenuNowPlaying() {
        // The platform getter also goes through DangoMusic.instance, so this must not run before
        // start().
        if (platform.inMainMenu) DangoMusic.instance.moduleManager.get(LyricsModule::class.java).renderMainMenu()
    }
}
