/*
 * Runs desktop QR logins for QQ Music and Kugou on daemon threads and publishes progress through
 * volatile fields that the UI polls. start and cancel bump a session counter under a lock. Each
 * worker thread keeps the number it started with and writes state only through update, which drops
 * the write once the session has moved on or the login has succeeded. The QQ flow waits for events
 * on a QqAppChannel, while Kugou polls HTTP every two seconds and also runs a separate lite login
 * with its own image and state. A successful flow saves a NativeAccount through
 * NativeAccounts.save.
 */
package me.oblario.dango.music

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.oblario.dango.DangoLogger
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Desktop QR login for QQ Music and Kugou. The UI only polls the latest
 * in-memory state like the Netease service.
 */
object NativeLogin {
    @Volatile var source: MusicSource = MusicSource.QQ; private set
    @Volatile var state: NeteaseLogin.State = NeteaseLogin.State.IDLE; private set
    @Volatile var qrImage: BufferedImage? = null; private set
    /**
     * Incremented each time a new QR image is published, so a poller can tell a fresh code from
     * the one it already drew; start and cancel never reset it.
     */
    @Volatile var qrVersion = 0; private set
    @Volatile var message = ""; private set
    @Volatile var liteImage: BufferedImage? = null; private set
    @Volatile var liteVersion = 0; private set
    /**
     * Used only by the Kugou lite flow; start sets it to LOADING for Kugou and IDLE for QQ.
     */
    @Volatile var liteState: NeteaseLogin.State = NeteaseLogin.State.IDLE; private set

    private val lock = Any()
    /**
     * Generation token: every start and cancel increments it, so any thread still holding an older
     * value stops writing and exits at its next check.
     */
    @Volatile private var session = 0
    /**
     * Held here so start and cancel can close it, which ends the QQ thread's wait for the next
     * channel event.
     */
    @Volatile private var appChannel: QqAppChannel? = null

    fun start(provider: MusicSource) {
        require(provider != MusicSource.NETEASE)
        // All resets happen under the lock, and the block returns the new session number that both
        // worker threads capture.
        val current = synchronized(lock) {
            appChannel?.close()
            appChannel = null
            session++
            source = provider; state = NeteaseLogin.State.LOADING
            qrImage = null; message = ""
            liteImage = null
            liteState = if (provider == MusicSource.KUGOU) NeteaseLogin.State.LOADING else NeteaseLogin.State.IDLE
            session
        }
        // Kugou also runs a separate lite login with its own QR code next to
        // the web login.
        if (provider == MusicSource.KUGOU) Thread({
            try { kugouLite(current) }
            catch (error: Exception) {
                DangoLogger.warn("Kugou lite login failed: {}", error.toString())
                update(current) { liteState = NeteaseLogin.State.ERROR }
            }
        }, "Dango-kugou-lite-Login").apply { isDaemon = true; start() }
        // Any exception becomes ERROR; only SourceAccessException messages reach the user, and
        // every other failure, including failed check and require calls, shows the generic retry
        // text.
        Thread({
            try {
                if (provider == MusicSource.QQ) qq(current) else kugou(current)
            } catch (error: Exception) {
                update(current) {
                    state = NeteaseLogin.State.ERROR
                    message = if (error is SourceAccessException) error.message ?: ""
                        else "Login request failed. Refresh the QR code and try again."
                }
            }
        }, "Dango-${provider.key}-Login").apply { isDaemon = true; start() }
    }

    /**
     * A SUCCESS state is kept, so a finished login stays visible after cancel, while any in-flight
     * login is dropped back to IDLE.
     */
    fun cancel() = synchronized(lock) {
        appChannel?.close()
        appChannel = null
        session++
        qrImage = null
        liteImage = null
        if (state != NeteaseLogin.State.SUCCESS) state = NeteaseLogin.State.IDLE
        if (liteState != NeteaseLogin.State.SUCCESS) liteState = NeteaseLogin.State.IDLE
    }

