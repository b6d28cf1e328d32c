package me.oblario.dango.musicui

import me.oblario.dango.DangoClient
import me.oblario.dango.i18n.I18n
import me.oblario.dango.music.CoverCache
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.platform.Keys
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * The track list (list view and coverflow) shared by the playlist, queue and search pages, plus
 * its header: playlist title & counts, the cover/track view toggle, the track filter, locate, the
 * inline scrollbar, and the play-from behaviour.
 *
 * Owns the state that only these pages use: scroll, the coverflow target/position, the filter text
 * and its cache, and the list↔covers morph. Everything it draws routes through the shared [ui].
 */
class TracksPage(private val screen: MusicScreen) {

    private val ui = screen.ui

    /** The scrollable content area, recorded each frame so wheel / keys can scroll it. */
    var area: LayoutBounds = LayoutBounds()

    /** Case / whitespace-insensitive substring filter over track name + artists. */
    var filterText = ""
    var filterFocused = false
    /** The filter box's bounds this frame. Reset to zero-size on pages without a filter, so stale
     *  bounds can't steal a click. */
    var filterRect: LayoutBounds = LayoutBounds()
        private set
    private var filterCacheSrc: List<NeteaseTrack>? = null
    private var filterCacheKey = ""
    private var filterCache: List<Pair<Int, NeteaseTrack>> = emptyList()

    /** Scroll of the track list, in rows. */
    private var scroll = 0
    /** Smooth scroll *position*: eases toward the discrete [scroll] target so the list slides. */
    private var listPos = 0f
    /** Rows the track list shows at once, as of the last frame it was drawn. */
    var listRows = 10
        private set

    /** Inline scrollbar geometry + drag state, written by [drawScrollbar]. */
    private var sbTrack = LayoutBounds()
    private var sbTotal = 0  // 0 = no scrollbar drawn this frame → never captures clicks
    var sbDragging = false
        private set
    private var sbGrab = 0f

    /** Row flash after locate: the track key + start time. */
    private var flashId = ""
    private var flashAt = 0L
    /** Coverflow target index + smooth (eased) position. */
    private var cfTarget = 0
    private var cfPos = 0f

    /** 0..1: list↔covers toggle pill position (a spring, so it overshoots a little). */
    private val viewPill = Spring(300f, 23f, if (ScreenState.coverView) 1f else 0f)
    /** Progress of the list↔covers crossfade (the whole list, not row-by-row); springs to 1. */
    private val viewFade = Spring(210f, 24f, 1f)
    private var lastCover = ScreenState.coverView
    /** The view being crossfaded away from while [viewFade] runs; null when no morph. */
    private var viewFrom: Boolean? = null

    // ── Loading progress bar spring (tracks ease toward the real fraction) ──
    private var loadKey = -1L
    private var loadBar = Spring(160f, 24f)

    /** Is this one of the track pages (playlist / search / queue)? */
    private val tracksPage get() =
        ScreenState.page.let { it == Page.PLAYLIST || it == Page.SEARCH || it == Page.QUEUE }

    /** Animate the coverflow each frame, easing the smooth position toward the discrete target. */
    fun tick() {
        // The eased position follows the raw target. Clamping happens only when the coverflow
        // draws.
        cfPos = ui.approach(cfPos, cfTarget.toFloat(), 90f)
        // Snaps once within 0.001, so the easing settles exactly on the index.
        if (abs(cfTarget - cfPos) < 0.001f) cfPos = cfTarget.toFloat()
    }

    /** Reset this frame's scrollbar bookkeeping before any page is drawn; [drawScrollbar] sets it
     *  again when a list is drawn. Skipped mid-drag so the scrollbar doesn't detach from the
     *  pointer. */
    fun beginFrame() {
        // With sbTotal at 0, scrollbarDown's `sbTotal <= listRows` test fails, so a page without a
        // list never starts a drag.
        if (!sbDragging) sbTotal = 0
    }

    fun onPageChanged() {
        // The new page renders at its scroll target instead of easing over from the previous
        // page's position.
        listPos = scroll.toFloat()
    }

    /** Scroll the list back to the top. */
    fun resetScroll() {
        scroll = 0
    }

    fun resetCoverflow() {
        cfTarget = 0
        cfPos = 0f
    }

    /**
     * Scroll a track page: one cover per call in the coverflow view (direction from [wheel]),
     * otherwise [rows] rows in the list view.
     */
    fun scroll(wheel: Int, rows: Int) {
        if (ScreenState.coverView) cfTarget += if (wheel > 0) -1 else 1
        else scroll += rows
    }

    // ── Track-page resolution ──

    /** Title + tracks for the current track page (null tracks → no list). */
    fun currentTracks(): Pair<String, List<NeteaseTrack>?> = when (ScreenState.page) {
        Page.SEARCH -> "\"${ScreenState.lastQuery}\"" to Library.searchResults
        Page.QUEUE -> I18n.text("Now Playing") to MusicPlayer.queue
        Page.PLAYLIST -> ScreenState.opened.let { p ->
            // Personal FM with its radio running shows the live queue instead of the cached tracks.
            val tracks = when {
                p == null -> null
                // The same id is checked in radio(). Both checks have to agree for the live queue
                // and the radio pump to line up.
                p.id == NeteaseApi.FM && MusicPlayer.radio != null -> MusicPlayer.queue
                else -> Library.tracks(p.id)
            }
            (p?.name ?: "") to tracks
        }
        else -> "" to null
    }

