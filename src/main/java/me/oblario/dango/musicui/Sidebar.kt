/*
 * Renders the music screen's sidebar each frame in immediate mode. It paints the glass panel, a
 * sliding selection pill, the search box, the navigation sections, a smoothly scrolled playlist
 * list, a settings toggle, the account row with its source chip, and a spring-animated source
 * menu, and it registers a click handler in ui.hits for each interactive region as it goes. The
 * row that draw marks as active is stored at the end of the call and read by drawSelectionPill at
 * the start of the next call, so the pill follows one frame behind. The springs sw and sh drive
 * both whether the menu is drawn and its animated bounds. keyTyped edits searchText while the box
 * is focused, and scrollBy moves a target row that draw clamps.
 */
package me.oblario.dango.musicui

import me.oblario.dango.DangoClient
import me.oblario.dango.i18n.I18n
import me.oblario.dango.music.CoverCache
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NativeAccounts
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.party.ListenParty
import me.oblario.dango.platform.Keys
import me.oblario.dango.ui.GlassStyle
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShadowStyle
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.ui.Vec2
import me.oblario.dango.utils.Color
import kotlin.math.floor

/** Sidebar navigation: search, sections, playlists, account chip. */
class Sidebar(private val screen: MusicScreen) {
    private val ui: Ui = screen.ui
    /**
     * keyTyped caps typed and pasted text at 80 characters.
     */
    var searchText = ""
    var searchFocused = false
    /**
     * Rebuilt on every draw at the current top of the sidebar; only readable from outside.
     */
    var searchRect = LayoutBounds()
        private set
    /**
     * Recomputed each draw as the space between the "MY PLAYLISTS" header and the 92 px footer.
     */
    var listArea = LayoutBounds()
        private set
    /**
     * Target index of the first playlist row. draw clamps it to 0..size-rows, so scrollBy may
     * leave it out of range until the next frame.
     */
    private var scroll = 0
    /**
     * Eased fractional position that moves toward scroll. Its whole part picks the first row and
     * its fraction shifts the rows upward.
     */
    private var scrollPos = 0f
    /**
     * Active row key and bounds recorded by the previous draw; drawSelectionPill consumes them.
     */
    private var selKey = ""
    private var selTarget: LayoutBounds? = null
    /**
     * pillAt holds the slide start time in milliseconds, and 0 means no slide is running.
     * pillFromTop and pillFromBot are the edges the slide started from.
     */
    private var pillKey = ""
    private var pillTop = 0f
    private var pillBot = 0f
    private var pillAlpha = 0f
    private var pillFromTop = 0f
    private var pillFromBot = 0f
    private var pillAt = 0L
    private var pillDown = false
    /**
     * Used both by menuTop for the panel height and by drawSourceMenu for the row layout, so the
     * two stay in step.
     */
    private val MENU_ITEM_H = 30f
    private val MENU_GLASS = GlassStyle(
        blurRadius = 12f,
        tint = Color(0.05f, 0.05f, 0.07f, 0.55f),
        saturation = 1.4f,
        brightness = 0.9f,
        specular = 0.22f,
        edgeSoftness = 12f,
        cornerRadius = 14f,
        edgeHighlight = 0.3f,
        rimLight = 1.1f,
        shadow = ShadowStyle(Color(0f, 0f, 0f, 0.30f), 18f, Vec2(0f, -4f)),
    )
    /** Source menu is a floating glass panel that pops above the chip. */
    var menuOpen = false
    /**
     * Cleared each draw, then filled with the chip and, once the menu is interactive, the panel
     * and its rows.
     */
    private val menuRects = mutableListOf<LayoutBounds>()
    /**
     * Keeps the menu drawn while it closes, until both progress values drop below 0.004.
     */
    private val menuVisible: Boolean get() = menuOpen || sw > 0.004f || sh > 0.004f
    /**
     * Compares by identity, so only the exact objects added during this frame match.
     */
    fun isMenuHit(b: LayoutBounds): Boolean = menuRects.any { it === b }
    /**
     * No clamping here; draw clamps scroll against the list size.
     */
    fun scrollBy(rows: Int) { scroll += rows }

