/*
 * Draws a playlist page's header and a scrollable, clipped grid of cover cards, with eased
 * scrolling and staggered entry animations. draw lays out the header, stores the space below it in
 * area, then drawGrid derives columns, row height and the scroll limit from that space. It draws
 * only the visible rows and registers a click region per card that opens its playlist. Scroll
 * state is shared: scroll moves target within the last computed maxScroll, tick eases pos toward
 * target each frame, and drawGrid reclamps both whenever the layout changes.
 */
package me.oblario.dango.musicui

import me.oblario.dango.i18n.I18n
import me.oblario.dango.music.CoverCache
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.NeteasePlaylist
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import kotlin.math.max
import kotlin.math.min

/**
 * GridPage — shared layout for the playlist-grid pages: the header band and
 * the scrollable card grid. The caller supplies the content; drawing stays
 * on [ui]'s primitives. Per-instance scroll state lives here.
 */
class GridPage(private val screen: MusicScreen) {
    private val ui = screen.ui
    var area = LayoutBounds()

    /**
     * target is where wheel input wants the grid to be; pos is the offset actually drawn, chasing
     * target through tick.
     */
    private var target = 0f
    private var pos = 0f
    /**
     * Only drawGrid sets this, so scroll clamps against the last drawn layout; before the first
     * draw it is 0 and the wheel has no effect.
     */
    private var maxScroll = 0f

    fun tick() { pos = ui.approach(pos, target, 70f) }

    /** Reset scroll to the top. */
    fun resetScroll() { target = 0f; pos = 0f }

    fun scroll(wheel: Int) {
        // A positive wheel value scrolls up 120 pixels; zero or negative scrolls down 120.
        target = (target + if (wheel > 0) -120f else 120f).coerceIn(0f, maxScroll)
    }