    /** Lower-cased, spaces removed: the form the filter compares. */
    private fun norm(s: String) = s.lowercase().replace(" ", "")

    /** Filtered tracks with their original index. Memoized on (src, filterText) so the per-row
     *  draw loop doesn't re-normalize every name every frame. */
    private fun shown(all: List<NeteaseTrack>): List<Pair<Int, NeteaseTrack>> {
        val key = norm(filterText)
        // The source list is compared by reference. A new list instance always re-filters, even
        // when its contents are equal.
        if (all === filterCacheSrc && key == filterCacheKey) return filterCache
        filterCacheSrc = all
        filterCacheKey = key
        // Each entry keeps its index in the unfiltered list. Row numbers and playFrom both use
        // that index, so a filtered row still plays the right song and shows its real position.
        filterCache = if (key.isEmpty()) all.mapIndexed { i, t -> i to t }
        else all.mapIndexedNotNull { i, t ->
            (t to norm(t.name)).takeIf { (_, name) ->
                name.contains(key) || t.artists.any { norm(it).contains(key) }
            }?.first?.let { i to it }
        }
        return filterCache
    }

    /** Clear the filter text and blur the filter box. */
    fun clearFilter() {
        filterText = ""
        filterFocused = false
    }

    /** Start playing from track index [index] of [all] (its FULL list). On the queue page →
     *  jump to that position; otherwise queue the whole list from there. Personal FM also
     *  passes its radio pump. */
    private fun playFrom(all: List<NeteaseTrack>, index: Int) {
        // On the queue page, the index is a position in the queue itself, so playback jumps there
        // instead of replacing the queue.
        if (ScreenState.page == Page.QUEUE) MusicPlayer.playIndex(index)
        else MusicPlayer.playQueue(all, index, radio())
    }

    /** The endless-radio pump for this page's track list, or null. Only Personal FM on the
     *  NetEase source has one. */
    private fun radio(): (() -> List<NeteaseTrack>)? =
        if (ScreenState.page == Page.PLAYLIST && ScreenState.opened?.id == NeteaseApi.FM &&
            MusicSources.selected == MusicSource.NETEASE) NeteaseApi::personalFm else null

    /** "Locate": scroll so the now-playing track is in view and glows. If it isn't in the
     *  visible list because of the filter, clear the filter rather than report the current song
     *  as missing. No-op for another playlist's song. */
    private fun locateCurrent() {
        val (_, all) = currentTracks()
        val tracks = all ?: return
        val cur = MusicPlayer.current ?: return
        var list = shown(tracks)
        var idx = list.indexOfFirst { it.second.key == cur.key }
        // The song may exist only behind the filter. Clearing it and searching again avoids
        // treating a hidden song as absent.
        if (idx < 0 && filterText.isNotEmpty()) {
            clearFilter()
            list = shown(tracks)
            idx = list.indexOfFirst { it.second.key == cur.key }
        }
        if (idx < 0) return  // not this page's list at all (another playlist's song) → nothing to do
        // Centers the row in the viewport. For example, idx 30 with 10 rows gives scroll 25. Only
        // the low end is clamped here; the next list draw clamps the high end.
        scroll = (idx - listRows / 2).coerceAtLeast(0)
        // The coverflow jumps straight to the song instead of easing across the list.
        cfTarget = idx
        cfPos = idx.toFloat()
        flashId = cur.key
        flashAt = System.currentTimeMillis()
    }

    /** Is the now-playing track present in the (unfiltered) current list? Drives the Locate button,
     *  which stays when the song is hidden by the filter — that's exactly when it's needed. */
    private fun currentInList(): Boolean {
        val cur = MusicPlayer.current ?: return false
        // Checks the unfiltered list, so the button stays while the filter hides the song.
        return currentTracks().second?.any { it.key == cur.key } == true
    }

    /** Land the coverflow on the playing song within the currently-shown (possibly filtered) set —
     *  so a mid-list song opens the covers from the middle, its neighbours fanning either side. */
    fun focusCurrentInCoverflow() {
        val (_, d) = currentTracks()
        val all = d ?: return
        val list = shown(all)
        val idx = MusicPlayer.current?.let { c -> list.indexOfFirst { it.second.key == c.key } } ?: -1
        // Falls back to the first cover when nothing is playing or the song isn't in the shown
        // set.
        cfTarget = if (idx >= 0) idx else 0
        cfPos = cfTarget.toFloat()
    }

    // ── Body ──

    /** The full track page: header + the list / coverflow morph. */
    fun draw(page: LayoutBounds) {
        val (title, d) = currentTracks()
        val y = page.y
        var headerH = 62f
        ui.headerAnim { headerH = drawHeader(page, title, d) }
        area = LayoutBounds(page.x, y + headerH, page.width, page.bottom - (y + headerH))

        val tracks = d ?: return
        val list = shown(tracks)
        // An empty list with no filter still falls through and draws the empty views.
        if (list.isEmpty() && filterText.isNotEmpty()) {
            ui.text(I18n.format("No songs match \"%s\"", filterText), area.x + 12f, area.y + 20f, 12f, Theme.TEXT_TERTIARY)
            return
        }
        drawViews(area, tracks, list)
    }

