package me.oblario.dango.music

import me.oblario.dango.DangoClient
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.musicui.GridPage
import me.oblario.dango.musicui.Library
import me.oblario.dango.musicui.LoginDialog
import me.oblario.dango.musicui.Page
import me.oblario.dango.musicui.PartyPage
import me.oblario.dango.musicui.PlayerBar
import me.oblario.dango.musicui.ScreenState
import me.oblario.dango.musicui.SettingsPage
import me.oblario.dango.musicui.Sidebar
import me.oblario.dango.musicui.TracksPage
import me.oblario.dango.musicui.Ui
import me.oblario.dango.platform.Keys
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color
import kotlin.math.min

/**
 * The music screen: a glass window of Theme.MENU_WIDTH × MENU_HEIGHT logical units, centred and
 * scaled to the game window like the HUD cards (1280 × 800 logical, never below half size). The
 * sidebar sits on the left, the page on the right, the player bar across the bottom. It owns the
 * pages, routes input to them, starts the library loads and closes on Esc or the open key.
 */
class MusicScreen(private val module: NeteaseMusicModule, private val close: () -> Unit) {
    // Made first: every page reads screen.ui while it is constructed.
    val ui = Ui(DangoClient.gfx.newCanvas())
    val sidebar = Sidebar(this)
    val tracks = TracksPage(this)
    private val home = GridPage(this)
    private val charts = GridPage(this)
    val party = PartyPage(this)
    val settings = SettingsPage(this, module)
    private val playerBar = PlayerBar(this, module)
    val login = LoginDialog(this)

    private var uiScale = 1f
    private var lastNanos = 0L
    private var pageRect = LayoutBounds()

    /** Where the last page change came from, for the queue and settings buttons to return to. */
    private var prevPage: Page? = null
    private var prevBack: Page? = null

    /**
     * The press that opened the screen may still be held (and repeat); the open key only closes
     * the screen after it has been released once.
     */
    private var openKeyHeld = module.openKey.value > 0 && DangoClient.platform.isKeyDown(module.openKey.value)

    /** A text field has the keyboard, so the game should enable IME input. */
    val textInputActive: Boolean
        get() = sidebar.searchFocused || tracks.filterFocused || party.codeFocused || party.proxyFocused || settings.editing

    /** Starts the loads the shown pages need. Runs again on every window resize, so it only starts what is missing. */
    fun opened() {
        Library.ensureSource()
        if (Library.playlists.isEmpty() && !Library.playlistsLoading) Library.reloadPlaylists()
        else if (Library.stale) Library.softRefresh()
        Library.loadRecommend()
        load(ScreenState.page)
        if (ScreenState.coverView) tracks.focusCurrentInCoverflow()
        tracks.onPageChanged()
    }

    /** Loads what [page] shows; each load returns early when its data is there or on its way. */
    private fun load(page: Page) {
        when (page) {
            Page.HOME -> Library.loadRecommend()
            Page.CHARTS -> Library.loadCharts()
            Page.PLAYLIST -> ScreenState.opened?.let { Library.loadTracks(it.id) }
            else -> {}
        }
    }

    // ── navigation ──

    /** Shows [page] with no back button. Leaving settings applies its edit and closes its picker. */
    fun go(page: Page) {
        val from = ScreenState.page
        if (from == Page.SETTINGS && page != Page.SETTINGS) {
            settings.commitEdit()
            settings.closePicker()
            settings.bindingKey = null
        }
        if (page != from) { prevPage = from; prevBack = ScreenState.backPage }
        ScreenState.page = page
        ScreenState.backPage = null
        ui.restartPage()
        tracks.clearFilter()
        tracks.resetScroll()
        tracks.resetCoverflow()
        if (ScreenState.coverView) tracks.focusCurrentInCoverflow()
        tracks.onPageChanged()
        load(page)
    }

    fun goBack() = go(ScreenState.backPage ?: Page.HOME)

    /** Returns to the page shown before the last change (with its back button), or Home. */
    fun goBackOrHome() {
        val back = prevBack
        go(prevPage ?: Page.HOME)
        ScreenState.backPage = back
    }

    /** Opens [p]; [from] gets a back button on the playlist page, null none. */
    fun openPlaylist(p: NeteasePlaylist, from: Page?) {
        ScreenState.opened = p
        go(Page.PLAYLIST)
        ScreenState.backPage = from
    }

    fun toggleSettings() = if (ScreenState.page == Page.SETTINGS) goBackOrHome() else go(Page.SETTINGS)

    /** Switching to the covers lands on the playing song, so its neighbours fan out on both sides. */
    fun toggleCoverView() {
        ScreenState.coverView = !ScreenState.coverView
        if (ScreenState.coverView) tracks.focusCurrentInCoverflow()
    }

