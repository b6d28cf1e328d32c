/*
 * Runs NetEase QR-code login. start bumps a session counter and launches a daemon thread, which
 * fetches a unikey through an encrypted weapi POST and renders the login URL as a QR image. The
 * thread then polls, sleeping two seconds before each request, until it reads an expiry or success
 * code or its session is replaced. The UI reads state, qrImage and qrVersion, while cancel and any
 * new start make older threads exit by incrementing session. On success, the wanted Set-Cookie
 * values are joined and passed to NeteaseApi.saveCookie.
 */
package me.oblario.dango.music

import com.google.gson.JsonParser
import me.oblario.dango.DangoLogger
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 网易云"扫码登录"流水线——纯扫码、免 JS：
 *   1. /weapi/login/qrcode/unikey → unikey
 *   2. 把 https://music.163.com/login?codekey=<unikey> 渲染成二维码（zxing）
 *   3. 轮询 /weapi/login/qrcode/client/login 直到 code=803（成功），
 *      把返回的 MUSIC_U=…; __csrf=… 经 NeteaseApi.saveCookie 保存
 *
 * 线程：[start] 起后台线程跑轮询；状态与二维码经 @Volatile 暴露给 UI。
 * 取消/重开用 [session] 代数让过期轮询自行退出。
 */
object NeteaseLogin {
    /**
     * LOADING covers fetching the unikey, WAITING and SCANNED follow poll codes 801 and 802, and
     * EXPIRED, SUCCESS and ERROR end a run.
     */
    enum class State { IDLE, LOADING, WAITING, SCANNED, SUCCESS, EXPIRED, ERROR }

    @Volatile var state: State = State.IDLE
        private set
    /** 二维码图；非空代表可扫。与 [qrVersion] 配合：换码时版本+1 */
    @Volatile var qrImage: BufferedImage? = null
        private set
    /**
     * Incremented each time a new qrImage is published, so a reader can tell a fresh code from the
     * one it already shows.
     */
    @Volatile var qrVersion = 0
        private set

    /**
     * Generation counter: start and cancel increment it, and a run stops once its captured value
     * no longer matches.
     */
    @Volatile private var session = 0

    // ---- NetEase weapi 直连所用的固定参数 ----
    private const val PRESET_KEY = "0CoJUm6Qyw8W8jud"
    private const val IV = "0102030405060708"
    private const val PUB_EXP = "010001"
    private const val MODULUS =
        "00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b725152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e0312" +
        "ecbda92557c93870114af6c9d05c4f7f0c3685b7a46bee255932575cce10b424d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece0462db0a22b8e7"
    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /** 开始扫码登录（换码 / 重试皆可重入：旧轮询靠 session 自退）。 */
    fun start() {
        // The captured value ties this thread to this call, and clearing qrImage hides the
        // previous code while the new one loads.
        val my = ++session
        state = State.LOADING
        qrImage = null

        val t = Thread({ run(my) }, "Dango-NeteaseLogin")
        t.isDaemon = true
        t.start()
    }

    /** 离开登录页：让轮询退出，但若已成功（cookie 刚写好）不要把状态打回 IDLE。 */
    fun cancel() {
        ++session
        if (state != State.SUCCESS) state = State.IDLE
        qrImage = null
    }

    private fun run(my: Int) {
        try {
            val keyResp = weapi(
                "https://music.163.com/weapi/login/qrcode/unikey",
                "{\"type\":1}"
            )
            val unikey = keyResp?.first
                ?.let { JsonParser().parse(it).asJsonObject.get("unikey")?.asString }
                .orEmpty()
            // A missing unikey, including a non-2xx reply where weapi returns null, becomes ERROR
            // only if this run is still current, so a stale thread cannot overwrite a newer run's
            // state.
            if (unikey.isEmpty()) { if (my == session) state = State.ERROR; return }
            // Checked after the request, so a cancel or restart during the unikey call keeps this
            // thread from publishing its image.
            if (my != session) return

            qrImage = makeQr("https://music.163.com/login?codekey=$unikey", 256)
            qrVersion++
            state = State.WAITING

            // 轮询：直到过期、成功或会话失效
            while (my == session) {
                Thread.sleep(2000)
                if (my != session) return

                // A null reply skips to the next round with state unchanged.
                val pair = weapi(
                    "https://music.163.com/weapi/login/qrcode/client/login",
                    "{\"key\":\"$unikey\",\"type\":1}"
                ) ?: continue
                // A refresh or cancel during the request makes this reply stale.
                if (my != session) return
                // A reply without a code is skipped the same way. Codes other than 800 to 803
                // leave state as is and polling continues.
                val code = JsonParser().parse(pair.first).asJsonObject.get("code")?.asInt ?: continue

                when (code) {
                    // Expiry ends the thread; a new QR code needs another start.
                    800 -> { state = State.EXPIRED; return }
                    801 -> state = State.WAITING
                    802 -> state = State.SCANNED
                    803 -> {
                        val cookie = extractCookie(pair.second)
                        // Code 803 without a MUSIC_U cookie that carries a value is treated as
                        // ERROR rather than success.
                        if (cookie.contains("MUSIC_U=")) {
                            NeteaseApi.saveCookie(cookie)
                            state = State.SUCCESS
                        } else {
                            state = State.ERROR
                        }
                        return
                    }
                }
            }
        } catch (e: Exception) {
            DangoLogger.warn("NetEase QR login failed: {}", e.toString())
            // This catches network and JSON errors and interruption of the sleep, and only a
            // current run reports ERROR.
            if (my == session) state = State.ERROR
        }
    }

