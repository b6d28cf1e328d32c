/*
 * Builds and draws the settings page of the music screen. Module settings are read by reflection
 * into two tabs of titled groups, and each row's control kind comes from its field name and value
 * type. Each frame, beginFrame empties the hit lists. draw then lays the groups into one or two
 * columns, registers click actions in ui.hits and draws the colour picker last; tick eases the
 * scroll and follows held drags. keyTyped, bindMouse, onClickElsewhere and resetKeyAt send input
 * to whichever of hex edit, picker, number edit or key rebinding is active, tracked in hexEditing,
 * picker, editRow and bindingKey.
 */
package me.oblario.dango.musicui

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import me.oblario.dango.DangoClient
import me.oblario.dango.DangoMusic
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.Module
import me.oblario.dango.module.impls.music.DynamicIslandModule
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.impls.music.SongCardModule
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.ColorValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.module.values.TextValue
import me.oblario.dango.music.LyricFonts
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.platform.Keys
import me.oblario.dango.platform.allowedPlayerKey
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.update.UpdateChecker
import me.oblario.dango.utils.Color

/**
 * screen supplies the shared ui and text-field focus. module is the player module whose settings,
 * language switch and key resets the page edits.
 */
class SettingsPage(private val screen: MusicScreen, private val module: NeteaseMusicModule) {
    private val ui = screen.ui

    /**
     * Chosen per field in Src.take. It also decides how much width drawRow reserves at the right
     * for the control.
     */
    private enum class Ctl { TOGGLE, SLIDER, KEY, LANGUAGE, COLOR, FONT, CHOICE }
    /**
     * value is the setting object, or a FontChoice for the font row. A false dep dims the row. fmt
     * renders a slider's readout. scale multiplies numbers shown and typed (100 for percentKeys, 1
     * otherwise). key is the field name, used to find choiceLabels.
     */
    private class Row(val label: String, val desc: String, val value: Any, val ctl: Ctl, val dep: BooleanValue?, val fmt: (Any) -> String, val scale: Float = 1f, val key: String = "")
    /**
     * One stepper drives both the font name and the smooth switch, so the row carries both
     * settings.
     */
    private class FontChoice(val font: TextValue, val smooth: BooleanValue)
    /**
     * toggle adds a header switch that flips owner.enabled. When the owner is off, every row in
     * the group is dimmed.
     */
    private class Group(val title: String, val sub: String, val owner: Module, val toggle: Boolean, val rows: List<Row>)

    // display label per choice index
    private val choiceLabels = mapOf("lyricColors" to listOf("Custom color", "Cover color", "Cover gradient", "Rainbow"))
    // values shown as a percentage (scaled by 100)
    private val percentKeys = setOf("volume", "glowRadius", "posX", "posY", "envStrength")

    /**
     * Built on first use. Rows hold the setting objects themselves, so later value changes show
     * without a rebuild.
     */
    private val tabs: List<List<Group>> by lazy { buildSettings() }
    /**
     * The scrollable view rectangle from the last draw. onClickElsewhere clips editRect against it
     * to match the readout's hit rect.
     */
    var area = LayoutBounds(0f, 0f, 0f, 0f)
    /**
     * target is where scrolling is headed and pos is the eased offset actually drawn. draw clamps
     * both to 0..maxScroll.
     */
    private var target = 0f
    private var pos = 0f
    private var maxScroll = 0f
    /**
     * The IntValue or FloatValue being dragged. dragTrack is its track rectangle, refreshed every
     * frame while the drag lasts.
     */
    private var dragValue: Any? = null
    private var dragTrack = LayoutBounds(0f, 0f, 0f, 0f)
    /**
     * A non-null value means a typed number edit is open. editText is the text so far and editRect
     * is the readout box it is drawn in.
     */
    private var editRow: Row? = null
    private var editText = ""
    private var editRect = LayoutBounds(0f, 0f, 0f, 0f)
    /**
     * The key setting waiting for a key or mouse press. keyTyped and bindMouse write into it, then
     * clear it.
     */
    var bindingKey: IntValue? = null

    /**
     * True while a number or hex field has focus, whether or not the picker itself is open.
     */
    val editing: Boolean
        get() = editRow != null || hexEditing

    // key buttons drawn this frame, so a click away from them can cancel rebinding
    private val keyButtons = ArrayList<LayoutBounds>()
    /**
     * Each reset button keeps its action, so resetKeyAt can run one by mouse position without
     * going through ui.hits.
     */
    private val keyResetButtons = ArrayList<Pair<LayoutBounds, () -> Unit>>()

    // Eases the scroll position toward its target; slider and picker drags follow the mouse while held.
    fun tick() {
        // pos moves toward target each tick, which gives eased scrolling.
        pos = ui.approach(pos, target, 70f)
        if (dragValue != null) {
            // The left button (0) still held keeps the slider following the mouse; releasing it
            // ends the drag.
            if (DangoClient.platform.isMouseDown(0)) applyDrag() else dragValue = null
        }
        if (pickerDrag != 0) {
            if (DangoClient.platform.isMouseDown(0)) dragPicker() else pickerDrag = 0
        }
    }

    // Clears the hit lists collected during the previous frame.
    fun beginFrame() {
        // The colour rows and the picker refill pickerHits on every draw.
        pickerHits.clear()
        keyButtons.clear()
        keyResetButtons.clear()
    }

    // Jumps back to the top.
    fun resetScroll() {
        target = 0f
        pos = 0f
    }

    fun scroll(wheel: Int) {
        // A positive wheel moves up 60px and a negative one moves down; Ctrl makes the step 240px.
        // With target 100 and wheel -1 while Ctrl is held, the result is 340, capped at the
        // maxScroll from the last draw.
        target = (target + (if (wheel > 0) -60f else 60f) * (if (DangoClient.platform.ctrlDown) 4f else 1f))
            .coerceIn(0f, maxScroll)
    }

    fun stopDrag() {
        dragValue = null
    }

    /**
     * Gives the text an edit starts with: the value times scale. A FloatValue with scale 1 keeps
     * its decimals; everything else is rounded, e.g. volume 0.75 × 100 → "75".
     */
    private fun numberText(r: Row): String {
        val v = r.value
        val x = when (v) {
            is IntValue -> v.value * r.scale
            is FloatValue -> v.value * r.scale
            else -> return ""
        }
        return if (v is FloatValue && r.scale == 1f && v.decimals != 0) "%.${v.decimals}f".format(x)
        else x.roundToInt().toString()
    }

    private fun startEdit(r: Row) {
        // Clicking the same readout again keeps the text typed so far.
        if (editRow === r) return
        // Any other open edit is applied before this one takes over.
        commitEdit()
        editRow = r
        editText = numberText(r)
        // Only one input target at a time: page text fields lose focus and a pending rebind is
        // dropped.
        screen.blurTextFields()
        bindingKey = null
    }

    /**
     * Comma is accepted as a decimal point. Empty or unparseable text discards the edit. The
     * number is divided by scale, so typing "75" on a percent row stores 0.75; IntValues are
     * rounded.
     */
    fun commitEdit() {
        val r = editRow ?: return
        // Cleared before parsing, so a failed parse still closes the edit.
        editRow = null
        val n = editText.trim().replace(',', '.').toFloatOrNull() ?: return
        when (val v = r.value) {
            is IntValue -> v.value = (n / r.scale).roundToInt()
            is FloatValue -> v.value = n / r.scale
        }
    }