    /**
     * 0 means collapsed onto the chip and 1 means fully open. The springs can overshoot past 1.
     */
    private var sw = 0f; private var vw = 0f  // width progress + velocity
    private var sh = 0f; private var vh = 0f  // height progress + velocity
    /**
     * 0 until the first draw, which then assumes a 16 ms frame.
     */
    private var frameNanos = 0L

    /**
     * Focus and settings springs target 0 or 1. The press springs rest at 0 and only move when a
     * click subtracts from their velocity, which produces the pop.
     */
    private val searchFocus = Spring(260f, 17f)
    private val searchPress = Spring(420f, 13f)
    private val settingsOn = Spring(240f, 24f)
    private val settingsPress = Spring(420f, 13f)

    /**
     * Chip bounds from the last drawAccount; menuRect animates outward from them.
     */
    private var chipRect = LayoutBounds()

    fun draw(side: LayoutBounds) {
        val ctx = ui.ctx; val page = ScreenState.page
        // Background and pill are painted first so every row draws on top of the pill.
        ctx.drawGlass(side, Theme.GLASS_SIDEBAR)
        drawSelectionPill(side)

        var newKey = ""; var newTarget: LayoutBounds? = null
        val x = side.x + 12f; val iw = side.width - 24f
        var y = side.y + 12f
        menuRects.clear()

        val now = System.nanoTime()
        // A stalled frame is clamped, so a 200 ms gap advances the springs by only 50 ms.
        val dt = if (frameNanos == 0L) 0.016f
                 else ((now - frameNanos) / 1e9f).coerceIn(0f, 0.05f)
        frameNanos = now
        stepMenu(dt)
        searchFocus.step(if (searchFocused) 1f else 0f, dt)
        searchPress.step(0f, dt)
        settingsOn.step(if (page === Page.SETTINGS) 1f else 0f, dt)
        settingsPress.step(0f, dt)
        // Uses chipRect from the previous frame. It only clips the list and hides the settings
        // button; the menu itself is redrawn later with the freshly laid-out chip.
        val menuNow = if (menuVisible) menuRect(side) else null

        // Search: progress-driven outer glow + scale-pop on click
        searchRect = LayoutBounds(x, y, iw, 32f)
        // The do/while(false) only scopes the locals.
        do {
            val f = searchFocus.x.coerceIn(0f, 1f)
            // With full focus and no press, grow is 2, so the box is 2 px wider on each side, 1 px
            // taller above and below (height 34), with corner radius 11.
            val grow = searchFocus.x * 2f + searchPress.x * 3f
            val box = LayoutBounds(x - grow, y - grow * 0.5f, iw + grow * 2f, 32f + grow)
            val br = 10f + grow * 0.5f
            if (f > 0.01f) ctx.drawShape(box.expand(3f * f, 3f * f), ShapeStyle(RED.copy(a = 0.12f * f), br + 3f * f))
            ui.card(box, mix(Theme.CARD, Theme.CARD_HOVER, f), br)
            if (f > 0.01f) ctx.drawShape(box, ShapeStyle(Color.TRANSPARENT, br, 1f + 0.4f * f, RED.copy(a = RED.a * f)))
            val glass = mix(Theme.TEXT_SECONDARY, RED, f)
            // Vertical centre of the grown box, used for the magnifier icon and the text.
            val my = y - grow * 0.5f + (32f + grow) / 2f
            ctx.drawShape(LayoutBounds(x + 11f, my - 6f, 9f, 9f), ShapeStyle(Color.TRANSPARENT, 4.5f, 1.4f, glass))
            ctx.drawShape(LayoutBounds(x + 18.5f, my + 2f, 4.5f, 1.6f), ShapeStyle(glass, 0.8f))
            val caret = if (searchFocused && caretVisible()) "|" else ""
            // Text may run from x+30 up to 10 px before the box's right edge.
            val maxW = searchRect.right - 10f - (x + 30f)
            if (searchText.isEmpty()) {
                // The placeholder fades faster than focus rises and is gone once f reaches about
                // 0.77, while sliding right by up to 12 px.
                val fade = (1f - f * 1.3f).coerceIn(0f, 1f)
                if (fade > 0.01f) ui.text(ui.trim(I18n.text("Search songs..."), maxW - 12f * f, 12f), x + 30f + 12f * f, my - 6f, 12f, Theme.TEXT_TERTIARY.copy(a = Theme.TEXT_TERTIARY.a * fade))
                if (caret.isNotEmpty()) ui.text(caret, x + 30f, my - 6f, 12f, Theme.TEXT_PRIMARY)
            } else {
                var visible = searchText + caret
                // Drops leading characters so the end of the text and the caret stay visible;
                // never goes below one character.
                while (visible.length > 1 && ui.width(visible, 12f) > maxW) visible = visible.substring(1)
                ui.text(visible, x + 30f, my - 6f, 12f, Theme.TEXT_PRIMARY)
            }
        } while (false)
        // The press kick fires only when focus is gained, not on repeat clicks.
        ui.hits.add(searchRect to { if (!searchFocused) searchPress.v -= 6f; searchFocused = true })
        y += 42f

        // Sections
        fun section(label: String) { ui.text(label, x + 2f, y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf"); y += 16f }
        // An active row records itself for the pill instead of drawing a card; only inactive
        // hovered rows get a hover card. Rows are 30 px tall with a 32 px step.
        fun nav(glyph: String, label: String, active: Boolean, redIcon: Boolean, action: () -> Unit) {
            val row = LayoutBounds(side.x + 6f, y, side.width - 12f, 30f)
            if (active) { newKey = "nav:$glyph"; newTarget = row }
            else if (ui.hover(row)) ui.card(row, Theme.CARD_HOVER, 9f)
            ui.icon(glyph, row.x + 18f, row.y + 15f, 12f, if (active || redIcon) RED else Theme.TEXT_SECONDARY)
            ui.text(label, row.x + 34f, row.y + 10f, 12f, if (active) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
            ui.hits.add(row to action)
            y += 32f
        }

        section("DANGO MUSIC")
        nav("\u2302", I18n.text("Home"), page === Page.HOME, true) { screen.go(Page.HOME) }
        section(I18n.text("DISCOVER"))
        nav("\u25a4", I18n.text("Charts"), page === Page.CHARTS, false) { screen.go(Page.CHARTS) }
        nav("\u266b", I18n.text("Now Playing"), page === Page.QUEUE, false) { screen.go(Page.QUEUE) }
        // While in a party, the label shows the member count and the icon turns red.
        nav("\u266c",
            if (ListenParty.role == ListenParty.Role.NONE) I18n.text("Listen Together") else I18n.text("Listen Together \u00b7 ") + ListenParty.members.size,
            page === Page.PARTY, ListenParty.role != ListenParty.Role.NONE) { screen.go(Page.PARTY) }
        y += 4f

        section(I18n.text("MY PLAYLISTS"))

        // Playlists: smooth scroll + playlist cover thumbnails
        val rowH = 30f; val footerH = 92f
        listArea = LayoutBounds(side.x + 6f, y, side.width - 12f, side.bottom - footerH - y)
        // Always at least one row; a 200 px area gives 6 rows.
        val rows = maxOf(1, (listArea.height / rowH).toInt())
        val list = Library.playlists
        // With 10 playlists and 6 rows, scroll is limited to 0..4.
        scroll = scroll.coerceIn(0, maxOf(0, list.size - rows))
        scrollPos = ui.easeScroll(scrollPos, scroll, rows * 3)
        // The first owned playlist is shown with a heart and no cover. The value is -1 when none
        // is owned, so no row matches.
        val firstOwned = list.indexOfFirst { it.owned }
        // A scrollPos of 2.4 gives first 2 and frac 0.4, so rows start 12 px above the list top.
        val first = floor(scrollPos).toInt()
        val frac = scrollPos - first
        // While the menu is shown, the list stops 4 px above the menu's top, and the height never
        // goes negative.
        val listShown = if (menuNow != null)
            LayoutBounds(listArea.x, listArea.y, listArea.width, maxOf(0f, minOf(listArea.bottom, menuNow.y - 4f) - listArea.y))
        else listArea
        ui.beginClip(listShown)
        // The inclusive range draws one extra row to fill the partly visible slot at the bottom
        // while scrolling.
        for (r in 0..rows) {
            val i = first + r
            if (i < 0 || i >= list.size) continue
            val p = list[i]
            val row = LayoutBounds(listArea.x, listArea.y + (r - frac) * rowH, listArea.width, rowH - 2f)
            val key = "pl:${p.id}"
            val active = page === Page.PLAYLIST && ScreenState.opened?.id == p.id
            if (active) { newKey = key; newTarget = row }
            else if (ui.hover(row)) ui.card(row, Theme.CARD_HOVER, 9f)
            val liked = i == firstOwned
            val thumb = if (!liked && p.coverUrl.isNotEmpty()) CoverCache.playlistRounded(p, 0.25f) else null
            if (thumb != null) ui.drawCover(LayoutBounds(row.x + 9f, row.y + 5f, 18f, 18f), thumb)
            else ui.icon(if (liked) "\u2665" else "\u2261", row.x + 18f, row.y + 14f, 12f,
                if (liked || active) RED else Theme.TEXT_SECONDARY)
            val c = if (active) Theme.TEXT_PRIMARY else if (p.owned) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY
            ui.text(ui.trim(p.name, row.right - 8f - (row.x + 34f), 12f), row.x + 34f, row.y + 9f, 12f, c)
            // The hit area is cut to the visible region, so clipped parts of a row cannot be
            // clicked.
            ui.hits.add((row.intersect(listShown)) to { screen.openPlaylist(p, null) })
        }
        ui.endClip()
        // Shown only when the menu does not cover the message's first 18 px. Loading wins over the
        // logged-in check.
        if (list.isEmpty() && (menuNow == null || listArea.y + 18f < menuNow.y)) {
            val loggedIn = if (MusicSources.selected == MusicSource.NETEASE)
                NeteaseApi.loggedIn
            else NativeAccounts.get(MusicSources.selected) != null
            val msg = when {
                Library.playlistsLoading -> I18n.text("Loading...")
                loggedIn -> I18n.text("No playlists")
                else -> I18n.text("Log in to see your playlists")
            }
            ui.text(msg, x + 2f, listArea.y + 6f, 11f, Theme.TEXT_TERTIARY)
            if (Library.playlistsLoading) ui.progressBar(LayoutBounds(x + 2f, listArea.y + 24f, iw - 4f, 3f), null)
        }

        // Settings toggle
        val settingsY = side.bottom - footerH + 8f
        // The button is hidden unless the menu's top lies below the button's 32 px height.
        if (menuNow == null || menuNow.y > settingsY + 32f) {
            val sb = LayoutBounds(x, settingsY, iw, 32f)
            do {
                val o = settingsOn.x.coerceIn(0f, 1f)
                // The press kick moves settingsPress.x away from 0, so k departs from 1 and
                // springs back; b is scaled about the button's centre.
                val k = 1f + settingsPress.x * 0.12f
                val b = LayoutBounds(sb.x + sb.width * (1f - k) / 2f, sb.y + sb.height * (1f - k) / 2f, sb.width * k, sb.height * k)
                val base = if (ui.hover(sb)) Theme.CARD_HOVER else Theme.CARD
                ui.card(b, mix(base, RED.copy(a = 0.22f), o), 10f * k)
                if (o > 0.01f) ctx.drawShape(b, ShapeStyle(Color.TRANSPARENT, 10f * k, 1f, RED.copy(a = 0.6f * o)))
                val sCol = mix(Theme.TEXT_PRIMARY, RED, o)
                val sLabel = I18n.text("Settings")
                val size = 12f * k
                // Icon, gap and label width are summed so the group can be centred inside b.
                val sw = 14f * k + 6f * k + ui.width(sLabel, size, "Inter-SemiBold-cut.ttf")
                val sx = b.x + (b.width - sw) / 2f
                val cy = b.y + b.height / 2f
                ui.icon("\u2699", sx + 7f * k, cy, 14f * k, sCol)
                ui.text(sLabel, sx + 20f * k, cy - size * 0.39f - 0.5f, size, sCol, "Inter-SemiBold-cut.ttf")
            } while (false)
            // The hit uses the unscaled bounds, so the target does not change during the pop.
            ui.hits.add(sb to { settingsPress.v -= 7f; screen.toggleSettings() })
        }

        drawAccount(side)
        // drawAccount runs first so menuRect uses the chip just laid out, and the menu paints over
        // the account row.
        if (menuNow != null) drawSourceMenu(side, menuRect(side))

        // Saved for the next frame's drawSelectionPill; empty and null when nothing is active.
        selKey = newKey
        selTarget = newTarget
    }

    /**
     * Component-wise blend; t = 0.5 gives the midpoint of each channel.
     */
    private fun mix(a: Color, b: Color, t: Float): Color =
        Color(lerp(a.r, b.r, t), lerp(a.g, b.g, t), lerp(a.b, b.b, t), lerp(a.a, b.a, t))

    private fun loggedIn(src: MusicSource): Boolean =
        if (src == MusicSource.NETEASE) NeteaseApi.loggedIn
        else NativeAccounts.get(src) != null

    private fun drawAccount(side: LayoutBounds) {
        // Account row sits at the sidebar bottom, with a 28 px avatar on its left.
        val ub = LayoutBounds(side.x + 6f, side.bottom - 46f, side.width - 12f, 40f)
        val av = LayoutBounds(ub.x + 6f, ub.y + 6f, 28f, 28f)
        val src = MusicSources.selected
        val native = src != MusicSource.NETEASE
        val nativeAccount = if (native) NativeAccounts.get(src) else null

        // Source switch chip.
        val chipLabel = I18n.text(src.label)
        // The 26 px covers the padding and the swap icon; the chip is right-aligned 6 px inside
        // the row.
        val chipW = ui.width(chipLabel, 10f, "Inter-Medium-cut.ttf") + 26f
        val chip = LayoutBounds(ub.right - chipW - 6f, ub.y + 9f, chipW, 22f)
        ui.card(chip, if (menuOpen || ui.hover(chip)) Theme.CARD_HOVER else Theme.CARD, 7f)
        ui.text(chipLabel, chip.x + 8f, chip.y + 7f, 10f,
            if (menuOpen) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
        ui.icon("\u21c4", chip.right - 10f, chip.y + 11f, 10f, Theme.TEXT_SECONDARY)
        chipRect = chip
        // Listed in menuRects so isMenuHit treats the chip as part of the menu.
        menuRects.add(chip)
        ui.hits.add(chip to { menuOpen = !menuOpen })

        // Space left for the name between the avatar and the chip.
        val textW = chip.x - 8f - (av.right + 10f)
        if (if (native) nativeAccount != null else NeteaseApi.loggedIn) {
            // The !! here relies on the branch condition: for these sources it is entered only
            // when nativeAccount is non-null.
            val aurl = if (native) nativeAccount!!.avatarUrl else NeteaseApi.avatarUrl
            // Native avatars are cached per source, user and URL; NetEase avatars are keyed by
            // user id only.
            val akey = if (native) "u:${src.key}:${nativeAccount!!.userId}:$aurl"
                       else "u:${NeteaseApi.userId}"
            ui.drawCover(av, if (aurl.isNotEmpty()) CoverCache.get(akey, aurl) else null, 14f)
            val who = if (native) nativeAccount!!.nickname.ifEmpty { "${I18n.text(src.label)} \u00b7 ${nativeAccount.userId}" }
            else NeteaseApi.nickname.ifEmpty { I18n.text("Logged in") }
            // The badge width is reserved before trimming so the name and badge together fit
            // textW.
            val badge = if (native && nativeAccount!!.concept) " \u00b7 ${I18n.text("Lite")}" else ""
            val bw = if (badge.isEmpty()) 0f else ui.width(badge, 12f)
            val shown = ui.trim(who, textW - bw, 12f)
            ui.text(shown, av.right + 10f, ub.y + 14f, 12f, Theme.TEXT_PRIMARY)
            if (badge.isNotEmpty()) ui.text(badge, av.right + 10f + ui.width(shown, 12f), ub.y + 14f, 12f, Theme.TEXT_SECONDARY)
        } else {
            val label = ui.trim(I18n.text("Log in"), textW, 12f, "Inter-SemiBold-cut.ttf")
            // The clickable area spans from the avatar to 10 px past the label, capped 6 px before
            // the chip.
            val lb = LayoutBounds(ub.x + 2f, ub.y + 3f, minOf(chip.x - 6f, av.right + 10f + ui.width(label, 12f, "Inter-SemiBold-cut.ttf") + 10f) - (ub.x + 2f), 34f)
            if (ui.hover(lb)) ui.card(lb, Theme.CARD_HOVER, 10f)
            ui.ctx.drawShape(av, ShapeStyle(Theme.TRACK, 14f))
            ui.icon("?", av.x + 14f, av.y + 14f, 12f, Theme.TEXT_SECONDARY)
            ui.text(label, av.right + 10f, ub.y + 14f, 12f, RED, "Inter-SemiBold-cut.ttf")
            ui.hits.add(lb to { menuOpen = false; screen.login.open() })
        }
    }

    /**
     * Panel height is 8 px of padding, one row per source, an optional 9 px gap plus a log-out
     * row, and 8 px more. With three sources and a login this gives 145 px. The bottom edge sits 6
     * px above the account row.
     */
    private fun menuTop(side: LayoutBounds): Float {
        val src = MusicSources.selected
        val h = 8f + MusicSource.values().size * MENU_ITEM_H +
            (if (loggedIn(src)) 9f + MENU_ITEM_H else 0f) + 8f
        return side.bottom - 46f - 6f - h
    }

    // Source menu open/close: a damped spring per axis, sub-stepped at 240 Hz.
    private fun stepMenu(frameDt: Float) {
        // Closing uses one stiff, heavily damped spring on both axes. Opening gives height a
        // softer spring than width, so the panel widens first and then bounces open vertically.
        val target = if (menuOpen) 1f else 0f
        val kw = if (menuOpen) 320f else 560f; val dw = if (menuOpen) 23f else 48f
        val kh = if (menuOpen) 210f else 560f; val dh = if (menuOpen) 16f else 48f
        var left = frameDt
        while (left > 0f) {
            // Each step is at most 1/240 s, so a 50 ms frame runs 12 updates. Velocity is updated
            // before position within each step.
            val dt = minOf(left, 1f / 240f); left -= dt
            vw += ((target - sw) * kw - vw * dw) * dt; sw += vw * dt
            vh += ((target - sh) * kh - vh * dh) * dt; sh += vh * dt
        }
        // Snaps to rest once nearly closed, so menuVisible turns false and no tiny panel lingers.
        if (!menuOpen && sw < 0.004f && sh < 0.004f) { sw = 0f; sh = 0f; vw = 0f; vh = 0f }
    }
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    private fun menuRect(side: LayoutBounds): LayoutBounds {
        val top = menuTop(side)
        val full = LayoutBounds(side.x + 6f, top, side.width - 12f, side.bottom - 46f - 6f - top)
        val c = chipRect
        // Width and height animate independently — sh progress drives vertical
        // expansion (with bouncy overshoot from vh's spring) while sw drives width.
        val right = lerp(c.right, full.right, sw.coerceIn(0f, 1f))
        val bottom = lerp(c.bottom, full.bottom, sh.coerceIn(0f, 1f))
        val w = maxOf(1f, lerp(c.width, full.width, sw))
        val h = maxOf(1f, lerp(c.height, full.height, sh))
        return LayoutBounds(right - w, bottom - h, w, h)
    }

    private fun drawSourceMenu(side: LayoutBounds, menu: LayoutBounds) {
        val ctx = ui.ctx
        val current = MusicSources.selected
        val all = MusicSource.values()
        val itemH = MENU_ITEM_H
        val canLogOut = loggedIn(current)
        // Rows are laid out against the final panel position; the clip to the animated rect hides
        // whatever lies outside it.
        val full = LayoutBounds(side.x + 6f, menuTop(side), side.width - 12f, 0f)
        // Corner radius and edge softness shrink with a small panel; a 20 px tall panel gets
        // radius 10.
        val r = minOf(14f, menu.height / 2f)
        val edge = minOf(12f, minOf(menu.width, menu.height) / 3f)
        ctx.drawGlass(menu, MENU_GLASS.copy(cornerRadius = r, edgeSoftness = edge, blurRadius = edge))
        ctx.drawShape(menu, ShapeStyle(Color.TRANSPARENT, r, 1f, Color(1f, 1f, 1f, 0.10f)))
        // Row contents fade in while the panel opens.
        val content = ((sh - 0.35f) / 0.5f).coerceIn(0f, 1f)
        // No rows or hits are registered until the panel is open and mostly expanded.
        val interactive = menuOpen && sh > 0.85f
        if (interactive) menuRects.add(menu)
        val hits = mutableListOf<Pair<LayoutBounds, () -> Unit>>()
        ui.beginClip(menu)
        var y = full.y + 8f; var i = 0
        // Row i gets alpha content*1.4 - 0.12*i, so content 0.5 gives 0.7 and 0.58 for the first
        // two rows. Each row starts up to 8 px lower and slides up as it appears.
        fun rowAt(): Pair<LayoutBounds, Float> {
            // Staggered fade — each later row starts later.
            val a = (content * 1.4f - i * 0.12f).coerceIn(0f, 1f); i++
            return LayoutBounds(full.x + 6f, y + (1f - a) * 8f, full.width - 12f, itemH - 2f) to a
        }
        for (src in all) {
            val (row, a) = rowAt(); y += itemH
            val on = src == current
            ctx.pushOpacity(a)
            if (on) ui.card(row, RED.copy(a = 0.20f), 8f)
            else if (interactive && ui.hover(row)) ui.card(row, Theme.CARD_HOVER, 8f)
            if (loggedIn(src)) ctx.drawShape(LayoutBounds(row.x + 10f, row.y + row.height / 2f - 3f, 6f, 6f),
                ShapeStyle(Theme.GREEN, 3f))
            ui.text(I18n.text(src.label), row.x + 24f, row.y + 9f, 12f,
                if (on) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY,
                if (on) "Inter-SemiBold-cut.ttf" else "Inter-Medium-cut.ttf")
            ctx.popOpacity()
            // Hits are collected locally and inserted ahead of the others at the end.
            if (interactive) { menuRects.add(row); hits.add(row to { menuOpen = false; screen.selectSource(src) }) }
        }
        if (canLogOut) {
            // Matches the 9 px gap that menuTop adds for the log-out row.
            y += 9f // spacing without consuming an index
            // The log-out row takes the next index, so it fades in last.
            val (row0, a) = rowAt()
            ctx.pushOpacity(a)
            ctx.drawShape(LayoutBounds(full.x + 12f, row0.y - 5f, full.width - 24f, 1f),
                ShapeStyle(Color(1f, 1f, 1f, 0.08f), 0.5f))
            if (interactive && ui.hover(row0)) ui.card(row0, Theme.CARD_HOVER, 8f)
            ui.text(I18n.text("Log out"), row0.x + 24f, row0.y + 9f, 12f, Theme.TEXT_TERTIARY, "Inter-Medium-cut.ttf")
            ctx.popOpacity()
            if (interactive) {
                menuRects.add(row0)
                hits.add(row0 to {
                    menuOpen = false
                    // The menu closes before logging out; any failure shows a status message
                    // instead of propagating.
                    try {
                        if (current == MusicSource.NETEASE) NeteaseApi.logout()
                        else NativeAccounts.logout(current)
                        Library.refreshAll()
                    } catch (e: Exception) { Library.showStatus("Unable to clear the saved login. Please try again.") }
                })
            }
        }
        ui.endClip()
        // Added after the rows, so a row under the pointer comes first in the list.
        if (interactive) hits.add(menu to {}) // swallow clicks inside the panel
        ui.hits.addAll(0, hits) // menu hits go before all others
    }

    // A small glass pill highlight that slides and resizes between sidebar items.
    private fun drawSelectionPill(side: LayoutBounds) {
        val now = System.currentTimeMillis()
        val tgt = selTarget
        // When the pill is faded out or has no key, it jumps straight to the target with no slide.
        if (tgt != null && (pillAlpha < 0.02f || pillKey.isEmpty())) {
            pillTop = tgt.y; pillBot = tgt.bottom; pillKey = selKey; pillAt = 0
        } else if (tgt != null && selKey != pillKey) {
            pillFromTop = pillTop; pillFromBot = pillBot
            pillDown = tgt.y > pillTop; pillAt = now; pillKey = selKey
        }
        if (tgt != null && pillAt != 0L) {
            val e = (now - pillAt).toFloat()
            // The leading edge arrives in 220 ms and the trailing edge in 380 ms, so the pill
            // stretches in the direction of travel.
            val pt = e / if (pillDown) 380f else 220f
            val pb = e / if (pillDown) 220f else 380f
            pillTop = pillFromTop + (tgt.y - pillFromTop) * ui.easeOut(pt)
            pillBot = pillFromBot + (tgt.bottom - pillFromBot) * ui.easeOut(pb)
            if (pt >= 1f && pb >= 1f) pillAt = 0
        } else if (tgt != null) { pillTop = tgt.y; pillBot = tgt.bottom }
        // Alpha steps by ui.frameDt/120 per frame, clamped to 0..1.
        pillAlpha = if (tgt != null) minOf(1f, pillAlpha + ui.frameDt / 120f)
                    else maxOf(0f, pillAlpha - ui.frameDt / 120f)
        // Clearing the key after a full fade makes the next target snap rather than slide.
        if (tgt == null && pillAlpha <= 0f) pillKey = ""
        if (pillAlpha > 0.01f && pillBot - pillTop > 2f) {
            ui.ctx.pushOpacity(pillAlpha)
            ui.ctx.drawGlass(LayoutBounds(side.x + 6f, pillTop, side.width - 12f, pillBot - pillTop), Theme.GLASS_SELECTION)
            ui.ctx.popOpacity()
        }
    }

    // Key codes: 1 Esc, 28/156 Enter, 14 Backspace, 47 V, 30 A.
    fun keyTyped(typedChar: Char, keyCode: Int): Boolean {
        // Escape closes an open menu first and is consumed even when the search box has focus.
        if (menuOpen && keyCode == Keys.ESCAPE) { menuOpen = false; return true }
        // Keys pass through only when the search box is unfocused; every branch below reports the
        // key as handled.
        if (!searchFocused) return false
        if (keyCode == Keys.ESCAPE) searchFocused = false
        else if (keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER) { searchPress.v -= 6f; screen.doSearch() }
        else if (keyCode == Keys.BACK) { if (searchText.isNotEmpty()) searchText = searchText.dropLast(1) }
        else if (DangoClient.platform.ctrlDown && keyCode == Keys.V) searchText = (searchText + DangoClient.platform.clipboard.replace(Regex("[\\r\\n]"), " ")).take(80)
        else if (DangoClient.platform.ctrlDown && keyCode == Keys.A) searchText = ""
        else if (Keys.isAllowedChar(typedChar)) searchText = (searchText + typedChar).take(80)
        return true
    }
}