    /** Crossfade between the list (false) and covers (true) views as a whole. */
    private fun drawViews(area: LayoutBounds, tracks: List<NeteaseTrack>, list: List<Pair<Int, NeteaseTrack>>) {
        val cover = ScreenState.coverView
        // A view change restarts the fade from rest at 0 and remembers the view being left.
        if (cover != lastCover) { viewFrom = lastCover; lastCover = cover; viewFade.x = 0f; viewFade.v = 0f }
        val t = viewFade.tick(1f)
        val from = viewFrom
        // Below 0.999 the morph is still drawn. Past it, viewFrom is cleared and only the current
        // view is drawn.
        if (from != null && t < 0.999f) {
            // Blend the two views over the morph: the outgoing view fades out while the incoming
            // fades in, with a gentle parallax slide (covers <-> list) for direction.
            val dir = if (cover) 1f else -1f
            // The outgoing view fades 1.6× faster than the incoming one rises. It is fully gone by
            // t = 0.625, so the two views overlap only early in the morph.
            val outA = (1f - t * 1.6f).coerceIn(0f, 1f)
            if (outA > 0.01f) {
                // Hits are recorded while the outgoing view draws, then truncated back to this
                // count. Only the incoming view's hits survive.
                val h0 = ui.hits.size
                ui.shifted(-dir * 36f * t.coerceIn(0f, 1f), 0f, outA) {
                    drawView(from, area, tracks, list)
                }
                // the fading-out view stays unclickable
                while (ui.hits.size > h0) ui.hits.removeAt(ui.hits.size - 1)
            }
            ui.shifted(dir * 36f * (1f - t), 0f, t.coerceIn(0f, 1f)) {
                drawView(cover, area, tracks, list)
            }
            return
        }
        viewFrom = null
        if (cover) ui.itemAnim(0) { drawCoverflow(area, tracks, list) }
        else drawTrackList(area, tracks, list)
    }

    private fun drawView(cover: Boolean, area: LayoutBounds, tracks: List<NeteaseTrack>, list: List<Pair<Int, NeteaseTrack>>) {
        if (cover) drawCoverflow(area, tracks, list) else drawTrackList(area, tracks, list)
    }

    /** Is the current playlist still loading (a partial set is showing)? */
    private fun partiallyLoaded(): Boolean {
        val p = ScreenState.opened
        return ScreenState.page == Page.PLAYLIST && p != null && Library.loadingTracks(p.id)
    }

    /** [loaded, total] songs for the current playlist, or null when not loading. */
    private fun loadingProgress(): IntArray? {
        val p = ScreenState.opened
        return if (p != null) Library.trackProgress(p.id) else null
    }