    // Clicking anywhere else closes the picker, ends an in-progress number edit (applies it) and cancels a pending rebind.
    fun onClickElsewhere(hit: Pair<LayoutBounds, () -> Unit>?) {
        // The picker stays open only when the clicked rect is one of pickerHits, compared by
        // identity.
        if (picker != null) if (hit == null || pickerHits.none { it === hit.first }) closePicker()
        // A click on any key button keeps the rebind; that button's own action then decides
        // whether to switch or cancel.
        if (bindingKey != null && (hit == null || hit.first !in keyButtons)) bindingKey = null
        // editRect.intersect(area) equals the rect drawSlider registered for the readout, so
        // clicking the readout being edited does not commit it.
        if (editRow != null && (hit == null || hit.first != editRect.intersect(area))) commitEdit()
    }

    // Every @ModuleValue field of a module, in declaration order.
    private fun fieldsOf(m: Module): LinkedHashMap<String, Pair<ModuleValue, Any>> {
        val out = LinkedHashMap<String, Pair<ModuleValue, Any>>()
        for (f in m.javaClass.declaredFields) {
            val a = f.getAnnotation(ModuleValue::class.java) ?: continue
            // Needed to read private fields.
            f.isAccessible = true
            out[f.name] = a to (f.get(m) ?: continue)
        }
        return out
    }

    private fun fmtValue(v: Any): String = when (v) {
        is IntValue -> v.value.toString()
        is FloatValue -> "%.${v.decimals}f".format(v.value)
        else -> ""
    }

    /**
     * Renders 0.42 as "42%". It casts to FloatValue, so it only suits float rows.
     */
    private fun percent(v: Any): String = "${((v as FloatValue).value * 100f).roundToInt()}%"

    /**
     * Returns two tabs of groups. Each Src hands out a field once, so the order of take calls
     * decides which group a field lands in and what the catch-all takes collect.
     */
    private fun buildSettings(): List<List<Group>> {
        val mm = DangoMusic.instance.moduleManager

        // Hands out a module's settings as rows; each field is taken at most once.
        class Src(
            val m: Module,
            val deps: Map<String, String> = emptyMap(),
            val fmts: Map<String, (Any) -> String> = emptyMap()
        ) {
            val all = fieldsOf(m)
            val left = LinkedHashMap(all)

            // the named fields, or every field not taken yet; unsupported value types are skipped
            fun take(names: List<String>? = null) = (names ?: ArrayList(left.keys)).mapNotNull { k ->
                val (a, v) = left.remove(k) ?: return@mapNotNull null
                // Checked in order: name rules first, so "language" becomes LANGUAGE rather than
                // SLIDER. Booleans are tested before the key rule, so only IntValues named key…
                // become key buttons. Any other value type gets no row.
                val ctl = when {
                    k == "language" -> Ctl.LANGUAGE
                    k == "lyricFont" -> Ctl.FONT
                    k in choiceLabels -> Ctl.CHOICE
                    v is BooleanValue -> Ctl.TOGGLE
                    k == "openKey" || (k.startsWith("key") && v is IntValue) -> Ctl.KEY
                    v is ColorValue -> Ctl.COLOR
                    v is IntValue || v is FloatValue -> Ctl.SLIDER
                    else -> return@mapNotNull null
                }
                // The gate is looked up in all, not left, so it still resolves after its field was
                // taken by an earlier group.
                val dep = deps[k]?.let { all[it]?.second as? BooleanValue }
                // The font row needs a smoothFont field on the same module; getValue throws if
                // that field is missing.
                val value = if (ctl == Ctl.FONT) FontChoice(v as TextValue, all.getValue("smoothFont").second as BooleanValue) else v
                // An empty annotation name falls back to the field name.
                Row(a.name.ifEmpty { k }, a.desc, value, ctl, dep, fmts[k] ?: this@SettingsPage::fmtValue, if (k in percentKeys) 100f else 1f, k)
            }
        }

        // Each entry is row field → boolean gate field. smoothFont is removed from left so it
        // never gets its own row; the font row drives it.
        val ly = Src(
            mm.get(LyricsModule::class.java), mapOf(
                "distance" to "worldMode",
                "facePlayer" to "worldMode",
                "keepAway" to "worldMode",
                "stayOnScreen" to "worldMode",
                "aboveGround" to "worldMode",
                "spread" to "worldMode",
                "glowNightOnly" to "glow",
                "glowStrength" to "glow",
                "glowRadius" to "glow",
                "wiggleFps" to "wiggle",
                "wiggleAmount" to "wiggle",
                "flashSize" to "textFlash",
                "danceAuto" to "dance",
                "danceTap" to "dance",
                "danceSpin" to "dance",
                "danceAmount" to "dance",
                "danceOffset" to "dance",
                "translationColor" to "translation",
                "translationAnimation" to "translation",
                "translationWiggle" to "translation"
            ), mapOf(
                "spread" to { v: Any -> "${(v as FloatValue).value.roundToInt()}°" },
                "glowRadius" to this::percent,
                "danceOffset" to { v: Any -> "${(v as IntValue).value} ms" }
            )
        ).apply { left.remove("smoothFont") }
        // Names that are absent or already taken are silently dropped by mapNotNull, so a group
        // may have fewer rows than listed.
        val lyricsGroups = mutableListOf(
            Group(
                "Appearance",
                "Font and colors",
                ly.m,
                false,
                ly.take(listOf("worldMode", "scale", "lyricFont", "lyricColors", "textColor", "rainbowSpeed", "splitLines"))
            ),
            Group(
                "Position",
                "Where the lyrics float",
                ly.m,
                false,
                ly.take(listOf("distance", "facePlayer", "keepAway", "stayOnScreen", "aboveGround", "spread"))
            ),
            Group(
                "Translation",
                "Under each line",
                ly.m,
                false,
                ly.take(listOf("translation", "translationColor", "translationAnimation", "translationWiggle"))
            ),
            Group("Glow", "Deep Glow", ly.m, false, ly.take(listOf("glow", "glowNightOnly", "glowStrength", "glowRadius"))),
            Group(
                "Motion",
                "Animation",
                ly.m,
                false,
                ly.take(listOf("wiggle", "wiggleFps", "wiggleAmount", "textFlash", "wordPop", "flashSize"))
            ),
            Group(
                "Dance",
                "Mobs on the beat",
                ly.m,
                false,
                ly.take(listOf("dance", "danceAuto", "danceTap", "danceSpin", "danceAmount", "danceOffset"))
            )
        )
        // song info reads the lyrics module but is shown on the Music & HUD tab
        val nowPlayingRows = ly.take(listOf("nowPlaying", "showCover"))
        // Taken before the leftover sweep below, so these two fields do not end up in "Other".
        val nowPlaying =
            Group("Song info", "Top left, classic style", ly.m, false, nowPlayingRows)
        // Collects every lyrics field still untaken; the "Other" group is added only if some
        // remain.
        ly.take().takeIf { it.isNotEmpty() }?.let {
            lyricsGroups.add(Group("Other", "More", ly.m, false, it))
        }

        // shuffle, repeatOne and musicSource are removed so none of them get a row.
        val nem = Src(
            module, mapOf(
                "envRain" to "envAudio",
                "envStrength" to "envAudio",
                "envRays" to "envAudio"
            ), mapOf(
                "volume" to this::percent,
                "envStrength" to this::percent
            )
        ).apply {
            left.remove("shuffle")
            left.remove("repeatOne")
            left.remove("musicSource")
        }
        val sc = Src(mm.get(SongCardModule::class.java), fmts = mapOf("posX" to this::percent, "posY" to this::percent))
        // notifyTime shows one decimal, e.g. 2.5 → "2.5 s".
        val di = Src(
            mm.get(DynamicIslandModule::class.java),
            fmts = mapOf("notifyTime" to { v: Any -> "%.1f s".format((v as FloatValue).value) })
        )

        // taken before the hotkeys group, which takes every remaining player field
        val upd = nem.take(listOf("checkUpdates"))
        // rain, strength and rays dim while envAudio is off
        val envRows = nem.take(listOf("envAudio", "envRain", "envStrength", "envRays"))
        // List elements are built in order, so the Player take runs before Hotkeys. Hotkeys then
        // takes every player field still left, whatever its control kind.
        val sections = listOf(
            Group("Player", "Playback", nem.m, false, nem.take(listOf("volume", "normalize", "language"))),
            Group("Environment audio", "Sound around you", nem.m, false, envRows),
            Group("Hotkeys", "Click, then press a key · Backspace clears", nem.m, false, nem.take()),
            Group("Song card", "Overlay", sc.m, true, sc.take()),
            nowPlaying,
            Group("Dynamic Island", "Overlay", di.m, true, di.take()),
            Group("Updates", "GitHub releases", nem.m, false, upd)
        )
        // Index 0 is the lyrics tab and 1 is Music & HUD, matching the label order in drawTabs.
        return listOf(lyricsGroups, sections)
    }