    /** 把 Set-Cookie 列表挑出登录所需的几个键，拼成一行 Cookie 头。 */
    private fun extractCookie(setCookies: List<String>): String {
        val wanted = setOf("MUSIC_U", "__csrf", "MUSIC_A_T", "MUSIC_R_T", "NMTID")
        val parts = ArrayList<String>()
        for (raw in setCookies) {
            // Example: "MUSIC_U=abc; Path=/" gives kv "MUSIC_U=abc" and name "MUSIC_U". The length
            // check drops an empty value such as "MUSIC_U=".
            val kv = raw.substringBefore(';').trim()
            val name = kv.substringBefore('=')
            if (name in wanted && kv.length > name.length + 1) parts.add(kv)
        }
        // Cookies keep the order of the Set-Cookie headers, and a name sent twice is kept twice.
        return parts.joinToString("; ")
    }

    /** 把任意文本渲染成正方形二维码图（zxing，项目自带的 shadow 包）。 */
    internal fun makeQr(text: String, size: Int): BufferedImage {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        // The matrix can exceed size when the text needs more modules, so the image uses the
        // matrix dimensions. Set modules become opaque black and the rest opaque white.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until m.height) for (x in 0 until m.width) {
            img.setRGB(x, y, if (m.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        return img
    }

    // --- NetEase weapi 直连 ------------------------

    private val rng = SecureRandom()

    /**
     * The key string's bytes become the AES key, so it must be 16, 24 or 32 bytes long; both
     * callers pass 16 characters. Output is Base64.
     */
    private fun aes(text: String, key: String): String {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.toByteArray(), "AES"),
            IvParameterSpec(IV.toByteArray())
        )
        return Base64.getEncoder().encodeToString(c.doFinal(text.toByteArray()))
    }

    /** "无填充 RSA"：对逆序后的 secKey 做 m^e mod n，结果左补零到 256 位十六进制。 */
    private fun rsa(secKey: String): String {
        // BigInteger(1, …) reads the reversed bytes as an unsigned big-endian number, so secKey's
        // first character ends up as the least significant byte.
        val rev = BigInteger(1, secKey.reversed().toByteArray())
        val r = rev.modPow(BigInteger(PUB_EXP, 16), BigInteger(MODULUS, 16))
        // toString(16) drops leading zeros, so the padding keeps the field at a fixed 256 digits
        // for any result.
        return r.toString(16).padStart(256, '0')
    }

    /**
     * 发一个 weapi POST。返回 (响应体, Set-Cookie 列表)。
     * 响应码非 2xx 时返回 null。
     */
    fun weapi(url: String, json: String, cookie: String = "os=pc; appver=2.10.13"): Pair<String, List<String>>? {
        // A fresh 16-character key is drawn per request; it keys the outer AES pass and is the
        // only input to rsa.
        val secKey = (1..16).map { CHARS[rng.nextInt(CHARS.length)] }.joinToString("")
        val params = aes(aes(json, PRESET_KEY), secKey)
        val body = "params=${java.net.URLEncoder.encode(params, "UTF-8")}" +
                "&encSecKey=${java.net.URLEncoder.encode(rsa(secKey), "UTF-8")}"

        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("Referer", "https://music.163.com/")
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
            )
            conn.setRequestProperty("Cookie", cookie)
            // Writing the body sends the request, and responseCode then waits for the reply within
            // the timeouts.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            if (conn.responseCode !in 200..299) return null
            val resp = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // Header names are matched ignoring case, and every value of each matching key is
            // flattened into one list.
            resp to conn.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
        } finally {
            // Runs on every exit, including the early null return and exceptions, which still
            // reach the caller.
            conn.disconnect()
        }
    }
}