    /**
     * Through the module, whose tick would otherwise put the old source back. A playlist of the old
     * source is left for Home; a search runs again in the new one.
     */
    fun selectSource(src: MusicSource) {
        if (src == MusicSources.selected) return
        module.selectSource(src)
        if (ScreenState.page == Page.PLAYLIST) go(Page.HOME)
        home.resetScroll()
        charts.resetScroll()
        Library.ensureSource()
        if (ScreenState.page == Page.SEARCH && ScreenState.lastQuery.isNotEmpty()) Library.search(ScreenState.lastQuery)
    }

    /** Searches the sidebar text in the current source and shows the results. */
    fun doSearch() {
        val q = sidebar.searchText.trim()
        if (q.isEmpty()) return
        ScreenState.lastQuery = q
        Library.search(q)
        go(Page.SEARCH)
    }

    /** Unfocuses every text field. The settings number edit is left alone: startEdit calls this right after opening one. */
    fun blurTextFields() {
        sidebar.searchFocused = false
        tracks.filterFocused = false
        party.codeFocused = false
        party.proxyFocused = false
    }

    // ── frame ──

    /** The pointer in logical units. */
    private fun pointer() {
        ui.mx = (DangoClient.platform.mouseX / uiScale).toInt()
        ui.my = (DangoClient.platform.mouseY / uiScale).toInt()
    }

    /** [menuBackdrop] is true when the title-screen panorama is behind; over a level the world is dimmed. */
    fun render(menuBackdrop: Boolean) {
        val p = DangoClient.platform
        val now = System.nanoTime()
        ui.frameDt = if (lastNanos == 0L) 16f else ((now - lastNanos) / 1e6f).coerceIn(0f, 50f)
        lastNanos = now
        uiScale = min(p.windowWidth / 1280f, p.windowHeight / 800f).coerceAtLeast(0.5f)
        ui.lw = p.windowWidth / uiScale
        ui.lh = p.windowHeight / uiScale
        pointer()
        ui.hits.clear()
        ui.mt.clear()

        settings.beginFrame()
        tracks.beginFrame()
        settings.tick()
        home.tick()
        charts.tick()
        tracks.tick()
        Library.ensureSource()
        CoverCache.upload()
        if (login.visible) login.uploadQr()

        val ctx = ui.ctx
        ctx.begin(true, ui.mx, ui.my)
        try {
            ctx.pushScale(uiScale, uiScale, 1f)
            if (!menuBackdrop) ctx.drawShape(LayoutBounds(0f, 0f, ui.lw, ui.lh), ShapeStyle(Color(0f, 0f, 0f, 0.3f)))
            val win = LayoutBounds((ui.lw - Theme.MENU_WIDTH) / 2f, (ui.lh - Theme.MENU_HEIGHT) / 2f, Theme.MENU_WIDTH, Theme.MENU_HEIGHT)
            ctx.drawGlass(win, Theme.GLASS_WINDOW)
            // 14 in from the window edge; the bar's 16 radius then follows the window's 30.
            val bar = LayoutBounds(win.x + 14f, win.bottom - 14f - 72f, win.width - 28f, 72f)
            val side = LayoutBounds(win.x + 14f, win.y + 14f, 244f, bar.y - 12f - (win.y + 14f))
            pageRect = LayoutBounds(side.right + 24f, win.y + 26f, win.right - 24f - (side.right + 24f), bar.y - 12f - (win.y + 26f))
            sidebar.draw(side)
            when (ScreenState.page) {
                Page.HOME -> home.draw(pageRect, I18n.text("Home"), I18n.text("Recommended playlists"),
                    Library.recommend ?: emptyList(), Library.recommendLoading)
                Page.CHARTS -> charts.draw(pageRect, I18n.text("Charts"), I18n.text("Top lists"),
                    Library.charts ?: emptyList(), Library.chartsLoading)
                Page.QUEUE, Page.PLAYLIST, Page.SEARCH -> tracks.draw(pageRect)
                Page.PARTY -> party.draw(pageRect)
                Page.SETTINGS -> settings.draw(pageRect)
            }
            playerBar.draw(bar)
            drawStatus()
            ctx.popTransform()
            // CJK text is queued until a flush, so the page's goes out before the dialog covers it.
            ui.mt.flush(uiScale)
            if (login.visible) {
                ctx.pushScale(uiScale, uiScale, 1f)
                login.draw()
                ctx.popTransform()
                ui.mt.flush(uiScale)
            }
        } finally {
            ctx.end()
        }
    }

    private companion object {
        /** The status last shown, kept across openings so a message seen once does not come back. */
        var status = ""
        var statusAt = 0L
    }