    /**
     * Row height, group header height, and the gap between groups and between columns.
     */
    private val rowH = 40f
    private val headH = 36f
    private val gap = 14f

    // Per-group (column, y, height) for a given width: two columns at ≥560px, otherwise one;
    // each group goes into the shorter column.
    private fun layout(groups: List<Group>, view: LayoutBounds): List<Triple<Int, Float, Float>> {
        // A group is 36 + rows × 40 + 6 tall, e.g. 4 rows → 202. y is relative to the top of the
        // content, before scrolling.
        val cols = if (view.width >= 560f) 2 else 1
        val colY = FloatArray(cols)
        return groups.map { g ->
            val h = headH + g.rows.size * rowH + 6f
            var c = 0
            // Stays on the leftmost column unless another one is more than 0.5px shorter. With [0,
            // 0] the first group goes left; with [216, 0] the next goes right.
            for (i in 1 until cols) if (colY[i] < colY[c] - 0.5f) c = i
            val p = Triple(c, colY[c], h)
            colY[c] += h + gap
            p
        }
    }

    /**
     * Bottom of the tallest column, excluding the trailing gap; no groups give 0.
     */
    private fun layoutHeight(groups: List<Group>, view: LayoutBounds): Float =
        (layout(groups, view).maxOfOrNull { it.second + it.third + gap } ?: 0f).let { maxOf(0f, it - gap) }

    private fun drawTab(groups: List<Group>, view: LayoutBounds, scroll: Float, animate: Boolean) {
        // 12px at the right edge is left free, where the scrollbar is drawn. For a width of 700:
        // (700 − 12 − 14) / 2 = 337px per column.
        val cols = if (view.width >= 560f) 2 else 1
        val colW = (view.width - 12f - gap * (cols - 1)) / cols
        val placed = layout(groups, view)
        groups.forEachIndexed { gi, g ->
            val (c, gy, gh) = placed[gi]
            // Scrolling only shifts y; the column and height come from layout.
            val b = LayoutBounds(view.x + c * (colW + gap), view.y + gy - scroll, colW, gh)
            // skip groups scrolled out of view
            if (b.bottom < view.y || b.y > view.bottom) return@forEachIndexed
            if (animate) {
                // groups rise in one after another, the stagger capped at the 15th
                val p = ui.pageProgress(minOf(gi, 14) * 35f, 380f)
                val dx = 0f
                // Each group rises 18px into place as p goes from 0 to 1.
                val dy = (1f - p) * 18f
                val alpha = p
                if (dx != 0f || dy != 0f || alpha < 1f) {
                    ui.ctx.pushTranslate(dx, dy, 0f)
                    ui.ctx.pushOpacity(alpha)
                    ui.mt.shiftX += dx
                    ui.mt.shiftY += dy
                    // Popped in finally so the transform and opacity stacks and the mt shift stay
                    // balanced even if drawing throws.
                    try {
                        drawGroup(b, g, view, rowH, headH)
                    } finally {
                        ui.mt.shiftX -= dx
                        ui.mt.shiftY -= dy
                        ui.ctx.popOpacity()
                        ui.ctx.popTransform()
                    }
                } else {
                    drawGroup(b, g, view, rowH, headH)
                }
            } else {
                drawGroup(b, g, view, rowH, headH)
            }
        }
    }