    /**
     * The single write gate. It tests the main state and not liteState, so once the web login
     * succeeds, later lite writes are discarded too.
     */
    private fun update(current: Int, apply: () -> Unit) = synchronized(lock) {
        if (current == session && state != NeteaseLogin.State.SUCCESS) apply()
    }

    /**
     * The account is saved inside the gate, so a thread from an older session never saves one.
     */
    private fun success(current: Int, account: NativeAccount) = update(current) {
        NativeAccounts.save(account)
        state = NeteaseLogin.State.SUCCESS
    }

    private fun showLite(current: Int, image: BufferedImage) = update(current) {
        liteImage = image; liteVersion++; liteState = NeteaseLogin.State.WAITING
    }

    /**
     * Size and dimension limits are applied before the lock is taken; an oversized or unreadable
     * image throws into start's handler and ends as a generic ERROR.
     */
    private fun show(current: Int, bytes: ByteArray) {
        require(bytes.size <= 1024 * 1024)
        val image = ImageIO.read(ByteArrayInputStream(bytes))
            ?: error("Invalid QR image")
        require(image.width in 32..1024 && image.height in 32..1024)
        update(current) { qrImage = image; qrVersion++; state = NeteaseLogin.State.WAITING }
    }

    private fun qq(current: Int) {
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val request = qqRequest("CreateQRCode", JsonObject().apply {
            addProperty("tmeAppID", "qqmusic"); addProperty("ct", 19); addProperty("cv", 2201)
        })
        val data = qqData(AuthHttp.request(MusicSource.QQ, "https://u.y.qq.com/cgi-bin/musicu.fcg", cookies, request.toString()).json())
        val id = text(data, "qrcodeID")
        val encoded = text(data, "qrcode")
        check(id.isNotEmpty() && encoded.isNotEmpty())
        // Drops a data-URL prefix up to the first comma if there is one; with no comma, the whole
        // string is decoded.
        val image = Base64.getDecoder().decode(encoded.substringAfter(',', encoded))
        // QR codes are given three minutes, in both flows.
        val deadline = System.currentTimeMillis() + 180_000L
        val channel = QqAppChannel()
        // The channel is registered only if this session is still current, so a cancel that lands
        // between creating and registering it cannot leave an open channel behind.
        if (!synchronized(lock) { if (current == session) { appChannel = channel; true } else false }) {
            channel.close()
            return
        }
        try {
            channel.connect(id)
            // connect may block, so the session is checked again before the image is shown.
            if (current != session) return
            // Show the QR only after the channel is connected for this QR ID,
            // so the first scan already produces an event.
            show(current, image)
            while (current == session && System.currentTimeMillis() < deadline) {
                // A null return means the deadline passed, which breaks out of the loop and ends
                // in EXPIRED.
                val event = channel.next(deadline) ?: break
                if (current != session) return
                when (event.type) {
                    "scanned" -> update(current) { state = NeteaseLogin.State.SCANNED }
                    "canceled" -> {
                        update(current) {
                            state = NeteaseLogin.State.ERROR
                            message = "Login was cancelled on your phone. Refresh to retry."
                        }
                        return
                    }
                    "timeout" -> {
                        update(current) { state = NeteaseLogin.State.EXPIRED }; return
                    }
                    "loginFailed" -> throw SourceAccessException("QQ Music rejected the login. Please check your account and try again.")
                    "cookies" -> {
                        update(current) {
                            state = NeteaseLogin.State.SCANNED
                            message = "Phone confirmed. Verifying desktop login..."
                        }
                        val payload = JsonParser()
                            .parse(event.payload.toString(Charsets.UTF_8)).asJsonObject
                        // The predicate lets complete see whether this session is still current
                        // while it finishes the login.
                        val account = QqAppSession()
                            .complete(payload, id) { current == session }
                        success(current, account); return
                    }
                }
            }
            update(current) { state = NeteaseLogin.State.EXPIRED }
        } finally {
            channel.close()
            synchronized(lock) { if (appChannel === channel) appChannel = null }
        }
    }

