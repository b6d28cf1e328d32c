/*
 * Draws a modal QR-code login dialog over the music screen and routes its clicks and Escape key to
 * the login backends. open() picks the selected provider and starts either NeteaseLogin or
 * NativeLogin, and each draw() reads that backend's state and image to decide what to show.
 * Textures, the showing flag and the provider live in the companion object, so every LoginDialog
 * instance shares them. draw() rebuilds the click-target list each frame, and mouseClicked acts on
 * whatever the last draw produced, so a click only ever hits what was last rendered.
 */
package me.oblario.dango.musicui

import me.oblario.dango.DangoClient
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.gfx.Texture
import me.oblario.dango.i18n.I18n
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NativeLogin
import me.oblario.dango.music.NeteaseLogin
import me.oblario.dango.platform.Keys
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color

/** Glass login dialog: QR code, instructions and status. Esc or the close button dismisses it. */
class LoginDialog(private val screen: MusicScreen) {
    private val ui = screen.ui
    /**
     * Click targets paired with their actions, cleared and refilled on every draw; earlier entries
     * win when targets overlap.
     */
    private val hits = ArrayList<Pair<LayoutBounds, () -> Unit>>()

    companion object {
        private var showing = false
        private var qrLoc: Texture? = null
        // -1 marks that no QR version has been uploaded yet.
        private var qrUploaded = -1
        private var provider: MusicSource = MusicSource.NETEASE
        // Kept beside qrUploaded so that switching providers forces a fresh upload even if the two
        // backends report the same version number.
        private var uploadedProvider = MusicSource.NETEASE
        private var liteLoc: Texture? = null
        private var liteUploaded = -1
    }
    val visible get() = showing

    /** Every provider other than NetEase logs in through NativeLogin. */
    private val native get() = provider != MusicSource.NETEASE
    /**
     * Both backends report through NeteaseLogin.State, so the rest of the class compares against
     * that one enum whatever the provider.
     */
    private val state get() = if (native) NativeLogin.state else NeteaseLogin.state
    private val image get() = if (native) NativeLogin.qrImage else NeteaseLogin.qrImage
    /** Kugou renders two QRs side by side: the app code and the free-VIP "lite" code. */
    private val dual get() = provider == MusicSource.KUGOU

    fun open() {
        showing = true
        // The provider is fixed when the dialog opens; later draws and refreshes use this value,
        // not the current selection.
        provider = MusicSources.selected
        if (native) NativeLogin.start(provider) else NeteaseLogin.start()
    }
    fun close() {
        showing = false
        if (native) NativeLogin.cancel() else NeteaseLogin.cancel()
    }

    /** Push the latest QR image to the GPU when it changes. */
    fun uploadQr() {
        val img = image ?: return
        val v = if (native) NativeLogin.qrVersion else NeteaseLogin.qrVersion
        if (v == qrUploaded && uploadedProvider == provider) return
        val t = DangoClient.gfx.textures
        qrLoc?.let { t.delete(it) }
        qrLoc = t.upload("dango_qr", img)
        qrUploaded = v; uploadedProvider = provider
    }

    /**
     * Same replace-on-new-version scheme as uploadQr for the second Kugou code, tracked by its own
     * version counter; unlike uploadQr it is called from drawDual on each frame.
     */
    private fun uploadLite() {
        val img = NativeLogin.liteImage ?: return
        if (NativeLogin.liteVersion == liteUploaded) return
        val t = DangoClient.gfx.textures
        liteLoc?.let { t.delete(it) }
        liteLoc = t.upload("dango_qr_lite", img)
        liteUploaded = NativeLogin.liteVersion
    }