    fun draw(page: LayoutBounds) {
        // the header slides in from the right while fading in
        val hp = ui.pageProgress(0f, 320f)
        // The header starts 12px to the right and settles as hp reaches 1.
        val dx = (1f - hp) * 12f
        val dy = 0f
        val alpha = hp
        if (dx != 0f || dy != 0f || alpha < 1f) {
            ui.ctx.pushTranslate(dx, dy, 0f)
            ui.ctx.pushOpacity(alpha)
            // mixed text is shifted by hand to stay in step with the translate
            ui.mt.shiftX += dx
            ui.mt.shiftY += dy
            try {
                ui.text(I18n.text("Settings"), page.x, page.y, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
                ui.text(
                    I18n.text("Changes apply instantly and are saved automatically"), page.x, page.y + 30f, 11f, Theme.TEXT_SECONDARY,
                    "Inter-SemiBold-cut.ttf"
                )
                // Drawn inside the header transform, so the tab bar slides and fades with the
                // title.
                drawTabs(page)
            } finally {
                ui.mt.shiftX -= dx
                ui.mt.shiftY -= dy
                ui.ctx.popOpacity()
                ui.ctx.popTransform()
            }
        } else {
            ui.text(I18n.text("Settings"), page.x, page.y, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
            ui.text(
                I18n.text("Changes apply instantly and are saved automatically"), page.x, page.y + 30f, 11f, Theme.TEXT_SECONDARY,
                "Inter-SemiBold-cut.ttf"
            )
            drawTabs(page)
        }

        // Groups start 54px below the page top.
        var top = page.y + 54f
        // update banner above the groups while update checks are on
        val upd = UpdateChecker.available?.takeIf { module.checkUpdates.get() }
        if (upd != null) {
            drawUpdate(LayoutBounds(page.x, top, page.width - 12f, 40f), upd)
            top += 50f
        }
        val view = LayoutBounds(page.x, top, page.width, page.bottom - top)
        area = view
        // Clamped so an out-of-range stored tab still indexes a real tab.
        val tab = ScreenState.settingsTab.coerceIn(0, tabs.lastIndex)
        val contentH = layoutHeight(tabs[tab], view)
        // For example, 900px of content in a 600px view gives 300.
        maxScroll = maxOf(0f, contentH - view.height)
        // Re-clamped every frame, so a shorter tab or a taller window pulls the scroll back into
        // range.
        target = target.coerceIn(0f, maxScroll)
        pos = pos.coerceIn(0f, maxScroll)

        // While a tab switch runs, the old tab slides out and fades while the new one slides in;
        // hits added by the old tab are dropped, so only the new tab stays clickable.
        val tt = tabFade.tick(1f)
        val from = tabFrom
        ui.beginClip(view)
        if (from >= 0 && from != tab && tt < 0.999f) {
            // Moving to a higher tab, the old tab slides left and the new one comes in from the
            // right.
            val dir = if (tab > from) 1f else -1f
            // The old tab fades 1.6 times as fast, so it is fully gone once tt reaches 0.625.
            val oOut = (1f - tt * 1.6f).coerceIn(0f, 1f)
            if (oOut > 0.01f) {
                // Remembers where the old tab's hits start, so they can be removed after drawing.
                val mark = ui.hits.size
                val outProg = tt.coerceIn(0f, 1f)
                val odx = -dir * 36f * outProg
                val ody = 0f
                val oAlpha = oOut
                if (odx != 0f || ody != 0f || oAlpha < 1f) {
                    ui.ctx.pushTranslate(odx, ody, 0f)
                    ui.ctx.pushOpacity(oAlpha)
                    ui.mt.shiftX += odx
                    ui.mt.shiftY += ody
                    try {
                        // The old tab is drawn at the scroll position saved when the switch began.
                        drawTab(tabs[from], view, tabFromPos, false)
                    } finally {
                        ui.mt.shiftX -= odx
                        ui.mt.shiftY -= ody
                        ui.ctx.popOpacity()
                        ui.ctx.popTransform()
                    }
                } else {
                    drawTab(tabs[from], view, tabFromPos, false)
                }
                while (ui.hits.size > mark) ui.hits.removeAt(ui.hits.size - 1)
            }
            val inProg = tt
            // The new tab starts 36px off and slides to 0 as tt reaches 1. The staggered rise is
            // off during a switch.
            val idx = dir * 36f * (1f - inProg)
            val idy = 0f
            val iAlpha = inProg.coerceIn(0f, 1f)
            if (idx != 0f || idy != 0f || iAlpha < 1f) {
                ui.ctx.pushTranslate(idx, idy, 0f)
                ui.ctx.pushOpacity(iAlpha)
                ui.mt.shiftX += idx
                ui.mt.shiftY += idy
                try {
                    drawTab(tabs[tab], view, pos, false)
                } finally {
                    ui.mt.shiftX -= idx
                    ui.mt.shiftY -= idy
                    ui.ctx.popOpacity()
                    ui.ctx.popTransform()
                }
            } else {
                drawTab(tabs[tab], view, pos, false)
            }
        } else {
            // Once no switch is running, tabFrom is reset, so later frames take this branch and
            // use the staggered rise.
            tabFrom = -1
            drawTab(tabs[tab], view, pos, true)
        }
        ui.endClip()
        // scrollbar
        if (maxScroll > 0f && contentH > 0f) {
            // The thumb height is proportional to view/content, with a minimum of 30. For view 600
            // and content 900 it is 400px; at pos 150 of 300 its top sits 100px down.
            val th = maxOf(30f, view.height * view.height / contentH)
            val ty = view.y + (view.height - th) * (pos / maxScroll)
            ui.ctx.drawShape(LayoutBounds(view.right - 4f, ty, 4f, th), ShapeStyle(Color(1f, 1f, 1f, 0.3f), 2f))
        }
        // last, so the picker popover sits above the groups
        drawPicker(view)
    }

    /**
     * When the download link was last copied; the button reads "Copied" for 1.5 s after that.
     */
    private var copiedAt = 0L

    // Update banner: new and current version plus a button that copies the download link.
    private fun drawUpdate(b: LayoutBounds, info: UpdateChecker.Info) {
        ui.card(b, RED.copy(a = 0.16f), 12f)
        ui.text(
            I18n.text("New version available: ") + info.version, b.x + 14f, b.y + 9f, 12f, Theme.TEXT_PRIMARY,
            "Inter-SemiBold-cut.ttf"
        )
        // The installed-version line is shown only when that version is known (non-empty).
        UpdateChecker.currentVersion.takeIf { it.isNotEmpty() }?.let {
            ui.text(I18n.text("You have ") + it, b.x + 14f, b.y + 25f, 10f, Theme.TEXT_SECONDARY)
        }
        val copied = System.currentTimeMillis() - copiedAt < 1500
        val label = if (copied) I18n.text("Copied") else I18n.text("Copy download link")
        val w = ui.width(label, 12f, "Inter-SemiBold-cut.ttf") + 30f
        // The click copies info.download to the clipboard and starts the "Copied" window.
        ui.pill(LayoutBounds(b.right - w - 8f, b.y + 6f, w, 28f), Color(1f, 1f, 1f, 0.14f), label) {
            DangoClient.platform.setClipboard(info.download)
            copiedAt = System.currentTimeMillis()
        }
    }

    /**
     * Tracks the highlighted tab as a fractional index, so the pill can sit between tabs mid-move.
     */
    private val tabPill = Spring(300f, 23f, ScreenState.settingsTab.toFloat())

    // Cross-fade state for tab switches.
    private val tabFade = Spring(210f, 24f, 1f)
    /**
     * -1 means no tab switch is running. tabFromPos is the old tab's scroll, used to draw it while
     * it leaves.
     */
    private var tabFrom = -1
    private var tabFromPos = 0f
    /**
     * One fade spring per row and one pill spring per language setting, created lazily on first
     * draw.
     */
    private val rowFade = HashMap<Row, Spring>()
    private val langPill = HashMap<IntValue, Spring>()

    private fun drawTabs(page: LayoutBounds) {
        val labels = listOf("Lyrics", "Music & HUD").map { I18n.text(it) }
        val w = 104f
        // Right-aligned: two 104px segments plus 8px of padding, 216px wide.
        val b = LayoutBounds(page.right - w * labels.size - 8f, page.y + 2f, w * labels.size + 8f, 32f)
        ui.card(b, Theme.CARD, 11f)
        val pill = tabPill.tick(ScreenState.settingsTab.toFloat())
        labels.forEachIndexed { i, lab ->
            val tb = LayoutBounds(b.x + 4f + i * w, b.y + 4f, w, 24f)
            // Only unselected tabs get a hover highlight.
            if (i != ScreenState.settingsTab && ui.hover(tb)) ui.card(tb, Theme.CARD_HOVER, 8f)
        }
        // stretchy-pill overshoot
        val stretch = minOf(18f, abs(tabPill.v) * 6f)
        // Lets the pill overshoot up to 6% of a segment past either end.
        val px = b.x + 4f + pill.coerceIn(-0.06f, labels.size - 0.94f) * w - if (tabPill.v > 0f) stretch else 0f
        ui.ctx.drawShape(LayoutBounds(px, b.y + 4f, w + stretch, 24f), ShapeStyle(RED, 8f))
        labels.forEachIndexed { i, lab ->
            val tb = LayoutBounds(b.x + 4f + i * w, b.y + 4f, w, 24f)
            // on is 1 at the pill's tab and falls to 0 a full tab away; it blends the label from
            // secondary to primary colour.
            val on = (1f - abs(pill - i)).coerceIn(0f, 1f)
            val lw = ui.width(lab, 12f, "Inter-SemiBold-cut.ttf")
            ui.text(
                lab, tb.x + (tb.width - lw) / 2f, tb.y + 12f - 4.68f - 0.5f, 12f,
                mixColor(Theme.TEXT_SECONDARY, Theme.TEXT_PRIMARY, on), "Inter-SemiBold-cut.ttf"
            )
            // switching starts the cross-fade from the current tab
            ui.hits.add(tb to {
                if (ScreenState.settingsTab != i) {
                    // An open number edit is applied to its setting before the tab changes.
                    commitEdit()
                    tabFrom = ScreenState.settingsTab
                    tabFromPos = pos
                    tabFade.x = 0f
                    tabFade.v = 0f
                    ScreenState.settingsTab = i
                    // the new tab starts at the top
                    resetScroll()
                    bindingKey = null
                }
            })
        }
    }

    // Colour picker popover state; drawn last in draw() so it floats above every group.
    private var picker: ColorValue? = null
    /**
     * The colour row's rect, refreshed while that row draws, so the popover follows scrolling.
     */
    private var pickerAnchor = LayoutBounds(0f, 0f, 0f, 0f)
    /**
     * HSV is kept apart from the stored colour, so the hue survives when saturation or value
     * reaches 0.
     */
    private var pickH = 0f
    private var pickS = 0f
    private var pickV = 1f
    // 0 none · 1 hue · 2 sat · 3 val — captured when a bar is pressed, released with the mouse
    private var pickerDrag = 0
    /**
     * Bar rects from the last drawPicker, read by dragPicker.
     */
    private val pickerBars = arrayOf(LayoutBounds(0f, 0f, 0f, 0f), LayoutBounds(0f, 0f, 0f, 0f), LayoutBounds(0f, 0f, 0f, 0f))
    /**
     * Rects that count as inside the picker for onClickElsewhere.
     */
    private val pickerHits = ArrayList<LayoutBounds>()
    private var hexEditing = false
    private var hexText = ""
    /**
     * Preset swatches as packed 0xRRGGBB, read by rgb().
     */
    private val presets = intArrayOf(0xF7E1D7, 0xFFFFFF, 0xFFB3C8, 0xFF5C8A, 0xFFD27A, 0xA8E6CF, 0x8EC5FF, 0xC5A3FF)
    /**
     * Unpacks 0xRRGGBB into an opaque Color; any high byte is ignored.
     */
    private fun rgb(c: Int) = Color(((c shr 16) and 0xFF) / 255f, ((c shr 8) and 0xFF) / 255f, (c and 0xFF) / 255f, 1f)

    /**
     * HSV to packed RGB. Hue is wrapped into [0, 360) first, negatives included. For h=120, s=1,
     * v=1: hh=2, i=2, f=0, giving (p, v, t) = (0, 1, 0), which is 0x00FF00.
     */
    private fun hsv(h: Float, s: Float, v: Float): Int {
        val hh = ((h % 360f) + 360f) % 360f / 60f
        val i = hh.toInt()
        val f = hh - i
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        return ((r * 255f).roundToInt() shl 16) or ((g * 255f).roundToInt() shl 8) or (b * 255f).roundToInt()
    }

    /**
     * Packed RGB to HSV. For a grey (d = 0) the hue is left untouched, so raising saturation again
     * brings back the previous hue.
     */
    private fun setPick(c: Int) {
        val r = ((c shr 16) and 0xFF) / 255f
        val g = ((c shr 8) and 0xFF) / 255f
        val b = (c and 0xFF) / 255f
        val mx = max(r, max(g, b))
        val d = mx - min(r, min(g, b))
        pickV = mx
        pickS = if (mx <= 0f) 0f else d / mx
        if (d > 0f) {
            pickH = when (mx) {
                // A negative result is wrapped below. For r=1, g=0, b=0.5: (0 − 0.5)/1 = −0.5 →
                // −30 → 330.
                r -> 60f * (((g - b) / d) % 6f)
                g -> 60f * ((b - r) / d + 2f)
                else -> 60f * ((r - g) / d + 4f)
            }
            if (pickH < 0f) pickH += 360f
        }
    }

    private fun openPicker(v: ColorValue) {
        // Any number edit and pending rebind end first, keeping a single input target.
        commitEdit()
        bindingKey = null
        picker = v
        hexEditing = false
        // The HSV sliders start from the setting's current colour.
        setPick(v.value)
    }

    fun closePicker() {
        // Hex text still being typed is applied, not lost.
        if (hexEditing) applyHex()
        picker = null
        pickerDrag = 0
        hexEditing = false
    }

    /**
     * Text that ColorValue.parse rejects leaves the colour unchanged; either way hex editing ends.
     */
    private fun applyHex() {
        hexEditing = false
        val c = picker ?: return
        ColorValue.parse(hexText)?.let {
            c.value = it
            setPick(it)
        }
    }

    /**
     * Sets one HSV component from the mouse's fraction along the captured bar, then rewrites the
     * colour from all three. A bar with no width (not drawn yet) is skipped.
     */
    private fun dragPicker() {
        val v = picker ?: return
        val b = pickerBars[pickerDrag - 1]
        if (b.width <= 0f) return
        val p = ((ui.mx - b.x) / b.width).coerceIn(0f, 1f)
        when (pickerDrag) {
            1 -> pickH = p * 360f
            2 -> pickS = p
            3 -> pickV = p
        }
        v.value = hsv(pickH, pickS, pickV)
    }

    private fun drawPicker(view: LayoutBounds) {
        val v = picker ?: return
        val ctx = ui.ctx
        val w = 224f
        val h = 178f
        // The 224×178 panel opens below the anchor, right-aligned to it. If it would pass the
        // view's bottom it flips above, then it is clamped into the view.
        var px = pickerAnchor.right - w
        var py = pickerAnchor.bottom + 2f
        if (py + h > view.bottom) py = pickerAnchor.y - h - 2f
        px = px.coerceIn(view.x, view.right - w - 8f)
        // maxOf keeps the range valid when the view is shorter than the panel.
        py = py.coerceIn(view.y, maxOf(view.y, view.bottom - h))
        val panel = LayoutBounds(px, py, w, h)
        ctx.drawShape(panel, ShapeStyle(Color(0.11f, 0.11f, 0.13f, 0.98f), 12f, 1f, Color(1f, 1f, 1f, 0.14f)))
        val hits = ArrayList<Pair<LayoutBounds, () -> Unit>>()
        val x = px + 12f
        val iw = w - 24f
        var y = py + 12f
        // header: color swatch, editable hex, reset
        ctx.drawShape(LayoutBounds(x, y, 28f, 28f), ShapeStyle(rgb(v.value), 8f, 1f, Color(1f, 1f, 1f, 0.35f)))
        val hex = LayoutBounds(x + 36f, y + 2f, 86f, 24f)
        ui.card(hex, if (hexEditing) Theme.CARD_HOVER else Theme.CARD, 6f)
        if (hexEditing) ctx.drawShape(hex, ShapeStyle(Color.TRANSPARENT, 6f, 1f, RED))
        val shown = if (hexEditing) "#$hexText" + if (caretVisible()) "|" else "" else v.hex()
        ui.text(shown, hex.x + 8f, hex.y + 12f - 4.29f - 0.5f, 11f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        // Starts hex editing with the current colour, without its '#'.
        hits.add(hex to { if (!hexEditing) { hexEditing = true; hexText = v.hex().removePrefix("#") } })
        val reset = I18n.text("Reset")
        val rw = ui.width(reset, 11f, "Inter-Medium-cut.ttf") + 16f
        val rb = LayoutBounds(px + w - 12f - rw, y + 2f, rw, 24f)
        ui.card(rb, if (ui.hover(rb)) Theme.CARD_HOVER else Theme.CARD, 6f)
        ui.text(reset, rb.x + 8f, rb.y + 12f - 4.29f - 0.5f, 11f, Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
        hits.add(rb to {
            // Restores the setting's default and resyncs the sliders to it.
            v.reset()
            setPick(v.value)
            hexEditing = false
        })
        y += 40f
        // three sliders: hue (segmented rainbow), saturation and value (segmented gradients)
        val segs = intArrayOf(36, 20, 20)
        for (bi in 0..2) {
            val b = LayoutBounds(x, y, iw, 12f)
            pickerBars[bi] = b
            val n = segs[bi]
            val sw = b.width / n
            for (k in 0 until n) {
                val t = (k + 0.5f) / n
                val c = when (bi) {
                    0 -> hsv(t * 360f, 1f, 1f)
                    // Saturation is previewed at a value of at least 0.15, so the bar stays
                    // visible when value is near black.
                    1 -> hsv(pickH, t, pickV.coerceAtLeast(0.15f))
                    else -> hsv(pickH, pickS, t)
                }
                // Only the end segments are rounded. The extra 0.6px overlaps each neighbour to
                // hide seams.
                val segRadius = if (k == 0 || k == n - 1) 6f else 0f
                ctx.drawShape(LayoutBounds(b.x + k * sw, b.y, sw + 0.6f, b.height), ShapeStyle(rgb(c), segRadius))
            }
            val val01 = when (bi) {
                0 -> pickH / 360f
                1 -> pickS
                else -> pickV
            }
            val kx = b.x + b.width * val01.coerceIn(0f, 1f)
            // The knob is filled with the current colour.
            ctx.drawShape(LayoutBounds(kx - 7f, b.y - 1f, 14f, 14f), ShapeStyle(rgb(v.value), 7f, 2f, Color.WHITE))
            // Pressing a bar captures it and applies the first step right away. The hit pad
            // extends past the 12px bar.
            hits.add(b.expand(4f, 6f) to {
                pickerDrag = bi + 1
                hexEditing = false
                dragPicker()
            })
            y += 26f
        }
        y += 4f
        // preset swatches
        presets.forEachIndexed { i, c ->
            val sb = LayoutBounds(x + i * (iw - 18f) / (presets.size - 1), y, 18f, 18f)
            val sel = v.value == c
            if (sel) ctx.drawShape(sb.expand(3f, 3f), ShapeStyle(Color.TRANSPARENT, 12f, 1.5f, Theme.TEXT_PRIMARY))
            ctx.drawShape(sb, ShapeStyle(rgb(c), 9f, 1f, Color(1f, 1f, 1f, 0.25f)))
            hits.add(sb.expand(3f, 3f) to {
                v.value = c
                setPick(c)
                hexEditing = false
            })
        }
        // the panel itself: clicks inside it do nothing and don't count as clicks elsewhere
        hits.add(panel to {})
        pickerHits.addAll(hits.map { it.first })
        // Inserted at the front of ui.hits rather than appended, so these come before the row hits
        // under the popover.
        ui.hits.addAll(0, hits)
    }

    private fun drawGroup(b: LayoutBounds, g: Group, clip: LayoutBounds, rowH: Float, headH: Float) {
        val ctx = ui.ctx
        // Group card, then title and subtitle, an optional module switch, and 40px rows below the
        // header.
        ctx.drawShape(b, ShapeStyle(Color(1f, 1f, 1f, 0.05f), 14f))
        val x = b.x + 14f
        val iw = b.width - 28f
        ui.text(I18n.text(g.title), x, b.y + 13f, 13f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        ui.text(
            I18n.text(g.sub), x + ui.width(I18n.text(g.title), 13f, "Inter-SemiBold-cut.ttf") + 8f, b.y + 14.5f, 10f,
            Theme.TEXT_TERTIARY
        )
        if (g.toggle) {
            val m = g.owner
            // The switch flips the owning module's enabled flag.
            ui.toggleSwitch(LayoutBounds(b.right - 14f - 34f, b.y + 9f, 34f, 20f), m.enabled, clip, m) { m.enabled = !m.enabled }
        }
        var ry = b.y + headH
        // rows of a switched-off module, or whose gate is off, fade to 40% but keep their slots
        val modOn = g.owner.enabled
        for (r in g.rows) {
            ctx.drawShape(LayoutBounds(x, ry, iw, 1f), ShapeStyle(Color(1f, 1f, 1f, 0.06f)))
            // Rows without a gate depend only on the module being on.
            val show = modOn && (r.dep?.get() ?: true)
            val fadeTo = if (show) 1f else 0.4f
            // The spring starts at its target, so a row seen for the first time does not fade in.
            val fade = rowFade.getOrPut(r) { Spring(170f, 26f, fadeTo) }
            val disOp = fade.tick(fadeTo).coerceIn(0.4f, 1f)
            // Opacity is pushed only while the row is actually dimmed.
            if (disOp < 0.999f) ctx.pushOpacity(disOp)
            drawRow(LayoutBounds(x, ry, iw, rowH), r, clip)
            if (disOp < 0.999f) ctx.popOpacity()
            ry += rowH
        }
    }

    // Label and description on the left, trimmed to fit; the control sits at the right edge.
    private fun drawRow(b: LayoutBounds, r: Row, clip: LayoutBounds) {
        val valW = when (r.ctl) {
            Ctl.TOGGLE -> 34f; Ctl.SLIDER -> 166f; Ctl.KEY -> 130f; Ctl.LANGUAGE -> 142f; Ctl.COLOR -> 92f
            Ctl.FONT -> 166f; Ctl.CHOICE -> 144f
        }
        // Label and description are trimmed to the width left of the control, minus 14px.
        val textW = b.width - valW - 14f
        ui.text(ui.trim(I18n.text(r.label), textW, 12f, "Inter-Medium-cut.ttf"), b.x, b.y + 8f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
        if (r.desc.isNotEmpty()) ui.text(ui.trim(I18n.text(r.desc), textW, 9.5f), b.x, b.y + 24f, 9.5f, Theme.TEXT_TERTIARY)
        val cy = b.y + b.height / 2f
        val cx = b.right - valW
        when (r.ctl) {
            Ctl.TOGGLE -> {
                val v = r.value as BooleanValue
                ui.toggleSwitch(LayoutBounds(cx, cy - 10f, 34f, 20f), v.get(), clip, v) { v.toggle() }
            }
            Ctl.SLIDER -> drawSlider(b, r, clip, cx, cy)
            Ctl.KEY -> drawKeyButton(r.value as IntValue, clip, cx, cy)
            Ctl.LANGUAGE -> {
                // two-segment language switch
                val v = r.value as IntValue
                // the highlight springs between segments instead of snapping
                val po = langPill.getOrPut(v) { Spring(320f, 24f, v.value.coerceAtLeast(0).toFloat()) }
                // A negative value sits the spring at 0; the red highlight is drawn only for
                // values ≥ 0.
                val pp = po.tick(v.value.coerceAtLeast(0).toFloat())
                val labels = listOf("English", "中文")
                labels.forEachIndexed { i, _ ->
                    val sb = LayoutBounds(cx + i * 74f, cy - 12f, 68f, 24f)
                    ui.card(sb, if (ui.hover(sb) && v.value != i) Theme.CARD_HOVER else Theme.CARD, 7f)
                }
                if (v.value >= 0) ui.card(LayoutBounds(cx + pp * 74f, cy - 12f, 68f, 24f), RED, 7f)
                labels.forEachIndexed { i, s ->
                    val sb = LayoutBounds(cx + i * 74f, cy - 12f, 68f, 24f)
                    ui.text(s, sb.x + (sb.width - ui.width(s, 11f, "Inter-Medium-cut.ttf")) / 2f, cy - 4.29f - 0.5f, 11f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                    // Stores the language index and calls module.applyLanguage.
                    ui.hits.add(sb.intersect(clip) to { v.value = i; module.applyLanguage() })
                }
            }
            Ctl.COLOR -> {
                val v = r.value as ColorValue
                val open = picker === v
                val cb = LayoutBounds(cx - 4f, cy - 13f, 96f, 26f)
                if (open || ui.hover(cb)) ui.card(cb, Theme.CARD_HOVER, 7f)
                ui.ctx.drawShape(
                    LayoutBounds(cx, cy - 9f, 18f, 18f),
                    ShapeStyle(rgb(v.value), 6f, 1f, Color(1f, 1f, 1f, 0.35f))
                )
                ui.text(
                    v.hex(), cx + 26f, cy - 4.29f - 0.5f, 11f,
                    if (open) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf"
                )
                if (open) pickerAnchor = b
                val hit = cb.intersect(clip)
                // The colour button counts as inside the picker, so clicking it runs the toggle
                // below instead of being closed as a click elsewhere.
                pickerHits.add(hit)
                ui.hits.add(hit to { if (picker === v) closePicker() else openPicker(v) })
            }
            Ctl.FONT -> drawFontPicker(r.value as FontChoice, clip, cx, cy)
            Ctl.CHOICE -> {
                val v = r.value as IntValue
                val labels = choiceLabels.getValue(r.key)
                // The label index is value − minRange, clamped to the list. A step wraps around:
                // with minRange 0 and 4 labels, value 3 stepped +1 becomes 0.
                stepper(clip, cx, cy, I18n.text(labels[(v.value - v.minRange).coerceIn(0, labels.size - 1)]), labels.size > 1) {
                    v.value = v.minRange + Math.floorMod(v.value - v.minRange + it, labels.size)
                }
            }
        }
    }

    // ◀ value ▶ control; the arrows step by -1 / +1
    private fun stepper(clip: LayoutBounds, cx: Float, cy: Float, value: String, can: Boolean, step: (Int) -> Unit) {
        // Arrows sit at cx and cx + 122; the value text is centred on cx + 72 and trimmed to 94px.
        for ((sb, gl, d) in listOf(Triple(LayoutBounds(cx, cy - 11f, 22f, 22f), "◀", -1), Triple(LayoutBounds(cx + 122f, cy - 11f, 22f, 22f), "▶", 1))) {
            ui.card(sb, if (ui.hover(sb)) Theme.CARD_HOVER else Theme.CARD, 6f)
            ui.icon(
                gl, sb.x + 11f, cy, 8f, if (can) Theme.TEXT_PRIMARY else Theme.TEXT_TERTIARY
            )
            ui.hits.add(sb.intersect(clip) to { step(d) })
        }
        val s = ui.trim(value, 94f, 11f, "Inter-Medium-cut.ttf")
        ui.text(
            s, cx + 72f - ui.width(s, 11f, "Inter-Medium-cut.ttf") / 2f, cy - 4.29f - 0.5f, 11f,
            Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf"
        )
    }

    // Lyric font: cycles Pixel → Smooth → each font file LyricFonts lists. The folder button
    // opens the fonts folder, or shows its path if that fails.
    private fun drawFontPicker(fc: FontChoice, clip: LayoutBounds, cx: Float, cy: Float) {
        val list = LyricFonts.list()
        // 0 = pixel (smooth off); 1 = smooth with no listed font (empty or not in the list); 2+ =
        // a listed font.
        val idx = when {
            !fc.smooth.get() -> 0
            fc.font.value.isNotEmpty() && fc.font.value in list -> 2 + list.indexOf(fc.font.value)
            else -> 1
        }
        val name = when (idx) {
            0 -> I18n.text("Pixel font"); 1 -> I18n.text("Smooth font"); else -> LyricFonts.label(list[idx - 2])
        }
        // Moved 22px right to leave room for the folder icon at cx.
        stepper(clip, cx + 22f, cy, name, true) {
            // Wraps over the list plus the two built-in entries. With 3 fonts, stepping +1 from
            // index 4 gives floorMod(5, 5) = 0: smooth turns off and the font name is cleared.
            val n = Math.floorMod(idx + it, list.size + 2)
            // Smooth is toggled only when its state must change.
            if (fc.smooth.get() != (n != 0)) fc.smooth.toggle()
            fc.font.value = if (n >= 2) list[n - 2] else ""
        }
        val folder = LayoutBounds(cx, cy - 11f, 18f, 22f)
        val tint = if (ui.hover(folder)) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY
        // The folder icon is drawn as two small cards: the tab and the body.
        ui.card(LayoutBounds(folder.x + 2f, cy - 5f, 6f, 3f), tint, 1f)
        ui.card(LayoutBounds(folder.x + 2f, cy - 3f, 14f, 9f), tint, 2f)
        ui.hits.add(folder.intersect(clip) to {
            if (!LyricFonts.openFolder()) Library.showStatus(
                I18n.text("Fonts folder: ") + LyricFonts.folder.absolutePath + I18n.text(" (put .ttf / .otf files here)")
            )
        })
    }

    private fun drawSlider(b: LayoutBounds, r: Row, clip: LayoutBounds, cx: Float, cy: Float) {
        val ctx = ui.ctx
        // The 108px track starts 2px right of cx. Fill and thumb sit at the normalized value p.
        val track = LayoutBounds(cx + 2f, cy - 2f, 108f, 4f)
        val v = r.value
        val p = when (v) {
            is IntValue -> v.normalize(); is FloatValue -> v.normalize(); else -> 0f
        }.coerceIn(0f, 1f)
        val active = dragValue === r.value
        // The dragged slider refreshes dragTrack every frame, so scrolling mid-drag keeps the
        // mouse mapping right.
        if (active) dragTrack = track
        ctx.drawShape(track, ShapeStyle(Theme.TRACK, 2f))
        ctx.drawShape(LayoutBounds(track.x, track.y, track.width * p, track.height), ShapeStyle(RED, 2f))
        // thumb: 11px at rest, 14px while grabbed or hovered
        val tk = if (active || ui.hover(track.expand(6f, 10f))) 14f else 11f
        ctx.drawShape(
            LayoutBounds(track.x + track.width * p - tk / 2f, cy - tk / 2f, tk, tk),
            ShapeStyle(Color.WHITE, tk / 2f)
        )
        // A 46px readout box at the right edge of the row.
        val vb = LayoutBounds(b.right - 46f, cy - 10f, 46f, 20f)
        val editing = editRow === r
        if (editing) {
            editRect = vb
            ui.card(vb, Theme.CARD_HOVER, 6f)
            ctx.drawShape(vb, ShapeStyle(Color.TRANSPARENT, 6f, 1f, RED))
            val t = editText + if (caretVisible()) "|" else ""
            ui.text(
                t, vb.right - 6f - ui.width(t, 11f, "Inter-SemiBold-cut.ttf"), cy - 4.29f - 0.5f, 11f,
                Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf"
            )
        } else {
            // hovering the readout shows a background; clicking it starts a typed edit
            val s = r.fmt(r.value)
            val sw = ui.width(s, 11f, "Inter-SemiBold-cut.ttf")
            val hot = ui.hover(vb)
            if (hot) ui.card(LayoutBounds(b.right - sw - 6f, cy - 10f, sw + 6f, 20f), Theme.CARD_HOVER, 6f)
            ui.text(
                s, b.right - sw - if (hot) 3f else 0f, cy - 4.29f - 0.5f, 11f,
                if (active) RED else if (hot) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf"
            )
        }
        // The readout hit is added before the track hit.
        ui.hits.add(vb.intersect(clip) to { startEdit(r) })
        // the hit pad is larger than the thin track
        ui.hits.add(track.expand(8f, 12f).intersect(clip) to { dragValue = r.value; dragTrack = track; applyDrag() })
    }

    private fun drawKeyButton(v: IntValue, clip: LayoutBounds, cx: Float, cy: Float) {
        val kb = LayoutBounds(cx, cy - 12f, 72f, 24f)
        val binding = bindingKey === v
        ui.card(kb, if (binding) RED.copy(a = 0.22f) else if (ui.hover(kb)) Theme.CARD_HOVER else Theme.CARD, 7f)
        if (binding) ui.ctx.drawShape(kb, ShapeStyle(Color.TRANSPARENT, 7f, 1f, RED))
        // A key without a name shows as '#' plus its code.
        val name = if (binding) I18n.text("Press a key") else if (v.value == Keys.NONE) I18n.text("None") else Keys.name(v.value) ?: "#${v.value}"
        val t = ui.trim(name, kb.width - 10f, 11f, "Inter-SemiBold-cut.ttf")
        ui.text(
            t, kb.x + (kb.width - ui.width(t, 11f, "Inter-SemiBold-cut.ttf")) / 2f, cy - 4.29f - 0.5f, 11f,
            if (binding) RED else if (v.value == Keys.NONE) Theme.TEXT_TERTIARY else Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf"
        )
        val hit = kb.intersect(clip)
        keyButtons.add(hit)
        // Clicking the button that is already waiting cancels the rebind.
        ui.hits.add(hit to { bindingKey = if (bindingKey === v) null else v })
        // Reset button next to the key
        val rb = LayoutBounds(kb.right + 6f, kb.y, 52f, kb.height)
        ui.card(rb, if (ui.hover(rb)) Theme.CARD_HOVER else Theme.CARD, 7f)
        val rt = I18n.text("Reset")
        ui.text(
            rt, rb.x + (rb.width - ui.width(rt, 11f, "Inter-Medium-cut.ttf")) / 2f, cy - 4.29f - 0.5f, 11f,
            Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf"
        )
        // Ends any pending rebind, then hands the reset to module.resetKeyBinding.
        val rhit: Pair<LayoutBounds, () -> Unit> = rb.intersect(clip) to { bindingKey = null; module.resetKeyBinding(v) }
        keyResetButtons.add(rhit)
        ui.hits.add(rhit)
    }

    // Runs the key Reset button under (x, y), if there is one.
    fun resetKeyAt(x: Int, y: Int): Boolean {
        // Hit-tests this frame's reset buttons at integer coordinates. It applies any number edit
        // and blurs text fields before running the action.
        val (b, act) = keyResetButtons.firstOrNull { it.first.contains(x, y) } ?: return false
        commitEdit()
        screen.blurTextFields()
        act()
        return true
    }

    /**
     * Maps the mouse's fraction along the track onto minRange..maxRange. For an IntValue over
     * 0..10 at p = 0.34: 3.4 → 3.
     */
    private fun applyDrag() {
        val v = dragValue ?: return
        if (dragTrack.width <= 0f) return
        val p = ((ui.mx - dragTrack.x) / dragTrack.width).coerceIn(0f, 1f)
        when (v) {
            is IntValue -> v.value = (v.minRange + p * (v.maxRange - v.minRange)).roundToInt()
            is FloatValue -> v.value = v.minRange + p * (v.maxRange - v.minRange)
        }
    }

    /**
     * Checked in priority order: hex edit, Esc on the picker, number edit, key rebinding. Returns
     * true when the key was consumed.
     */
    fun keyTyped(typedChar: Char, keyCode: Int): Boolean {
        if (hexEditing) {
            when {
                keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER -> applyHex()
                keyCode == Keys.ESCAPE -> hexEditing = false
                keyCode == Keys.BACK -> if (hexText.isNotEmpty()) hexText = hexText.dropLast(1)
                DangoClient.platform.ctrlDown && keyCode == Keys.A -> hexText = ""
                else -> {
                    // Only 0–9 and a–f are accepted, upper-cased, at most 6 characters.
                    if (typedChar.isDigit() || typedChar.lowercaseChar() in 'a'..'f') {
                        if (hexText.length < 6) hexText += typedChar.uppercaseChar()
                    }
                }
            }
            return true
        }
        if (picker != null && keyCode == Keys.ESCAPE) {
            closePicker()
            return true
        }
        // number edit: Enter applies, Esc cancels, Backspace deletes, Ctrl+A clears
        editRow?.let {
            when {
                keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER -> commitEdit()
                // Esc drops the edit without applying it.
                keyCode == Keys.ESCAPE -> editRow = null
                keyCode == Keys.BACK -> if (editText.isNotEmpty()) editText = editText.dropLast(1)
                DangoClient.platform.ctrlDown && keyCode == Keys.A -> editText = ""
                else -> if ((typedChar.isDigit() || typedChar == '.' || typedChar == ',' || typedChar == '-') && editText.length < 10) editText += typedChar
            }
            return true
        }
        val v = bindingKey ?: return false
        when (keyCode) {
            Keys.ESCAPE -> { } // Esc cancels binding
            Keys.BACK, Keys.DELETE -> v.value = if (v.minRange > 0) keyCode else Keys.NONE // Backspace/Delete clears when 0 is allowed
            // Keys.NONE stores nothing, but the rebind still ends below.
            Keys.NONE -> { }
            else -> v.value = keyCode
        }
        bindingKey = null
        return true
    }

    fun bindMouse(button: Int): Boolean {
        val v = bindingKey ?: return false
        // A button that allowedPlayerKey maps to NONE returns false and the rebind stays open.
        if (allowedPlayerKey(Keys.mouse(button)) == Keys.NONE) return false
        v.value = Keys.mouse(button)
        bindingKey = null
        return true
    }
}