    /**
     * Wraps one LoginServer method call as req_0 inside the standard comm envelope; tmeLoginType
     * is added only when a loginType is given.
     */
    private fun qqRequest(method: String, params: JsonObject, loginType: Int? = null): JsonObject {
        return JsonObject().apply {
            add("comm", JsonObject().apply {
                addProperty("ct", 23); addProperty("cv", 0)
                if (loginType != null) addProperty("tmeLoginType", loginType)
            })
            add("req_0", JsonObject().apply {
                addProperty("module", "music.login.LoginServer")
                addProperty("method", method); add("param", params)
            })
        }
    }

    private fun qqData(response: JsonObject): JsonObject {
        val result = response.getAsJsonObject("req_0") ?: error("Missing QQ Music response")
        // A nonzero top-level code wins; otherwise the req_0 code is used. For example, a
        // top-level code of 0 with req_0 code 104400 gives "Login expired".
        val code = if (number(response, "code") != 0L) number(response, "code") else number(result, "code")
        if (code == 0L) return result.getAsJsonObject("data") ?: error("Missing QQ Music data")
        when (code) {
            1000L, 104400L, 104401L -> throw SourceAccessException("Login expired. Refresh the QR code.")
            104604L -> throw SourceAccessException("Too many login attempts. Please try again later.")
            20279L -> throw SourceAccessException("QQ Music device limit reached. Remove an unused device in the app and retry.")
            else -> throw SourceAccessException("QQ Music rejected the login. Please check your account and try again.")
        }
    }