    fun draw() {
        val ctx = ui.ctx
        hits.clear()
        val st = state
        // On success the dialog hides, stops the backend and refreshes the library, then returns
        // before drawing, so no hit targets remain for this frame.
        if (st == NeteaseLogin.State.SUCCESS) {           // auto-close on success
            showing = false
            if (native) NativeLogin.cancel() else NeteaseLogin.cancel()
            Library.refreshAll()
            return
        }

        // Full-screen translucent black dim behind the dialog.
        ctx.drawShape(LayoutBounds(0f, 0f, ui.lw, ui.lh), ShapeStyle(Color(0f, 0f, 0f, 0.45f)))

        if (dual) { drawDual(st); return }

        val w = 300f; val h = 372f
        // Centred box: with a logical width of 854, x = (854 - 300) / 2 = 277.
        val box = LayoutBounds((ui.lw - w) / 2f, (ui.lh - h) / 2f, w, h)
        ctx.drawGlass(box, Theme.GLASS_WINDOW)

        val title = if (native) "${I18n.text("Log in")} · ${I18n.text(provider.label)}" else I18n.text("Log in to NetEase")
        ui.text(title, box.x + 20f, box.y + 20f, 18f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        val closeB = LayoutBounds(box.right - 38f, box.y + 14f, 24f, 24f)
        ctx.drawShape(closeB, ShapeStyle(if (ui.hover(closeB)) Theme.CARD_HOVER else Theme.CARD, 12f))
        ui.text("x", closeB.x + 8.5f, closeB.y + 7f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
        hits += closeB to { close() }

        // QR area
        val qs = 200f
        val qrBox = LayoutBounds(box.x + (w - qs) / 2f, box.y + 60f, qs, qs)
        ctx.drawShape(qrBox.expand(10f, 10f), ShapeStyle(Color.WHITE, 14f))
        val loc = qrLoc
        // A QR is drawn only while it can still be scanned or has just expired; an expired code
        // stays visible but faded to 20% opacity.
        val showQr = image != null && loc != null &&
            (st == NeteaseLogin.State.WAITING || st == NeteaseLogin.State.SCANNED || st == NeteaseLogin.State.EXPIRED)
        if (showQr) {
            ctx.pushOpacity(if (st == NeteaseLogin.State.EXPIRED) 0.2f else 1f)
            ctx.drawImage(qrBox, loc!!)
            ctx.popOpacity()
        } else {
            // In the error state the placeholder text depends on whether an image had ever
            // arrived.
            val t = if (st == NeteaseLogin.State.ERROR) I18n.text(if (image != null) "Login failed" else "获取二维码失败") else I18n.text("正在获取二维码…")
            ui.text(t, qrBox.x + (qs - ui.width(t, 13f)) / 2f, qrBox.y + qs / 2f - 6f, 13f, Color(0.33f, 0.33f, 0.33f, 1f))
        }

        val msg = when (st) {
            NeteaseLogin.State.WAITING -> I18n.text(when (provider) {
                MusicSource.QQ -> "Scan with the QQ Music app"
                MusicSource.KUGOU -> "Scan with the Kugou Music app"
                else -> "打开手机网易云音乐 App 扫码"
            })
            NeteaseLogin.State.SCANNED -> if (native && NativeLogin.message.isNotEmpty()) I18n.text(NativeLogin.message) else I18n.text("已扫码，请在手机上确认登录")
            NeteaseLogin.State.EXPIRED -> I18n.text("二维码已过期")
            NeteaseLogin.State.ERROR -> I18n.text("出错了，请重试")
            else -> I18n.text("请稍候…")
        }
        val msgColor = when (st) {
            NeteaseLogin.State.SCANNED -> Theme.GREEN
            NeteaseLogin.State.EXPIRED, NeteaseLogin.State.ERROR -> RED
            else -> Theme.TEXT_PRIMARY
        }
        // Native login failures carry the provider's own reason; show it
        // instead of the generic retry line.
        val detail = if (native && st == NeteaseLogin.State.ERROR && NativeLogin.message.isNotEmpty())
            I18n.text(NativeLogin.message) else msg
        val lines = ui.wrapTwoLines(detail, w - 24f, 12f)
        lines.forEachIndexed { i, shown ->
            ui.text(shown, box.x + (w - ui.width(shown, 12f)) / 2f, qrBox.bottom + (if (lines.size > 1) 18f else 24f) + i * 14f, 12f, msgColor)
        }
        if (st == NeteaseLogin.State.EXPIRED || st == NeteaseLogin.State.ERROR) {
            val label = I18n.text("Refresh QR")
            val bw = ui.width(label, 12f, "Inter-Medium-cut.ttf") + 28f
            val b = LayoutBounds(box.x + (w - bw) / 2f, qrBox.bottom + 48f, bw, 28f)
            ctx.drawShape(b, ShapeStyle(RED, 14f))
            ui.text(label, b.x + 14f, b.y + 9f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
            // Refresh restarts login for the provider chosen at open time.
            hits += b to { if (native) NativeLogin.start(provider) else NeteaseLogin.start() }
        }
    }

    /** Two-QR layout for Kugou: the main app code plus the Kugou Lite code. */
    private fun drawDual(st: NeteaseLogin.State) {
        val ctx = ui.ctx
        uploadLite()
        val lite = NativeLogin.liteState

        // Wider box to fit two 180-wide codes with a 70 gap.
        val w = 520f; val h = 392f
        val box = LayoutBounds((ui.lw - w) / 2f, (ui.lh - h) / 2f, w, h)
        ctx.drawGlass(box, Theme.GLASS_WINDOW)

        ui.text("${I18n.text("Log in")} · ${I18n.text(provider.label)}", box.x + 20f, box.y + 20f, 18f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        val closeB = LayoutBounds(box.right - 38f, box.y + 14f, 24f, 24f)
        ctx.drawShape(closeB, ShapeStyle(if (ui.hover(closeB)) Theme.CARD_HOVER else Theme.CARD, 12f))
        ui.text("x", closeB.x + 8.5f, closeB.y + 7f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
        hits += closeB to { close() }

        val qs = 180f; val gap = 70f
        // Centres both slots: (520 - 360 - 70) / 2 = 45, so the second slot starts at left + 250
        // and leaves 45 on each side.
        val left = box.x + (w - qs * 2 - gap) / 2f
        // The main slot gets an empty note, so it shows a subtitle only once scanned.
        drawDualSlot(box, qs, ctx, left, qrLoc, image, st, "Scan with the Kugou Music app", "")
        drawDualSlot(box, qs, ctx, left + qs + gap, liteLoc, NativeLogin.liteImage, lite,
            "Scan with Kugou Lite", "Free VIP claimed for you every day")

        val dead = { s: NeteaseLogin.State -> s == NeteaseLogin.State.EXPIRED || s == NeteaseLogin.State.ERROR }
        // Error text sits 66 below the QR row: box.y + 312.
        val y = box.y + 66f + qs + 66f
        if (st == NeteaseLogin.State.ERROR && NativeLogin.message.isNotEmpty()) {
            val lines = ui.wrapTwoLines(I18n.text(NativeLogin.message), w - 40f, 12f)
            lines.forEachIndexed { i, t -> ui.text(t, box.x + (w - ui.width(t, 12f)) / 2f, y + i * 14f, 12f, RED) }
        }
        // While either code is still alive no refresh is offered, because restarting would discard
        // the working one.
        if (dead(st) && dead(lite)) {     // one refresh button once both codes are dead
            val label = I18n.text("Refresh QR")
            val bw = ui.width(label, 12f, "Inter-Medium-cut.ttf") + 28f
            val b = LayoutBounds(box.x + (w - bw) / 2f, box.bottom - 44f, bw, 28f)
            ctx.drawShape(b, ShapeStyle(RED, 14f))
            ui.text(label, b.x + 14f, b.y + 9f, 12f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
            // One restart of NativeLogin covers both codes.
            hits += b to { NativeLogin.start(provider) }
        }
    }

    /** One QR + caption slot of [drawDual]. */
    private fun drawDualSlot(box: LayoutBounds, qs: Float, ctx: GuiCanvas, x: Float,
                             loc: Texture?, img: Any?, slotState: NeteaseLogin.State,
                             label: String, note: String) {
        val qrBox = LayoutBounds(x, box.y + 66f, qs, qs)
        ctx.drawShape(qrBox.expand(10f, 10f), ShapeStyle(Color.WHITE, 14f))
        // The same visibility rule as the single-QR layout, applied per slot with that slot's own
        // state and texture.
        val visible = img != null && loc != null &&
            (slotState == NeteaseLogin.State.WAITING || slotState == NeteaseLogin.State.SCANNED || slotState == NeteaseLogin.State.EXPIRED)
        if (visible) {
            ctx.pushOpacity(if (slotState == NeteaseLogin.State.EXPIRED) 0.2f else 1f)
            ctx.drawImage(qrBox, loc!!)
            ctx.popOpacity()
        } else {
            val t = I18n.text(if (slotState == NeteaseLogin.State.ERROR) "获取二维码失败" else "正在获取二维码…")
            ui.text(t, qrBox.x + (qs - ui.width(t, 13f)) / 2f, qrBox.y + qs / 2f - 6f, 13f, Color(0.33f, 0.33f, 0.33f, 1f))
        }
        val title = I18n.text(label)
        ui.text(title, x + (qs - ui.width(title, 13f, "Inter-Medium-cut.ttf")) / 2f, qrBox.bottom + 20f, 13f, Theme.TEXT_PRIMARY, "Inter-Medium-cut.ttf")
        // Once this slot is scanned its note gives way to the confirm-on-phone prompt, shown in
        // green.
        val sub = I18n.text(if (slotState == NeteaseLogin.State.SCANNED) "已扫码，请在手机上确认登录" else note)
        if (sub.isNotEmpty()) {
            ui.text(sub, x + (qs - ui.width(sub, 11f)) / 2f, qrBox.bottom + 38f, 11f,
                if (slotState == NeteaseLogin.State.SCANNED) Theme.GREEN else Theme.TEXT_SECONDARY)
        }
    }

    fun mouseClicked(mx: Int, my: Int, button: Int) {
        // Only button 0 is handled; the first matching target in insertion order runs, so the
        // close button, added first, wins any overlap.
        if (button == 0) hits.firstOrNull { it.first.contains(mx, my) }?.second?.invoke()
    }
    // Key code 1 is Escape.
    fun keyTyped(keyCode: Int) { if (keyCode == Keys.ESCAPE) close() }
}