    /** Library.status as a toast above the player bar, for 6 s after it changes. */
    private fun drawStatus() {
        val s = Library.status
        if (s != status) { status = s; statusAt = System.currentTimeMillis() }
        // Fades out over the last 400 ms.
        val a = ((6000L - (System.currentTimeMillis() - statusAt)) / 400f).coerceIn(0f, 1f)
        if (s.isEmpty() || a <= 0f) return
        val msg = ui.trim(I18n.message(s), pageRect.width - 40f, 12f, Theme.FONT_MEDIUM)
        val w = ui.width(msg, 12f, Theme.FONT_MEDIUM) + 32f
        val b = LayoutBounds(pageRect.x + (pageRect.width - w) / 2f, pageRect.bottom - 34f, w, 30f)
        ui.ctx.pushOpacity(a)
        ui.ctx.drawShape(b, ShapeStyle(Color(0.11f, 0.11f, 0.13f, 0.96f), 15f, 1f, Theme.HAIRLINE))
        ui.text(msg, b.x + 16f, b.y + 15f - 12f * 0.39f - 0.5f, 12f, Theme.TEXT_PRIMARY, Theme.FONT_MEDIUM)
        ui.ctx.popOpacity()
    }

    // ── input ──

    fun mouseClicked(button: Int) {
        pointer()
        val mx = ui.mx; val my = ui.my
        // The dialog is modal and keeps its own click targets.
        if (login.visible) { login.mouseClicked(mx, my, button); return }
        if (settings.bindingKey != null && (settings.resetKeyAt(mx, my) || settings.bindMouse(button))) return
        if (button != 0) {
            // Other buttons can be the open key or a hotkey.
            val code = Keys.mouse(button)
            if (code == module.openKey.value) { module.consumeOpenKey(); close() } else module.handleHotkey(code)
            return
        }
        if (tracks.scrollbarDown(mx, my) || playerBar.mouseDown(mx, my)) return
        // First match wins: the source menu, the colour picker and the filter's × sit at the front.
        val hit = ui.hits.firstOrNull { it.first.contains(mx, my) }
        settings.onClickElsewhere(hit)
        if (sidebar.menuOpen && (hit == null || !sidebar.isMenuHit(hit.first))) sidebar.menuOpen = false
        // A field keeps the keyboard only when the click landed on it; its rect is the very object it registered.
        val b = hit?.first
        if (b !== sidebar.searchRect) sidebar.searchFocused = false
        if (b !== tracks.filterRect) tracks.filterFocused = false
        if (b !== party.codeRect) party.codeFocused = false
        if (b !== party.proxyRect) party.proxyFocused = false
        hit?.second?.invoke()
    }

    /** Slider and colour drags follow the mouse in settings.tick(); here the scrollbar and the volume. */
    fun mouseDragged() {
        if (login.visible) return
        pointer()
        if (tracks.sbDragging) tracks.scrollbarDrag(ui.my) else playerBar.mouseDrag(ui.mx, ui.my)
    }

    fun mouseReleased() {
        tracks.scrollbarUp()
        settings.stopDrag()
    }

    /** [wheel] is ±120 a notch; [mouseX], [mouseY] are window pixels. */
    fun scroll(wheel: Int, mouseX: Int, mouseY: Int) {
        if (login.visible) return
        val mx = mouseX / uiScale; val my = mouseY / uiScale
        val down = wheel < 0
        if (sidebar.listArea.contains(mx, my)) { sidebar.scrollBy(if (down) 2 else -2); return }
        if (!pageRect.contains(mx, my)) return
        when (ScreenState.page) {
            Page.SETTINGS -> settings.scroll(wheel)
            Page.HOME -> home.scroll(wheel)
            Page.CHARTS -> charts.scroll(wheel)
            Page.QUEUE, Page.PLAYLIST, Page.SEARCH -> tracks.scroll(wheel, if (down) 3 else -3)
            Page.PARTY -> {}
        }
    }

    /**
     * Key events come as ('\u0000', code), typed characters as (char, 0). Focused fields and
     * editors take keys first, then the track-page shortcuts, then Esc, the open key and hotkeys.
     */
    fun keyTyped(typedChar: Char, keyCode: Int) {
        if (login.visible) { login.keyTyped(keyCode); return }
        if (sidebar.keyTyped(typedChar, keyCode) || tracks.filterKeyTyped(typedChar, keyCode) ||
            party.keyTyped(typedChar, keyCode) || settings.keyTyped(typedChar, keyCode)) return
        if (keyCode == 0) return
        if (tracks.shortcutBefore(keyCode) || tracks.coverflowKey(keyCode)) return
        when {
            keyCode == Keys.ESCAPE -> close()
            keyCode == module.openKey.value -> if (!openKeyHeld) { module.consumeOpenKey(); close() }
            else -> module.handleHotkey(keyCode)
        }
    }

    fun keyReleased(keyCode: Int) {
        if (keyCode == module.openKey.value) openKeyHeld = false
    }
}