    /**
     * Page header: (back, cover +) title, counts, play-all, and the right-side controls.
     * Returns the header's height.
     */
    private fun drawHeader(page: LayoutBounds, title: String, tracks: List<NeteaseTrack>?): Float {
        val ctx = ui.ctx
        var x = page.x; val y = page.y
        var headerH = 62f
        if (ScreenState.backPage != null) {
            val b = LayoutBounds(x, y + 2, 28f, 28f)
            ctx.drawShape(b, ShapeStyle(if (ui.hover(b)) Theme.CARD_HOVER else Theme.CARD, 14f))
            ui.icon("\u25c0", b.x + 13.5f, b.y + 14, 10f, Theme.TEXT_PRIMARY); ui.hits.add(b to { screen.goBack() })
            x += 40f
        }
        val p = ScreenState.opened
        if (ScreenState.page == Page.PLAYLIST && p != null) {
            val cv = LayoutBounds(x, y, 96f, 96f)
            ui.drawCover(cv, CoverCache.playlistRounded(p, 0.1f), 12f)
            x = cv.right + 18f; headerH = 112f
        }
        val header = when (ScreenState.page) {
            Page.SEARCH -> I18n.format("Search  \"%s\"", ScreenState.lastQuery)
            Page.QUEUE -> I18n.text("Now Playing")
            else -> title
        }
        val segW = 132f  // fixed list/covers toggle width
        // Fit the title between the left edge and the toggle.
        ui.text(ui.trim(header, page.right - segW - 24f - x, 22f, "InterDisplay-Bold-cut.ttf"), x, y + 4f, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
        val s1 = when {
            ScreenState.page == Page.SEARCH && Library.searching -> I18n.text("Searching...")
            ScreenState.page == Page.SEARCH && tracks.isNullOrEmpty() ->
                if (Library.searchError.isNotEmpty()) I18n.text("Search failed: ") + I18n.message(Library.searchError) else I18n.text("No results")
            ScreenState.page == Page.QUEUE && tracks.isNullOrEmpty() -> I18n.text("Nothing in the queue yet")
            tracks == null || partiallyLoaded() -> loadingProgress()?.takeIf { it[1] > 0 }
                ?.let { I18n.format("Loaded %d of %d songs", it[0], it[1]) } ?: I18n.text("Loading...")
            filterText.isNotEmpty() -> I18n.format("%d of %d songs", shown(tracks).size, tracks.size)
            else -> I18n.format("%d songs", tracks.size)
        }
        ui.text(s1, x, y + 34f, 11f, Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf")
        val partial = tracks != null && partiallyLoaded()
        // While a playlist loads, show a progress bar under the counts (real fraction, eased).
        if ((tracks == null || partial) && ScreenState.page != Page.SEARCH && ScreenState.page != Page.QUEUE) {
            val pr = loadingProgress()
            val key = ScreenState.opened?.id ?: 0L
            // A new playlist gets a fresh spring, so the bar doesn't ease over from the previous
            // playlist's fraction.
            if (key != loadKey) { loadKey = key; loadBar = Spring(160f, 24f) }
            // Total must be positive before dividing. Otherwise the bar gets null.
            val target = pr?.takeIf { it[1] > 0 }?.let { (it[0].toFloat() / it[1]).coerceIn(0f, 1f) }
            // Only animate once there's a real fraction; without one the bar gets null.
            val bar = target?.let { loadBar.tick(it) }
            // When tracks are showing, the bar sits to the right of Play all. Label width + 44
            // matches the button's width, plus a 14 px gap.
            val loadX = if (partial) x + ui.width(I18n.text("Play all"), 12f, "Inter-SemiBold-cut.ttf") + 44f + 14f else x
            val loadY = if (partial) y + (if (headerH > 100f) 64f else 52f) + 7f else y + 54f
            ui.progressBar(LayoutBounds(loadX, loadY, 180f, 4f), bar)
        }
        // Play-all button (any non-empty list except the queue).
        if (!tracks.isNullOrEmpty() && ScreenState.page != Page.QUEUE) {
            val label = I18n.text("Play all")
            val pb = LayoutBounds(x, y + (if (headerH > 100f) 64f else 52f) - 6, ui.width(label, 12f, "Inter-SemiBold-cut.ttf") + 44f, 30f)
            ctx.drawShape(pb, ShapeStyle(if (ui.hover(pb)) RED.copy(a = 0.85f) else RED, 15f))
            ui.icon("\u25b6", pb.x + 17, pb.y + 15, 11f, Theme.TEXT_PRIMARY)
            ui.text(label, pb.x + 30, pb.y + 9, 12f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
            ui.hits.add(pb to {
                // The list is non-empty here, so `indices.random()` has a range to pick from. With
                // a radio pump, play always starts at the first track, even with shuffle on.
                MusicPlayer.playQueue(tracks, if (MusicPlayer.shuffle && radio() == null) tracks.indices.random() else 0, radio())
            })
            // With no cover (62 px header), the header grows to fit the button row.
            if (headerH < 100f) headerH = 92f
        }
        // Right: [Locate] + [filter] + [list | covers] toggle, right-aligned within the page.
        val seg = LayoutBounds(page.right - segW, y + 4, segW, 26f)
        ui.card(seg, Theme.CARD, 13f)
        val half = LayoutBounds(seg.x, seg.y, segW / 2f, seg.height)
        val other = LayoutBounds(seg.x + segW / 2f, seg.y, segW / 2f, seg.height)
        val coverView = ScreenState.coverView
        // Only the inactive half gets a hover highlight.
        if (ui.hover(if (coverView) half else other)) ui.card(if (coverView) half else other, Theme.CARD_HOVER, 13f)
        // The active pill springs side-to-side, stretching with its speed.
        val pill = viewPill.tick(if (coverView) 1f else 0f)
        // Stretch grows with spring speed and is capped at 14 px.
        val stretch = min(14f, abs(viewPill.v) * 5f)
        // The clamp lets the spring's overshoot show by at most 6% of a half. Moving right, the
        // rect starts `stretch` further left, so the stretch always trails the direction of
        // motion.
        val px = seg.x + pill.coerceIn(-0.06f, 1.06f) * half.width - if (viewPill.v > 0) stretch else 0f
        ctx.drawShape(LayoutBounds(px, seg.y, half.width + stretch, seg.height), ShapeStyle(RED, 13f))
        val on = pill.coerceIn(0f, 1f)
        ui.text(I18n.text("List"), half.x + (half.width - ui.width(I18n.text("List"), 12f, "Inter-Medium-cut.ttf")) / 2f, half.y + 8f, 12f, mixColor(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, 1f - on), "Inter-Medium-cut.ttf")
        ui.text(I18n.text("Covers"), other.x + (other.width - ui.width(I18n.text("Covers"), 12f, "Inter-Medium-cut.ttf")) / 2f, other.y + 8f, 12f, mixColor(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, on), "Inter-Medium-cut.ttf")
        // Each half only toggles when it isn't already the active view, so clicking the active
        // side does nothing.
        ui.hits.add(half to { if (ScreenState.coverView) screen.toggleCoverView() }); ui.hits.add(other to { if (!ScreenState.coverView) screen.toggleCoverView() })
        var rightX = seg.x - 10f
        // Locate — jump to the now-playing track (only when it's actually on this page).
        if (currentInList()) {
            val label = I18n.text("Locate")
            val lw = ui.width(label, 11f, "Inter-Medium-cut.ttf") + 34f
            val lb = LayoutBounds(rightX - lw, y + 4, lw, 26f)
            ui.card(lb, if (ui.hover(lb)) Theme.CARD_HOVER else Theme.CARD, 13f)
            ui.icon("\u25ce", lb.x + 14, lb.y + 13, 11f, RED)  // ◎ target
            ui.text(label, lb.x + 25, lb.y + 8, 11f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
            ui.hits.add(lb to { locateCurrent() })
            rightX = lb.x - 10f
        }
        // Filter box (track pages with a list, not search)
        if (tracks != null && ScreenState.page != Page.SEARCH) {
            drawFilter(rightX, y)
        } else filterRect = LayoutBounds()  // no filter on this page
        return headerH
    }

    /** The filter box: a magnifier, the live text, and a × to clear. [rightX] is where it ends. */
    private fun drawFilter(rightX: Float, y: Float) {
        val ctx = ui.ctx
        val fw = 190f
        filterRect = LayoutBounds(rightX - fw, y + 4, fw, 26f)
        ui.card(filterRect, if (filterFocused) Theme.CARD_HOVER else Theme.CARD, 13f)
        if (filterFocused) ctx.drawShape(filterRect, ShapeStyle(Color.TRANSPARENT, 13f, 1f, RED))
        // magnifier glyph: a ring + handle, both drawn as shapes
        ctx.drawShape(LayoutBounds(filterRect.x + 10, filterRect.y + 8, 8f, 8f), ShapeStyle(Color.TRANSPARENT, 4f, 1.3f, Theme.TEXT_SECONDARY))
        ctx.drawShape(LayoutBounds(filterRect.x + 16.5f, filterRect.y + 15, 4f, 1.5f), ShapeStyle(Theme.TEXT_SECONDARY, 0.75f))
        val caret = if (filterFocused && caretVisible()) "|" else ""
        val placeholder = filterText.isEmpty() && !filterFocused
        var shownText = if (placeholder) I18n.text("Filter this list...") else filterText + caret
        // Clip to the room left of the icon/clear; trim the head so the tail (caret) stays visible.
        val maxW = filterRect.width - 30f - (if (filterText.isNotEmpty()) 18f else 0f)
        // Drops leading characters until the text fits, keeping at least one, so the caret end
        // stays in view.
        while (shownText.length > 1 && ui.width(shownText, 11f) > maxW) shownText = shownText.substring(1)
        ui.text(shownText, filterRect.x + 26f, filterRect.y + 8f, 11f,
            if (placeholder) Theme.TEXT_TERTIARY else Theme.TEXT_PRIMARY)
        // Clicking the box focuses it and blurs the sidebar search.
        ui.hits.add(filterRect to { filterFocused = true; screen.sidebar.searchFocused = false })
        // clear ✕ appears once there's text
        if (filterText.isNotEmpty()) {
            val xb = LayoutBounds(filterRect.right - 22, filterRect.y + 4, 18f, 18f)
            if (ui.hover(xb)) ctx.drawShape(xb, ShapeStyle(Theme.CARD_HOVER, 9f))
            ui.icon("\u00d7", xb.x + 9, xb.y + 9, 11f, Theme.TEXT_SECONDARY)
            ui.hits.add(0, xb to { clearFilter() })   // first hit: it sits on top of the focus box
        }
    }

    // ── Inline scrollbar (list view) ──

    /** The scrollbar thumb rect for this frame, from the track rect + total/rows. */
    private fun thumbOf(track: LayoutBounds, total: Int, rows: Int): LayoutBounds {
        // Thumb height is proportional to the visible share, with a 28 px minimum. For example, a
        // 432 px track with 10 of 100 rows gives 43.2 px. Both max() calls keep the divisions off
        // zero.
        val h = max(28f, track.height * rows / max(total, 1))
        val maxScroll = max(1, total - rows)
        // While grabbing, track the live target (1:1 with the pointer); otherwise render the
        // smooth position so wheel / paging / resize ease instead of snapping.
        val pos = if (sbDragging) scroll.toFloat() else listPos
        // Thumb travel is the track minus the thumb. pos / maxScroll is clamped, so eased
        // overshoot never pushes the thumb outside the track.
        val y = track.y + (track.height - h) * (pos / maxScroll).coerceIn(0f, 1f)
        return LayoutBounds(track.x, y, track.width, h)
    }

    /**
     * A draggable inline scrollbar for a long track list — a thin subtle track with a grip thumb,
     * brighter + widening on hover/drag, with an accent thumb while dragging. Hidden when the
     * list fits.
     */
    private fun drawScrollbar(track: LayoutBounds, total: Int, rows: Int) {
        sbTrack = track; sbTotal = total
        // A zero-size track also fails scrollbarDown's height check.
        if (total <= rows) {  // fits entirely — nothing to scroll
            sbTrack = LayoutBounds()
            return
        }
        val hot = sbDragging || track.expand(8f, 0f).contains(ui.mx.toFloat(), ui.my.toFloat())
        ui.ctx.drawShape(track, ShapeStyle(Color(1f, 1f, 1f, if (hot) 0.10f else 0.05f), track.width / 2f))
        val th = thumbOf(track, total, rows)
        val thumb = if (hot) LayoutBounds(th.x - 1.5f, th.y, th.width + 3f, th.height) else th
        ui.ctx.drawShape(thumb, ShapeStyle(if (sbDragging) RED else Color(1f, 1f, 1f, if (hot) 0.55f else 0.30f), thumb.width / 2f))
        // While dragging, show which row you're jumping to (left of the thumb, at the grab height).
        if (sbDragging) {
            val label = "${scroll + 1} / $total"
            val lw = ui.width(label, 11f, "Inter-SemiBold-cut.ttf") + 18f
            val lb = LayoutBounds(track.x - lw - 10f, th.y + th.height / 2f - 12f, lw, 24f)
            ui.ctx.drawGlass(lb, Theme.GLASS_SELECTION)
            ui.text(label, lb.x + 9f, lb.y + 7f, 11f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        }
    }

    /** What a vertical drag maps to: how far the thumb can travel → scroll. */
    private fun scrollbarTo(y: Int) {
        val track = sbTrack
        val rows = listRows  // the count the list actually drew this frame
        if (sbTotal <= rows || track.height <= 0f) return
        val th = thumbOf(track, sbTotal, rows)
        // sbGrab keeps the pointer at the same spot on the thumb. The max(1f, …) avoids dividing
        // by zero when the thumb fills the whole track.
        val frac = ((y - sbGrab - track.y) / max(1f, track.height - th.height)).coerceIn(0f, 1f)
        // Truncates to a whole row. frac 1 lands exactly on the last page (total − rows).
        scroll = (frac * (sbTotal - rows)).toInt()
    }

    /**
     * A press on the scrollbar grabs it: starts the drag, anchored to where on the thumb you
     * pressed (or centered, for a track click) so the thumb never jumps under the cursor. Returns
     * false when there's no scrollbar visible or the click missed it.
     */
    fun scrollbarDown(mx: Int, my: Int): Boolean {
        // The list scrollbar never reacts in the covers view.
        if (ScreenState.coverView || sbTotal <= listRows || sbTrack.height <= 0f) return false
        if (!sbTrack.expand(8f, 0f).contains(mx.toFloat(), my.toFloat())) return false
        val th = thumbOf(sbTrack, sbTotal, listRows)
        // Pressing on the thumb keeps the pointer's offset within it. Pressing elsewhere on the
        // track centers the thumb on the pointer.
        sbGrab = if (my >= th.y && my <= th.bottom) my - th.y else th.height / 2f
        sbDragging = true
        scrollbarTo(my)
        return true
    }

    /** Drag the grabbed thumb to follow the pointer. */
    fun scrollbarDrag(y: Int) = scrollbarTo(y)

    /** Release the scrollbar drag (mouse-up after a scrollbar grab). */
    fun scrollbarUp() { sbDragging = false }

    /** The editorial track list: #, cover thumb + title/artist, duration. Click → play & queue. */
    private fun drawTrackList(list: LayoutBounds, all: List<NeteaseTrack>, tracks: List<Pair<Int, NeteaseTrack>>) {
        val ctx = ui.ctx
        ui.text("#", list.x + 12f, list.y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
        ui.text(I18n.text("TITLE"), list.x + 84f, list.y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
        val sbW = 16f  // scrollbar lane on the list's right edge (rows don't draw under it)
        ui.text(I18n.text("TIME"), list.right - sbW - 12f - ui.width(I18n.text("TIME"), 10f, "Inter-SemiBold-cut.ttf"), list.y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
        ctx.drawShape(LayoutBounds(list.x, list.y + 16f, list.width - sbW, 1f), ShapeStyle(Theme.SEPARATOR))
        val body = LayoutBounds(list.x, list.y + 22f, list.width - sbW, list.height - 22f)
        val rowH = 44f
        // At least one row, even in a body shorter than 44 px.
        val rows = max(1, (body.height / rowH).toInt())
        listRows = rows  // what the scrollbar and paging see for this frame
        // PageUp/PageDown, End, wheel and locate can leave scroll out of range. Every list draw
        // pulls it back within [0, size − rows].
        scroll = scroll.coerceIn(0, max(0, tracks.size - rows))
        // Ease the *render* position toward the target so wheel/paging/locate/resize scrolls
        // smoothly. Grabbing the thumb renders the target directly — 1:1 with the pointer.
        listPos = if (sbDragging) scroll.toFloat() else ui.easeScroll(listPos, scroll, rows * 3)
        drawScrollbar(LayoutBounds(list.right - 9f, body.y + 2, 5f, rows * rowH - 8f), tracks.size, rows)
        // Locate flash: an accent outline on the located row, fading out over 1.4 s.
        val flash = (1f - (System.currentTimeMillis() - flashAt) / 1400f).coerceIn(0f, 1f)
        val playing = MusicPlayer.current
        // Paint only the rows the smooth offset brings into view, each translated down by
        // (row-frac) so a partial row rides off/on at the viewport edge. Inside a scissor clip
        // so nothing bleeds outside the list body.
        val first = floor(listPos).toInt()
        val frac = listPos - first
        val clipArea = LayoutBounds(body.x - 4f, body.y - 2f, body.width + 8f, rows * rowH)
        ui.beginClip(clipArea)
        // `0..rows` is inclusive, so rows + 1 rows are painted. While the offset is fractional,
        // the extra row fills the partial slot at the bottom edge.
        for (r in 0..rows) {
            val vi = first + r
            if (vi < 0) continue
            if (vi >= tracks.size) break
            val (i, t) = tracks[vi]
            ui.itemAnim(r) {
                val row = LayoutBounds(body.x, body.y + (r - frac) * rowH, body.width, rowH - 4f)
                val isCur = playing?.key == t.key
                if (isCur) ctx.drawGlass(row, Theme.GLASS_SELECTION)
                else if (ui.hover(row)) ui.card(row, Theme.CARD_HOVER, 10f)
                if (flash > 0f && t.key == flashId) {
                    ctx.drawShape(row, ShapeStyle(Color.TRANSPARENT, 10f, 1.5f, RED.copy(a = flash)))
                }
                // index col: a note icon for the playing track, else the number
                if (isCur && MusicPlayer.state == MusicPlayer.State.PLAYING) ui.icon("\u266b", row.x + 18, row.y + 20, 12f, RED)
                else ui.text((i + 1).toString(), row.x + 12, row.y + 15, 11f, Theme.TEXT_TERTIARY)
                // title/artist get the width between the cover and the duration
                val thumb = LayoutBounds(row.x + 46f, row.y + 4f, row.height - 8f, row.height - 8f)
                ui.drawCover(thumb, CoverCache.trackRounded(t, 0.15f), 6f)
                val tx = thumb.right + 12f; val durW = 44f
                val avail = row.right - durW - 12f - tx
                ui.text(ui.trim(t.name, avail, 13f), tx, row.y + 7f, 13f, if (isCur) RED else Theme.TEXT_PRIMARY)
                ui.text(ui.trim(t.artists.joinToString(" / "), avail, 11f), tx, row.y + 23f, 11f, Theme.TEXT_SECONDARY)
                val d = fmtTime(t.durationMs)
                ui.text(d, row.right - 12f - ui.width(d, 11f), row.y + 15f, 11f, Theme.TEXT_TERTIARY)
                // A row half outside the viewport only takes clicks on its visible part.
                ui.hits.add(row.intersect(clipArea) to { playFrom(all, i) })  // row, trimmed to the viewport
            }
        }
        ui.endClip()
    }

    // ── Coverflow ──

    /** Coverflow: a horizontal row of covers around the target; off-center ones shrink and dim,
     *  the nearest paints on top, eased on arrows / click / wheel; the centered cover's name,
     *  artists and position sit below. Clicking a side cover centers it, the center one plays. */
    private fun drawCoverflow(area: LayoutBounds, all: List<NeteaseTrack>, shownList: List<Pair<Int, NeteaseTrack>>) {
        class Item(val i: Int, val d: Float, val b: LayoutBounds)

        val tracks = shownList.map { it.second }
        val ctx = ui.ctx
        if (tracks.isEmpty()) return
        // Wheel and arrow keys change cfTarget without bounds, and a filter can shrink the list.
        // This clamp is what keeps `tracks[cfTarget]` below valid.
        cfTarget = cfTarget.coerceIn(0, tracks.size - 1)
        val size = min(area.height * 0.66f, 240f)  // center cover size
        val cx = area.x + area.width / 2f
        val blockH = size + 66f
        // Places the cover-plus-caption block 45% of the way down the spare height, never closer
        // than 8 px to the top.
        val cy = area.y + max(8f, (area.height - blockH) * 0.45f) + size / 2f  // cover center

        // Only covers within 6 of the target are built, which bounds the per-frame work on long
        // lists.
        val first = max(0, cfTarget - 6)
        val last = min(tracks.size - 1, cfTarget + 6)
        val items = (first..last).map { i ->
            val d = i - cfPos; val ad = abs(d); val sign = if (d < 0f) -1f else 1f
            // 0.62×size out to the first neighbour, then 0.3×size per further step
            val offset = if (ad < 1f) ad * size * 0.62f else size * 0.62f + (ad - 1f) * size * 0.3f
            // Scale drops 15% per step and stops at 3 steps: 1, 0.85, 0.70, then 0.55 for every
            // farther cover.
            val scale = 1f - min(ad, 3f) * 0.15f
            val s = size * scale
            Item(i, d, LayoutBounds(cx + sign * offset - s / 2f, cy - s / 2f, s, s))
        }.filter { it.b.right > area.x && it.b.x < area.right }
        val fadeW = area.width * 0.22f  // fade the chain's ends into the panel
        fun edgeFade(b: LayoutBounds): Float {
            val mx = b.x + b.width / 2f
            val e = (min(mx - area.x, area.right - mx) / fadeW).coerceIn(0f, 1f)
            // Smoothstep of the distance from the nearer side edge: 0 at the edge, 1 at fadeW (22%
            // of the width) or further in.
            return e * e * (3f - 2f * e)
        }

        // Far → near: closest paints last, on top. Drawn in a height-padded clip, so nothing
        // bleeds outside the list area.
        val clip = LayoutBounds(area.x, area.y - 12f, area.width, area.height + 12f)
        ui.beginClip(clip)
        for (item in items.sortedByDescending { abs(it.d) }) {
            val ad = abs(item.d)
            // Opacity drops 0.2 per step, capped at 4 steps, with a 0.15 floor, then multiplied by
            // the edge fade. For example, d = 2 gives 0.6 before edge fading.
            val a = (1f - min(ad, 4f) * 0.2f).coerceAtLeast(0.15f) * edgeFade(item.b)
            if (a < 0.01f) continue
            ctx.pushOpacity(a)
            ui.drawCover(item.b, CoverCache.trackRounded(tracks[item.i], 0.08f), 12f)
            // darken covers away from the center
            if (ad > 0.5f) ui.card(item.b, Color(0f, 0f, 0f, min(0.45f, ad * 0.18f)), 2f)
            ctx.popOpacity()
        }
        ui.endClip()
        // Hits near → far, so the frontmost cover wins; covers faded at the edges stay unclickable.
        for (item in items.sortedBy { abs(it.d) }) {
            if (edgeFade(item.b) < 0.2f) continue
            val i = item.i
            ui.hits.add(item.b.intersect(clip) to {
                // `i` indexes the shown, possibly filtered, list. `shownList[i].first` maps it
                // back to the full-list index that playFrom expects. A click plays only when that
                // cover is already centered; otherwise it just becomes the new target.
                if (i == cfTarget) playFrom(all, shownList[i].first) else cfTarget = i
            })
        }

        // Centered song: name, artists and position, each trimmed to the panel width.
        val t = tracks[cfTarget]
        val center = MusicPlayer.current
        val isCur = center?.key == t.key
        val ty = cy + size / 2f + 14f
        val name = ui.trim(t.name, area.width - 40f, 16f, "Inter-SemiBold-cut.ttf")
        ui.text(name, cx - ui.width(name, 16f, "Inter-SemiBold-cut.ttf") / 2f, ty, 16f,
            if (isCur) RED else Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        val artist = ui.trim(t.artists.joinToString(" / "), area.width - 40f, 12f)
        ui.text(artist, cx - ui.width(artist, 12f) / 2f,
            ty + 21f, 12f, Theme.TEXT_SECONDARY)
        val idx = "${cfTarget + 1} / ${tracks.size}"
        ui.text(idx, cx - ui.width(idx, 11f) / 2f, ty + 38f, 11f, Theme.TEXT_TERTIARY)
    }

    // ── Filter typing ──

    /** Feed a key to the focused track filter. Returns true if the key was consumed (so the screen
     *  shouldn't treat it as a page shortcut). Resets the scroll / coverflow to the top. */
    fun filterKeyTyped(typedChar: Char, keyCode: Int): Boolean {
        if (!filterFocused) return false
        when {
            keyCode == Keys.ESCAPE -> clearFilter()  // Esc
            keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER -> filterFocused = false  // Enter / keypad Enter
            keyCode == Keys.BACK -> filterText = filterText.dropLast(1)  // Backspace
            DangoClient.platform.ctrlDown && keyCode == Keys.V -> {  // Ctrl+V
                // One line only: newlines become spaces.
                val clip = DangoClient.platform.clipboard.replace(Regex("[\\r\\n]"), " ")
                // Pasted and typed text are both capped at 60 characters.
                filterText = (filterText + clip).take(60)
            }
            DangoClient.platform.ctrlDown && keyCode == Keys.A -> filterText = ""  // Ctrl+A
            Keys.isAllowedChar(typedChar) -> filterText = (filterText + typedChar).take(60)
        }
        // Any key while focused resets list and coverflow positions, including keys that leave the
        // text unchanged.
        resetScroll()
        resetCoverflow()
        // Unmatched keys are consumed too, so typing never triggers page shortcuts.
        return true
    }

    // ── Keyboard (track pages) ──

    /** Ctrl+F (filter), L (locate), and Home / End / PageUp / PageDown for the list view.
     *  True if consumed. */
    fun shortcutBefore(keyCode: Int): Boolean {
        if (!tracksPage) return false
        val listView = !ScreenState.coverView
        when {
            // The filter shortcut is ignored on the search page, which draws no filter box.
            ScreenState.page != Page.SEARCH && DangoClient.platform.ctrlDown && keyCode == Keys.F -> filterFocused = true
            keyCode == Keys.L -> locateCurrent()
            listView && keyCode == Keys.HOME -> scroll = 0
            // Clamped to the last page at the next list draw. Half of Int.MAX_VALUE leaves room
            // for a following PageDown's `+= listRows` without overflowing before that clamp runs.
            listView && keyCode == Keys.END -> scroll = Int.MAX_VALUE / 2
            listView && keyCode == Keys.PRIOR -> scroll -= listRows
            listView && keyCode == Keys.NEXT -> scroll += listRows
            else -> return false
        }
        return true
    }

    /** ←/→ flip and Enter plays-from in the coverflow view. True if consumed. */
    fun coverflowKey(keyCode: Int): Boolean {
        if (!tracksPage || !ScreenState.coverView) return false
        when (keyCode) {
            Keys.LEFT -> cfTarget--  // Left
            Keys.RIGHT -> cfTarget++  // Right
            Keys.RETURN, Keys.NUMPADENTER -> {  // Enter / keypad Enter
                val (_, d) = currentTracks()
                d?.let { all ->
                    val list = shown(all)
                    // cfTarget can be out of range until the next coverflow draw clamps it, so
                    // Enter checks it first.
                    if (cfTarget in list.indices) playFrom(all, list[cfTarget].first)
                }
            }
            else -> return false
        }
        return true
    }
}
