package me.oblario.dango.music

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.CookieManager
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.click
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.until
import me.oblario.dango.music.NeteaseLogin.State
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.Logger
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Configurator
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Job 12: the QR log-in dialog for each source, its sessions, log-out, refresh and cancel, QQ key renewal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LoginTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start("""{"NeteaseMusic": {"enabled": true}}""")
            frames(3) // the saved enabled states apply after three ticks
        }

        lateinit var screen: MusicScreen

        // The music screen's layout in logical units (MusicScreen.render): the 880 × 560 window is
        // centred in 1422 × 800; window pixels are logical × 0.9.
        val winX = (1280f / 0.9f - 880f) / 2f
        val sideX = winX + 14f
        const val SIDE_BOTTOM = 582f
        val midX = 1280f / 0.9f / 2f

        /** Clicks a logical point once a frame has drawn what the state now shows (click targets come from the last frame). */
        fun tap(x: Float, y: Float) { frames(); click(x * 0.9f, y * 0.9f) }
        /** The sidebar's "Log in" beside the account avatar. */
        fun logIn() = tap(sideX + 26f, SIDE_BOTTOM - 26f)
        fun session(s: MusicSource) = TestGame.configDir.resolve("${s.key}_session.json")
        fun saved(s: MusicSource) = JsonParser.parseString(Files.readString(session(s))).asJsonObject
        fun cookies(o: JsonObject) = o.getAsJsonArray("cookies").map { it.asJsonObject["name"].asString }
        fun waitMs(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { frames(); Thread.sleep(10) } }

        /** The mod's log messages from now on, as the game's log would show them. */
        fun log(): List<String> {
            val lines = CopyOnWriteArrayList<String>()
            val appender = object : AbstractAppender("LoginTest", null, null, true, Property.EMPTY_ARRAY) {
                override fun append(event: LogEvent) { lines += event.message.formattedMessage }
            }
            appender.start()
            (LogManager.getLogger("DangoMusic") as Logger).addAppender(appender)
            Configurator.setLevel("DangoMusic", Level.INFO)
            return lines
        }
    }

    // job 12: the sidebar's Log in shows each source's QR; once confirmed the dialog closes and the session is kept
    @Test
    @Order(1)
    fun `each source logs in through the QR dialog and keeps its session`() {
        screen = TestGame.openMusic()
        logIn()
        until("the NetEase QR") { screen.login.visible && NeteaseLogin.state == State.WAITING && NeteaseLogin.qrImage != null }
        until("the NetEase log-in", 30) { !screen.login.visible }
        assertTrue(NeteaseApi.loggedIn)
        assertTrue(Files.readString(TestGame.configDir.resolve("netease_cookie.txt")).contains("MUSIC_U="))

        // QQ Music: the phone confirms through the push channel, the desktop exchanges and verifies the key.
        screen.selectSource(MusicSource.QQ)
        logIn()
        until("the QQ log-in", 30) { NativeLogin.state == State.SUCCESS && !screen.login.visible }
        val qq = saved(MusicSource.QQ)
        assertEquals("2000001", qq["userId"].asString)
        assertTrue("qqmusic_key" in cookies(qq))
        assertTrue(qq.getAsJsonObject("renewal").has("refresh_key"))

        // Kugou: the app code (the Lite code beside it stays unscanned).
        screen.selectSource(MusicSource.KUGOU)
        logIn()
        until("the two Kugou codes") { NativeLogin.qrImage != null && NativeLogin.liteImage != null }
        until("the Kugou log-in", 30) { !screen.login.visible }
        val kugou = saved(MusicSource.KUGOU)
        assertEquals("3000001", kugou["userId"].asString)
        assertFalse(kugou.has("concept"))
        assertEquals("3000001", NativeAccounts.get(MusicSource.KUGOU)?.userId)
    }

    // job 12: log out from the source menu; the Kugou Lite code logs in and claims the daily VIP
    @Test
    @Order(2)
    fun `after log-out the Kugou Lite code logs in and claims the daily VIP`() {
        tap(sideX + 222f, SIDE_BOTTOM - 26f) // the source chip
        waitMs(700)
        tap(sideX + 60f, SIDE_BOTTOM - 76f) // "Log out", the menu's last row
        assertFalse(Files.exists(session(MusicSource.KUGOU)))
        assertNull(NativeAccounts.get(MusicSource.KUGOU))

        System.setProperty("stubs.kugou.login", "lite")
        val log = log()
        logIn()
        until("the Kugou Lite log-in", 30) { !screen.login.visible }
        assertEquals(State.SUCCESS, NativeLogin.liteState)
        assertTrue(saved(MusicSource.KUGOU)["concept"].asBoolean)
        assertTrue(NativeAccounts.get(MusicSource.KUGOU)!!.concept)
        until("the VIP claim answered") { log.any { it.startsWith("Kugou Lite daily VIP: ") } }
    }

    // job 12: QQ renews its music key 36 h before it runs out, or a day after issue when the end is unknown
    @Test
    @Order(3)
    fun `QQ renews its key once due`() {
        val now = System.currentTimeMillis()
        fun account(source: MusicSource, vararg fields: Pair<String, Long>) = NativeAccount(source, "2000001", "", "", "",
            CookieManager(), renewal = JsonObject().apply { fields.forEach { (k, v) -> addProperty(k, v) }; addProperty("refresh_key", "r") })
        assertFalse(QqRenewal.due(account(MusicSource.QQ, "expiresAt" to now + 40 * 3_600_000L)))
        assertTrue(QqRenewal.due(account(MusicSource.QQ, "expiresAt" to now + 30 * 3_600_000L)))
        assertTrue(QqRenewal.due(account(MusicSource.QQ, "expiresAt" to 0L, "issuedAt" to now - 25 * 3_600_000L)))
        assertFalse(QqRenewal.due(account(MusicSource.QQ, "expiresAt" to 0L, "issuedAt" to now - 3_600_000L)))
        assertFalse(QqRenewal.due(account(MusicSource.KUGOU, "expiresAt" to now)))
        assertFalse(QqRenewal.due(account(MusicSource.QQ, "expiresAt" to now).copy(renewal = JsonObject())))

        // The account logged in above, as if its key had an hour left: the next look-up renews it.
        val old = NativeAccounts.get(MusicSource.QQ)!!
        val soon = old.renewal!!.deepCopy().apply { addProperty("expiresAt", now + 3_600_000L) }
        NativeAccounts.save(old.copy(renewal = soon))
        NativeAccounts.get(MusicSource.QQ)
        until("the renewed key") { NativeAccounts.get(MusicSource.QQ)!!.renewal!!["expiresAt"].asLong > now + 36 * 3_600_000L }
        assertTrue(saved(MusicSource.QQ).getAsJsonObject("renewal")["expiresAt"].asLong > now + 36 * 3_600_000L)
    }

    // job 12: an expired code offers Refresh, which brings a new code; closing the dialog ends a login under way
    @Test
    @Order(4)
    fun `an expired code is refreshed and a closed dialog cancels the login`() {
        screen.selectSource(MusicSource.NETEASE)
        NeteaseApi.logout()
        logIn()
        until("the NetEase QR") { NeteaseLogin.state == State.WAITING }
        val first = NeteaseLogin.qrVersion
        // The code is used up elsewhere before the dialog's first poll (the service ends a code once confirmed).
        repeat(5) { NeteaseLogin.weapi("https://music.163.com/weapi/login/qrcode/client/login", "{}") }
        until("the expired code") { NeteaseLogin.state == State.EXPIRED }
        tap(midX, 536f) // "Refresh QR" under the code
        until("a new code") { NeteaseLogin.state == State.WAITING && NeteaseLogin.qrVersion > first }
        TestGame.press("Escape")
        assertFalse(screen.login.visible)
        assertEquals(State.IDLE, NeteaseLogin.state)

        // QQ: the dialog closed with its x before the phone confirms; the confirmation never lands.
        NativeAccounts.logout(MusicSource.QQ)
        screen.selectSource(MusicSource.QQ)
        logIn()
        until("the QQ QR") { NativeLogin.state == State.WAITING }
        tap(midX + 124f, 240f)
        assertFalse(screen.login.visible)
        waitMs(8_000) // past the phone's confirmation
        assertEquals(State.IDLE, NativeLogin.state)
        assertNull(NativeAccounts.get(MusicSource.QQ))
        assertFalse(Files.exists(session(MusicSource.QQ)))
    }

    // job 12: the desktop check after the phone's confirmation: fallbacks, one retry, the reasons shown
    @Test
    @Order(5)
    fun `QQ desktop verification falls back, retries once and names the refusal`() {
        val phone = JsonParser.parseString("""{"cookies":{"qqmusic_uin":{"value":"2000001"},"qqmusic_key":{"value":"Q_H_L_5k"}}}""").asJsonObject
        fun reply(code: Long, data: String = "{}") = JsonParser.parseString("""{"code":0,"req_0":{"code":$code,"data":$data}}""").asJsonObject
        /** A session whose service answers the exchange with [exchange] and each verification with the next of [verify]. */
        fun session(exchange: JsonObject, vararg verify: JsonObject): Pair<QqAppSession, () -> Int> {
            val answers = ArrayDeque(verify.toList()); var pauses = 0
            return QqAppSession({ request, _ ->
                if (request.getAsJsonObject("req_0")["method"].asString == "Login") exchange else answers.removeFirst()
            }, { pauses++ }) to { pauses }
        }

        // The exchange refused for a while: the phone's own key is verified, the second try passes.
        val (retried, pauses) = session(reply(1000), reply(104400), reply(0, """{"nick":"QQ团子"}"""))
        val account = retried.complete(phone, "QR1") { true }
        assertEquals("2000001", account.userId)
        assertEquals("QQ团子", account.nickname)
        assertNull(account.renewal)
        assertEquals(1, pauses())

        // A definite refusal of the exchange is the reason shown when the phone's key fails too.
        val (limited, _) = session(reply(20279), reply(1000), reply(1000))
        val refused = assertThrows(SourceAccessException::class.java) { limited.complete(phone, "QR1") { true } }
        assertTrue(refused.message!!.contains("device limit"))

        // A confirmation without the key, or a verification naming another user, is no log-in.
        val (other, _) = session(reply(0, """{"musicid":2000001,"musickey":"Q_H_L_5n"}"""),
            reply(0, """{"musicid":9}"""), reply(0, """{"musicid":9}"""))
        assertThrows(SourceAccessException::class.java) { other.complete(phone, "QR1") { true } }
        val noKey = JsonParser.parseString("""{"cookies":{"qqmusic_uin":{"value":"2000001"}}}""").asJsonObject
        assertThrows(SourceAccessException::class.java) { session(reply(0)).first.complete(noKey, "QR1") { true } }
    }
}