    /** Header band: page title + subtitle (or loading text and progress bar), then the grid below it. */
    fun draw(page: LayoutBounds, title: String, sub: String, items: List<NeteasePlaylist>, loading: Boolean) {
        // p is the page entry progress; ox slides the header from 12 pixels right to 0 as p
        // reaches 1.
        val p = ui.pageProgress(0f, 320f)
        val ox = (1f - p) * 12f
        val oy = 0f

        // Once fully entered, the header is drawn directly; otherwise the offset and fade are
        // pushed, ui.mt is shifted to match, and the finally block undoes both so the stacks stay
        // balanced even if drawing throws.
        if (ox == 0f && oy == 0f && p >= 1f) {
            ui.text(title, page.x, page.y, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
            ui.text(if (loading) I18n.text("Loading...") else sub, page.x, page.y + 30f, 11f, Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf")
            if (loading) ui.progressBar(LayoutBounds(page.x, page.y + 48f, 200f, 3f), null)
        } else {
            ui.ctx.pushTranslate(ox, oy, 0f)
            ui.ctx.pushOpacity(p)
            ui.mt.shiftX += ox; ui.mt.shiftY += oy
            try {
                ui.text(title, page.x, page.y, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
                ui.text(if (loading) I18n.text("Loading...") else sub, page.x, page.y + 30f, 11f, Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf")
                if (loading) ui.progressBar(LayoutBounds(page.x, page.y + 48f, 200f, 3f), null)
            } finally {
                ui.mt.shiftX -= ox; ui.mt.shiftY -= oy
                ui.ctx.popOpacity()
                ui.ctx.popTransform()
            }
        }

        // The grid starts 54 pixels below the page top and runs to the page bottom.
        area = LayoutBounds(page.x, page.y + 54f, page.width, page.bottom - (page.y + 54f))
        drawGrid(area, items)
    }

    private fun drawGrid(area: LayoutBounds, items: List<NeteasePlaylist>) {
        val gap = 22f
        // Fits as many 160-pixel cards with 22-pixel gaps as the width allows, at least 2. For a
        // width of 700: 722/182 = 3.97, so 3 columns, cw = (700 - 44)/3 ≈ 218.7 and rowH ≈ 264.7.
        val cols = (((area.width + gap) / (160f + gap))).toInt().coerceAtLeast(2)
        val cw = (area.width - gap * (cols - 1)) / cols
        val rowH = cw + 46f
        // Ceiling division: 7 items in 3 columns gives 3 rows.
        val total = (items.size + cols - 1) / cols
        maxScroll = (total * rowH - area.height).coerceAtLeast(0f)
        // Reclamping keeps the view in range after the list or window shrinks.
        target = target.coerceIn(0f, maxScroll)
        pos = pos.coerceIn(0f, maxScroll)
        // The clip reaches 6 pixels past the left, right and top edges so the hover backdrop,
        // drawn 5 pixels outside the card, is not cut.
        val clip = LayoutBounds(area.x - 6, area.y - 6, area.width + 12, area.height + 6)
        ui.beginClip(clip)
        val firstRow = max(0, (pos / rowH).toInt())
        // With no items total is 0, lastRow is -1 and the loop draws nothing.
        val lastRow = min(total - 1, ((pos + area.height) / rowH).toInt())

        for (r in firstRow..lastRow) for (c in 0 until cols) {
            val idx = r * cols + c
            // Stops the partial last row at the final item.
            if (idx >= items.size) break
            val p = items[idx]
            val x = area.x + c * (cw + gap)
            val y = area.y + r * rowH - pos

            // Stagger the entry animation by position among the visible cards.
            val rowOff = r - firstRow
            val staggerIdx = rowOff * cols + c
            // Each visible card's start is delayed 35 per position, capped at 14 positions; oy
            // lifts the card from 18 pixels below into place.
            val ep = ui.pageProgress(min(staggerIdx, 14) * 35f, 380f)
            val ox = 0f
            val oy = (1f - ep) * 18f

            if (ox == 0f && oy == 0f && ep >= 1f) {
                val cover = LayoutBounds(x, y, cw, cw)
                val cell = LayoutBounds(x, y, cw, rowH - 6f)
                // Hover also requires the pointer inside the clip, so cards scrolled partly out of
                // view don't react at their hidden parts.
                val hov = ui.hover(cell) && clip.contains(ui.mx, ui.my)
                if (hov) ui.ctx.drawShape(LayoutBounds(x - 5, y - 5, cw + 10, rowH + 2f), ShapeStyle(Theme.CARD_HOVER, 14f))
                ui.drawCover(cover, CoverCache.playlistRounded(p, 0.08f), 12f)
                if (hov) {
                    val pb = LayoutBounds(cover.right - 40, cover.bottom - 40, 30f, 30f)
                    ui.ctx.drawShape(pb, ShapeStyle(RED, 15f))
                    ui.icon("\u25B6", pb.x + 16, pb.y + 15, 12f, Theme.TEXT_PRIMARY)
                }
                ui.wrapTwoLines(p.name, cw - 4, 12f, "Inter-Medium-cut.ttf").forEachIndexed { i, line ->
                    ui.text(line, x + 2, cover.bottom + 8 + i * 15f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                }
                // The current page is read at draw time and handed to openPlaylist with the card.
                val from = ScreenState.page
                // The hit region is cut to the grid area so clicks on the hidden part of a card do
                // nothing.
                ui.hits.add(cell.intersect(area) to { screen.openPlaylist(p, from) })
            } else {
                ui.ctx.pushTranslate(ox, oy, 0f)
                ui.ctx.pushOpacity(ep)
                ui.mt.shiftX += ox; ui.mt.shiftY += oy
                try {
                    val cover = LayoutBounds(x, y, cw, cw)
                    val cell = LayoutBounds(x, y, cw, rowH - 6f)
                    val hov = ui.hover(cell) && clip.contains(ui.mx, ui.my)
                    if (hov) ui.ctx.drawShape(LayoutBounds(x - 5, y - 5, cw + 10, rowH + 2f), ShapeStyle(Theme.CARD_HOVER, 14f))
                    ui.drawCover(cover, CoverCache.playlistRounded(p, 0.08f), 12f)
                    if (hov) {
                        val pb = LayoutBounds(cover.right - 40, cover.bottom - 40, 30f, 30f)
                        ui.ctx.drawShape(pb, ShapeStyle(RED, 15f))
                        ui.icon("\u25B6", pb.x + 16, pb.y + 15, 12f, Theme.TEXT_PRIMARY)
                    }
                    ui.wrapTwoLines(p.name, cw - 4, 12f, "Inter-Medium-cut.ttf").forEachIndexed { i, line ->
                        ui.text(line, x + 2, cover.bottom + 8 + i * 15f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                    }
                    val from = ScreenState.page
                    ui.hits.add(cell.intersect(area) to { screen.openPlaylist(p, from) })
                } finally {
                    ui.mt.shiftX -= ox; ui.mt.shiftY -= oy
                    ui.ctx.popOpacity()
                    ui.ctx.popTransform()
                }
            }
        }

        // Closes the clip opened before the loop.
        ui.endClip()
    }
}
