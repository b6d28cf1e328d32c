/*
 * Renders the Listen Together panel of the music screen and turns keystrokes into edits of a room
 * code and a proxy address. Each frame, draw reads ListenParty state and lays out either a
 * create/join form with drawConnection's proxy settings, or the current room's code, members and
 * controls, registering click handlers in ui.hits. Those handlers and keyTyped share the
 * codeFocused and proxyFocused flags: keyTyped consumes keys only while one of them is set. Proxy
 * text stays in proxyInput until commitProxy hands it to PartyProxy.
 */
package me.oblario.dango.musicui

import me.oblario.dango.DangoClient
import me.oblario.dango.i18n.I18n
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.party.ListenParty
import me.oblario.dango.party.PartyProxy
import me.oblario.dango.party.PartyTransport
import me.oblario.dango.platform.Keys
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color

class PartyPage(private val screen: MusicScreen) {
    private val ui = screen.ui

    /**
     * Room-code buffer; keyTyped keeps it uppercase and at most 8 characters.
     */
    var codeInput = ""
    var codeFocused = false
    /**
     * Reassigned by draw whenever the join form is laid out, so the hit area tracks the layout; in
     * a room it keeps its last value.
     */
    var codeRect = LayoutBounds(); private set

    /**
     * Manual proxy buffer, limited by keyTyped to 200 characters in the ASCII range 33..126.
     */
    var proxyInput = ""
    var proxyFocused = false
    var proxyRect = LayoutBounds(); private set
    /**
     * Time in milliseconds of the last Copy click; the initial 0 is far more than 1500 ms in the
     * past, so the pill starts as "Copy".
     */
    private var copiedAt = 0L