    private fun kugou(current: Int) {
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // The lowercased GUID is sent with both the QR request and the polls and is stored in the
        // account.
        val device = KugouDevice.get().guid.lowercase()
        val root = KugouWeb.get(
            "https://login-user.kugou.com/v2/qrcode",
            mapOf("clientver" to "1000", "type" to "1", "plat" to "4", "qrcode_txt" to
                    "https://h5.kugou.com/apps/loginQRCode/html/index.html?appid=1014&"),
            device, cookies
        )
        // A failed check throws IllegalStateException, which start turns into the generic error
        // message.
        check(number(root, "status") == 1L)
        val data = root.getAsJsonObject("data") ?: error("No Kugou QR")
        val key = text(data, "qrcode")
        check(key.isNotEmpty())
        val imageText = text(data, "qrcode_img")
        check(imageText.startsWith("data:image/png;base64,"))
        show(current, Base64.getDecoder().decode(imageText.substringAfter(',')))
        val deadline = System.currentTimeMillis() + 180_000L
        // Loops until the session changes or three minutes pass; the sleep comes first, so the
        // first poll runs two seconds after the QR is shown.
        while (current == session && System.currentTimeMillis() - deadline < 0L) {
            Thread.sleep(2_000L)
            if (current != session) return
            val poll = KugouWeb.get("https://login-user.kugou.com/v2/get_userinfo_qrcode",
                mapOf("clientver" to "1000", "plat" to "4", "qrcode" to key), device, cookies)
            check(number(poll, "status") == 1L)
            val data = poll.getAsJsonObject("data") ?: error("No Kugou QR status")
            // Status 1 maps to WAITING, 2 to SCANNED and 4 to completion; any other value ends the
            // flow as EXPIRED.
            when (number(data, "status")) {
                1L -> update(current) { state = NeteaseLogin.State.WAITING }
                2L -> update(current) { state = NeteaseLogin.State.SCANNED }
                4L -> {
                    // User fields may sit under userinfo or user_info, or directly in data, and
                    // each field falls back to data when it is missing.
                    val user = data.getAsJsonObject("userinfo") ?: data.getAsJsonObject("user_info") ?: data
                    val userId = text(user, "userid").ifEmpty { text(data, "userid") }
                    val token = text(user, "token").ifEmpty { text(data, "token") }
                    check(userId.isNotEmpty() && token.isNotEmpty())
                    if (current != session) return
                    // Exchanges the QR token for a web login; the web token prefers the "t" cookie
                    // that this call sets and otherwise uses the token in the response data.
                    val result = KugouWeb.tokenLogin(userId, token, device, cookies)
                    val userData = result["data"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject
                    val webToken = KugouWeb.cookiePart(cookies, "t").ifEmpty { userData?.let { text(it, "token") }.orEmpty() }
                    check(webToken.isNotEmpty())
                    // The account id prefers the KugooID cookie and falls back to the user id from
                    // the poll.
                    val webId = KugouWeb.cookiePart(cookies, "KugooID").ifEmpty { userId }
                    success(current, NativeAccount(
                        MusicSource.KUGOU, webId,
                        userData?.let { text(it, "nickname") }.orEmpty()
                            .ifEmpty { text(user, "nickname").ifEmpty { text(data, "nickname") } },
                        webToken, device, cookies,
                        avatarUrl = KugouCatalog.image(userData?.let { text(it, "pic") }.orEmpty()
                            .ifEmpty { text(user, "pic").ifEmpty { text(user, "picurl") } })
                    ))
                    return
                }
                else -> {
                    update(current) { state = NeteaseLogin.State.EXPIRED }; return
                }
            }
        }
        update(current) { state = NeteaseLogin.State.EXPIRED }
    }

    /**
     * Runs in parallel with the web flow and shares the session, but it writes only the lite
     * fields, apart from the final success.
     */
    private fun kugouLite(current: Int) {
        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val (key, image) = KugouLite.createQr(cookies)
        // Prefers the server's PNG; a missing, non-PNG or badly sized image falls back to a
        // 200-pixel QR generated from the key, but bytes over 1 MiB make require throw instead of
        // falling back.
        val displayImage = (image
            ?.takeIf { it.startsWith("data:image/png;base64,") }
            ?.let { Base64.getDecoder().decode(it.substringAfter(',')) }
            ?.let { require(it.size <= 1024 * 1024); ImageIO.read(ByteArrayInputStream(it)) }
            ?.takeIf { it.width in 32..1024 && it.height in 32..1024 })
            ?: NeteaseLogin.makeQr("https://h5.kugou.com/apps/loginQRCode/html/index.html?qrcode=$key", 200)
        if (current != session) return
        showLite(current, displayImage)
        val deadline = System.currentTimeMillis() + 180_000L
        while (current == session && System.currentTimeMillis() - deadline < 0) {
            Thread.sleep(2_000L)
            if (current != session) return
            val poll = KugouLite.pollQr(key, cookies)
            when (number(poll, "status")) {
                1L -> update(current) { liteState = NeteaseLogin.State.WAITING }
                2L -> update(current) { liteState = NeteaseLogin.State.SCANNED }
                4L -> {
                    val user = poll.getAsJsonObject("userinfo") ?: poll.getAsJsonObject("user_info") ?: poll
                    val userId = text(user, "userid").ifEmpty { text(poll, "userid") }
                    val token = text(user, "token").ifEmpty { text(poll, "token") }
                    check(userId.isNotEmpty() && token.isNotEmpty())
                    if (current != session) return
                    // Unlike the web flow, this account stores the raw device GUID, not the
                    // lowercased one, and is flagged concept.
                    val account = NativeAccount(
                        MusicSource.KUGOU, userId, text(user, "nickname").ifEmpty { text(poll, "nickname") },
                        token, KugouDevice.get().guid, cookies,
                        avatarUrl = KugouCatalog.image(text(user, "pic").ifEmpty { text(user, "picurl").ifEmpty { text(poll, "pic") } }),
                        concept = true
                    )
                    // Before success, whose SUCCESS state makes update drop later writes.
                    update(current) { liteState = NeteaseLogin.State.SUCCESS }
                    success(current, account)
                    // The VIP call runs on its own daemon thread, so this thread returns at once;
                    // it is started even when success's write was dropped by the gate.
                    Thread({
                        KugouLite.ensureDailyVip(account)
                    }, "Dango-kugou-lite-VIP").apply { isDaemon = true; start() }
                    return
                }
                else -> {
                    update(current) { liteState = NeteaseLogin.State.EXPIRED }; return
                }
            }
        }
        // Reached when the deadline passes without a final status; if the session has changed or
        // the web login has succeeded, the gate drops this write.
        update(current) { liteState = NeteaseLogin.State.EXPIRED }
    }
}