    fun draw(area: LayoutBounds) {
        val x = area.x
        // Layout runs top to bottom by advancing y after each block.
        var y = area.y
        val role = ListenParty.role
        ui.text(I18n.text("Listen Together"), x, y, 22f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
        ui.text(
            when (role) {
                ListenParty.Role.NONE -> I18n.text("Play the same song in sync with friends who also have this mod")
                // memberControl is a nullable Boolean; "== true" makes null read as off for the
                // host.
                ListenParty.Role.HOST -> if (ListenParty.memberControl == true)
                    I18n.text("You are the host · everyone in the room can pick songs and control playback")
                else I18n.text("You are the host · everyone in the room follows your music")
                ListenParty.Role.MEMBER -> I18n.text("Following ") + ListenParty.hostName +
                        when (ListenParty.memberControl) {
                            true -> I18n.text(" · you can pick songs and control playback too")
                            false -> I18n.text(" · the host turned off member control")
                            null -> I18n.text(" · the host's mod is older, only the host can control playback")
                        }
            },
            x, y + 30f, 11f, Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf"
        )
        y += 66f
        // Returning early also skips the status lines and footer further down.
        if (!ListenParty.transport.configured) {
            ui.text(I18n.text("Listen Together is not set up (missing firebase.properties)"), x, y, 12f, RED, "Inter-Medium-cut.ttf")
            return
        }
        if (role == ListenParty.Role.NONE) {
            ui.pill(LayoutBounds(x, y, 190f, 38f), RED, if (ListenParty.busy) I18n.text("Working...") else I18n.text("Create a room"), "♬") { ListenParty.create() }
            y += 62f
            ui.text(I18n.text("OR JOIN WITH A ROOM CODE"), x, y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
            y += 18f
            // Clicking the field takes focus and clears focus on the sidebar search and track
            // filter, so only one text field receives keys.
            codeRect = LayoutBounds(x, y, 190f, 38f)
            ui.card(codeRect, if (codeFocused) Theme.CARD_HOVER else Theme.CARD, 12f)
            if (codeFocused) ui.ctx.drawShape(codeRect, ShapeStyle(Color.TRANSPARENT, 12f, 1f, RED))
            val caret = if (codeFocused && caretVisible()) "|" else ""
            // The placeholder shows only when the buffer is empty and the field is not focused; a
            // focused empty field shows just the caret.
            if (codeInput.isEmpty() && !codeFocused) {
                ui.text(I18n.text("ROOM CODE"), codeRect.x + 14f, codeRect.y + 12f, 14f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
            } else {
                ui.text(codeInput + caret, codeRect.x + 14f, codeRect.y + 10f, 18f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
            }
            ui.hits += codeRect to { codeFocused = true; screen.sidebar.searchFocused = false; screen.tracks.filterFocused = false }
            ui.pill(LayoutBounds(codeRect.right + 10f, y, 90f, 38f), Color(1f, 1f, 1f, 0.12f), I18n.text("Join")) {
                // Focus is cleared before joining so later keys are no longer captured by the code
                // field.
                codeFocused = false
                ListenParty.join(codeInput)
            }
            y += 56f
            // Connection settings are offered only before joining a room.
            y = drawConnection(x, y)
        } else {
            ui.text(I18n.text("ROOM CODE"), x, y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
            y += 16f
            val code = ListenParty.code
            ui.text(code, x, y, 40f, Theme.TEXT_PRIMARY, "InterDisplay-Bold-cut.ttf")
            // The Copy pill sits 18 px to the right of the measured width of the code.
            val cw = ui.width(code, 40f, "InterDisplay-Bold-cut.ttf")
            // "Copied" shows for 1500 ms after a click: with copiedAt = 10000, now = 11200 gives
            // 1200 < 1500, so "Copied"; at 11600 it reads "Copy" again.
            val copied = System.currentTimeMillis() - copiedAt < 1500
            ui.pill(LayoutBounds(x + cw + 18f, y + 8f, 80f, 28f), Color(1f, 1f, 1f, 0.12f), if (copied) I18n.text("Copied") else I18n.text("Copy")) {
                DangoClient.platform.setClipboard(code)
                copiedAt = System.currentTimeMillis()
            }
            y += 66f

            val members = ListenParty.members
            // The heading counts every member, while the loop below draws at most 10 rows, each
            // advancing 40 px (34 px row plus 6 px gap).
            ui.text(I18n.text("IN THIS ROOM · ") + members.size, x, y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
            y += 18f
            for (m in members.take(10)) {
                val row = LayoutBounds(x, y, 320f, 34f)
                ui.card(row, Theme.CARD, 10f)
                val av = LayoutBounds(row.x + 8f, row.y + 6f, 22f, 22f)
                // A 22 px square with radius 11 draws a circle, red for the host's uid.
                ui.ctx.drawShape(av, ShapeStyle(if (m.uid == ListenParty.hostUid) RED else Theme.TRACK, 11f))
                // take(1) yields an empty string for an empty name rather than failing.
                ui.icon(m.name.take(1).uppercase(), av.x + 11f, av.y + 11f, 11f, Theme.TEXT_PRIMARY)
                // " (you)" is appended when the row's uid matches the local transport uid, and the
                // combined text is trimmed to 200 px.
                ui.text(ui.trim(m.name + if (m.uid == ListenParty.transport.uid) I18n.text("  (you)") else "", 200f, 12f),
                    av.right + 10f, row.y + 11f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                if (m.uid == ListenParty.hostUid) {
                    val hb = LayoutBounds(row.right - 54f, row.y + 8f, 44f, 18f)
                    ui.ctx.drawShape(hb, ShapeStyle(RED.copy(a = 0.25f), 9f))
                    // Centers the label in the 44 px badge by offsetting x by (44 − text width) /
                    // 2.
                    ui.text(I18n.text("HOST"), hb.x + (hb.width - ui.width(I18n.text("HOST"), 9f, "Inter-SemiBold-cut.ttf")) / 2f,
                        hb.y + 5f, 9f, RED, "Inter-SemiBold-cut.ttf")
                }
                y += 40f
            }
            y += 10f
            // Host and member both call leave(); only the label differs.
            ui.pill(LayoutBounds(x, y, 140f, 34f), Color(1f, 1f, 1f, 0.12f),
                if (role == ListenParty.Role.HOST) I18n.text("Close room") else I18n.text("Leave room")) { ListenParty.leave() }
            if (role == ListenParty.Role.MEMBER) {
                ui.pill(LayoutBounds(x + 150f, y, 120f, 34f), Color(1f, 1f, 1f, 0.12f), I18n.text("Resync"), "↻") { ListenParty.resync() }
            }
            y += 50f
            if (role == ListenParty.Role.HOST) {
                // The switch sends the negation of "on", so a null memberControl is sent as true.
                val on = ListenParty.memberControl == true
                val sw = LayoutBounds(x, y, 40f, 22f)
                ui.toggleSwitch(sw, on, area, "party.memberControl", { ListenParty.setMemberControl(!on) })
                ui.text(I18n.text("Let members control playback"), sw.right + 12f, y + 5f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                y += 36f
            }
        }
        // Status text is drawn in red, wrapped to two lines within the smaller of 560 px and the
        // width left in the area.
        val st = I18n.message(ListenParty.status)
        ui.wrapTwoLines(st, (area.right - x).coerceAtMost(560f), 12f, "Inter-Medium-cut.ttf").forEachIndexed { i, line ->
            ui.text(line, x, y + i * 16f, 12f, RED, "Inter-Medium-cut.ttf")
        }
        // The footer is pinned 20 px above the area's bottom, independent of y.
        ui.text(
            I18n.text("Everyone streams from their own music account. VIP and region permissions apply to each member."),
            x, area.bottom - 20f, 10f, Theme.TEXT_TERTIARY
        )
    }

    /** 连接设置卡片：代理方式（系统 / 直连 / 手动）+ 状态说明。 */
    private fun drawConnection(x: Float, top: Float): Float {
        // Returns the y just below this block, 24 px past the last line, so draw can keep laying
        // out.
        var y = top
        ui.text(I18n.text("CONNECTION"), x, y, 10f, Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
        y += 18f
        val mode = PartyProxy.currentMode()

        // 代理方式选择芯片
        var px = x
        // Chips run left to right, each as wide as its label plus 28 px padding, with an 8 px gap.
        for ((m, label) in listOf(
            PartyProxy.Mode.SYSTEM to I18n.text("System proxy"),
            PartyProxy.Mode.DIRECT to I18n.text("Direct"),
            PartyProxy.Mode.MANUAL to I18n.text("Manual")
        )) {
            val w = ui.width(label, 12f, "Inter-SemiBold-cut.ttf") + 28f
            ui.pill(LayoutBounds(px, y, w, 28f), if (m == mode) RED else Color(1f, 1f, 1f, 0.12f), label) {
                // Any chip click ends proxy editing without committing the buffer.
                proxyFocused = false
                // Entering MANUAL from another mode seeds the buffer from the stored address;
                // clicking MANUAL again leaves unsaved edits alone.
                if (m == PartyProxy.Mode.MANUAL && mode != m) proxyInput = PartyProxy.manualAddress
                PartyProxy.set(m)
            }
            px += w + 8f
        }
        // Re-detect appears only in SYSTEM mode, placed after the last chip.
        if (mode == PartyProxy.Mode.SYSTEM) {
            val label = I18n.text("Re-detect")
            ui.pill(LayoutBounds(px + 4f, y, ui.width(label, 12f, "Inter-SemiBold-cut.ttf") + 28f, 28f),
                Color(1f, 1f, 1f, 0.06f), label, "↻") { PartyProxy.refreshAsync() }
        }
        y += 38f

        // 状态说明
        var note = ""
        var warn = false
        // warn switches the note's color to red.
        when (mode) {
            PartyProxy.Mode.DIRECT -> note = I18n.text("Connecting directly")
            PartyProxy.Mode.SYSTEM -> {
                val info = PartyProxy.systemInfo()
                val route = info?.route
                // Branch order decides the message: a missing info means detection is pending, and
                // a route beats the PAC check. For example, info with both a route and pac set
                // shows "Using system proxy …" plus " (PAC script ignored)".
                when {
                    info == null -> note = I18n.text("Detecting system proxy...")
                    PartyProxy.fallbackActive && route != null -> {
                        note = I18n.text("System proxy unreachable, connecting directly for now: ") + route.label
                        warn = true
                    }
                    route != null -> note = I18n.text("Using system proxy ") + route.label +
                            if (info.pac) I18n.text(" (PAC script ignored)") else ""
                    info.pac -> {
                        note = I18n.text("System uses a PAC script, which is not supported. Connecting directly; choose Manual to enter the proxy address.")
                        warn = true
                    }
                    info.error != null -> {
                        note = I18n.text("Could not read system proxy, connecting directly: ") + info.error
                        warn = true
                    }
                    else -> note = I18n.text("No system proxy found, connecting directly")
                }
            }
            PartyProxy.Mode.MANUAL -> {
                proxyRect = LayoutBounds(x, y, 260f, 32f)
                ui.card(proxyRect, if (proxyFocused) Theme.CARD_HOVER else Theme.CARD, 10f)
                if (proxyFocused) ui.ctx.drawShape(proxyRect, ShapeStyle(Color.TRANSPARENT, 10f, 1f, RED))
                // While focused the buffer is shown, otherwise the stored address, so edits
                // dropped with Esc vanish once focus goes.
                val shown = if (proxyFocused) proxyInput else PartyProxy.manualAddress
                if (shown.isEmpty() && !proxyFocused) {
                    ui.text(I18n.text("Proxy address, e.g. 127.0.0.1:7890"), proxyRect.x + 12f, proxyRect.y + 10f, 12f,
                        Theme.TEXT_TERTIARY, "Inter-Medium-cut.ttf")
                } else {
                    val caret = if (proxyFocused && caretVisible()) "|" else ""
                    ui.text(ui.trim(shown, 230f, 13f) + caret, proxyRect.x + 12f, proxyRect.y + 9f, 13f,
                        Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
                }
                // The buffer is reloaded from the stored address only on the first click; clicks
                // while already focused keep typed edits.
                ui.hits += proxyRect to {
                    if (!proxyFocused) proxyInput = PartyProxy.manualAddress
                    proxyFocused = true
                    codeFocused = false
                    screen.sidebar.searchFocused = false
                    screen.tracks.filterFocused = false
                }
                y += 40f
                // The note describes the stored address, not the text currently being typed.
                val addr = PartyProxy.manualAddress
                when {
                    addr.isEmpty() -> note = I18n.text("Enter the proxy address and press Enter")
                    PartyProxy.parseAddress(addr) == null -> { note = I18n.text("Invalid proxy address"); warn = true }
                    PartyProxy.manualError.isNotEmpty() -> {
                        note = I18n.text("Cannot reach proxy ") + PartyProxy.manualError; warn = true
                    }
                    else -> note = I18n.text("Using proxy ") + PartyProxy.parseAddress(addr)!!.label
                }
            }
        }
        ui.text(ui.trim(note, 560f, 11f), x, y, 11f, if (warn) RED else Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
        y += 16f
        // Only relayed routes add a server line; DIRECT adds nothing.
        when (ListenParty.transport.route) {
            PartyTransport.Route.RELAY -> {
                ui.text(ui.trim(I18n.text("Server: via relay"), 560f, 11f), x, y, 11f, Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
                y += 16f
            }
            PartyTransport.Route.RELAY_DOWN -> {
                val label = I18n.text("Server: relay unavailable, connecting to Firebase directly for now")
                ui.text(ui.trim(label, 560f, 11f), x, y, 11f, Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
                y += 16f
            }
            PartyTransport.Route.DIRECT -> {}
        }
        ui.text(I18n.text("Only used for Listen Together. Music sources are not affected."), x, y, 10f, Theme.TEXT_TERTIARY)
        return y + 24f
    }

    /** 把缓冲区里的手动代理地址提交并取消聚焦 */
    fun commitProxy() {
        // Only commits while editing, so a call when the field isn't focused changes nothing.
        if (!proxyFocused) return
        proxyFocused = false
        // The buffer is committed as is, even when empty.
        PartyProxy.set(PartyProxy.Mode.MANUAL, proxyInput)
    }

    // 键码：1 = Esc，28 / 156 = Enter / 小键盘 Enter，14 = 退格，47 = V
    fun keyTyped(typedChar: Char, keyCode: Int): Boolean {
        // The proxy field is checked before the room code, and returning true consumes the key
        // even when no branch matched.
        if (proxyFocused) {
            when {
                keyCode == Keys.ESCAPE -> proxyFocused = false
                keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER -> commitProxy()
                // Backspace on an empty buffer does nothing.
                keyCode == Keys.BACK -> if (proxyInput.isNotEmpty()) proxyInput = proxyInput.dropLast(1)
                // Ctrl+V is tested before plain characters, so the V is not also typed; a paste
                // replaces the whole buffer with the trimmed clipboard, keeping only characters
                // 33..126, capped at 200.
                DangoClient.platform.ctrlDown && keyCode == Keys.V ->
                    proxyInput = DangoClient.platform.clipboard.trim().filter { it.code in 33..126 }.take(200)
                // Spaces, control characters and non-ASCII input are ignored.
                typedChar.code in 33..126 -> proxyInput = (proxyInput + typedChar).take(200)
            }
            return true
        }
        if (codeFocused) {
            when {
                keyCode == Keys.ESCAPE -> codeFocused = false
                keyCode == Keys.RETURN || keyCode == Keys.NUMPADENTER -> {
                    codeFocused = false
                    // Enter joins with whatever the buffer holds.
                    ListenParty.join(codeInput)
                }
                keyCode == Keys.BACK -> if (codeInput.isNotEmpty()) codeInput = codeInput.dropLast(1)
                // A paste keeps letters, digits and hyphens, uppercases them and keeps the first
                // 8: "ab-12 cd9x" becomes "AB-12CD9".
                DangoClient.platform.ctrlDown && keyCode == Keys.V ->
                    codeInput = DangoClient.platform.clipboard.filter { it.isLetterOrDigit() || it == '-' }
                        .uppercase().take(8)
                (typedChar.isLetterOrDigit() || typedChar == '-') && typedChar < '\u0080' ->
                    codeInput = (codeInput + typedChar.uppercaseChar()).take(8)
            }
            return true
        }
        // false lets the caller handle the key when neither field has focus.
        return false
    }
}
