package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.click
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.until
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.party.ListenParty.Role
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Job 14: Listen Together between the game and a second player. The game's own party client
 * (ListenParty over Firebase) is one per game, so the other player is [Peer]: a second client of
 * the same relay through the mod's endpoint and codec classes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ListenTogetherTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start("""{"NeteaseMusic": {"enabled": true}}""")
            frames(3) // the saved enabled states apply after three ticks
        }

        lateinit var screen: MusicScreen
        /** Two 20 s songs of the NetEase catalogue. */
        val songs by lazy { listOf("月光下的矿车", "下雪的村庄").map { MusicSources.api(MusicSource.NETEASE).search(it).first() } }

        // The music screen in logical units (MusicScreen.render; window pixels are logical × 0.9).
        val sideX = (1280f / 0.9f - 880f) / 2f + 14f
        val pageX = sideX + 268f
        /** The top of the Close / Leave room button under [members] member rows (PartyPage). */
        fun roomButtonY(members: Int) = 322f + 40f * members
        /** Clicks a logical point once a frame has drawn what the state now shows (click targets come from the last frame). */
        fun tap(x: Float, y: Float) { frames(); click(x * 0.9f, y * 0.9f) }

        fun room(host: String, lastSeen: JsonElement, protocol: Int = 3) = JsonObject().apply {
            addProperty("protocol", protocol); addProperty("host", host); addProperty("hostName", "Peer")
            addProperty("memberControl", true)
            add("members", JsonObject().apply { add(host, member(lastSeen)) })
        }
        fun member(lastSeen: JsonElement) = JsonObject().apply { addProperty("name", "Peer"); add("lastSeen", lastSeen) }
        fun state(track: NeteaseTrack, pos: Long) = PartyTrackCodec.write(track).apply {
            addProperty("pos", pos); addProperty("playing", true); addProperty("at", System.currentTimeMillis())
        }
        fun waitMs(ms: Long) { val end = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < end) { frames(); Thread.sleep(10) } }
    }

    /** Another player's game: signed in anonymously at the relay, reading and writing rooms as ListenParty does. */
    private class Peer {
        private val net = FirebaseEndpoints(FirebaseConfig.RELAY_URL, FirebaseConfig.DATABASE_URL)
        private val auth = send(FirebaseEndpoints.Target.SIGN_UP, "", "POST",
            JsonParser.parseString("""{"returnSecureToken":true}"""), "key=${FirebaseConfig.API_KEY}").asJsonObject
        val uid: String = auth["localId"].asString
        val now: JsonElement = Firebase.serverTimestamp()

        fun db(method: String, path: String, value: JsonElement? = null) =
            send(FirebaseEndpoints.Target.DB, path, method, value, "auth=" + auth["idToken"].asString)

        private fun send(target: FirebaseEndpoints.Target, path: String, method: String, value: JsonElement?, query: String): JsonElement {
            val res = net.send(target, path, query, method, value?.toString()?.toByteArray(), "application/json")
            return JsonParser.parseString(String(res.body ?: "null".toByteArray()))
        }
    }

    // job 14: a room created here is joined by its code; the member reads the host's song and position, and its request runs here
    @Test
    @Order(1)
    fun `a hosted room is joined by code, synced to the member and runs its requests`() {
        screen = TestGame.openMusic()
        tap(sideX + 66f, 331f) // the sidebar's Listen Together
        MusicPlayer.playQueue(songs, 0)
        until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        tap(pageX + 95f, 231f) // Create a room
        until("the room") { ListenParty.role == Role.HOST }
        val code = ListenParty.code
        assertTrue(code.matches(Regex("D-[A-Z2-9]{5}")))

        val peer = Peer()
        assertEquals(Firebase.uid, peer.db("GET", "rooms/$code/host").asString)
        peer.db("PUT", "rooms/$code/members/${peer.uid}", member(peer.now))
        until("the member in the room") { ListenParty.members.map { it.uid } == listOf(Firebase.uid, peer.uid) }
        until("the host's song in the room") { peer.db("GET", "rooms/$code/state").isJsonObject }
        val st = peer.db("GET", "rooms/$code/state").asJsonObject
        assertEquals(songs[0].key, PartyTrackCodec.read(st)?.key)
        assertTrue(st["playing"].asBoolean)
        val heard = st["pos"].asLong + Firebase.serverNow() - st["at"].asLong
        assertEquals(MusicPlayer.positionMs.toDouble(), heard.toDouble(), 2_000.0)

        peer.db("PUT", "rooms/$code/req", PartyRequest.write(PartyRequest("D-REQ01", peer.uid, "Peer", "next", 0, 0, null), peer.now))
        until("the member's next played here") { MusicPlayer.current?.key == songs[1].key }
        until("the new song in the room") { PartyTrackCodec.read(peer.db("GET", "rooms/$code/state").asJsonObject)?.key == songs[1].key }

        tap(pageX + 70f, roomButtonY(2) + 17f) // Close room
        until("the room closed") { ListenParty.role == Role.NONE && peer.db("GET", "rooms/$code").isJsonNull }
    }

    // job 14: joining another's room by its code; following its song and position; a request sent; resync; leaving; the host closing it
    @Test
    @Order(2)
    fun `a member follows the host, asks it for the next song, leaves and is told when the room closes`() {
        val peer = Peer()
        val code = "D-PEERS"
        val first = state(songs[0], 2_000)
        peer.db("PUT", "rooms/$code", room(peer.uid, peer.now).apply { add("state", first) })
        tap(pageX + 95f, 311f) // the room code field
        TestGame.xdo("type", "d-peers")
        assertEquals(code, screen.party.codeInput)
        tap(pageX + 245f, 311f) // Join
        until("joined") { ListenParty.role == Role.MEMBER }
        assertEquals("Peer", ListenParty.hostName)
        assertTrue(MusicPlayer.followMode)
        until("the host's song here") { MusicPlayer.current?.key == songs[0].key && MusicPlayer.state == MusicPlayer.State.PLAYING }
        assertEquals(2_000.0 + System.currentTimeMillis() - first["at"].asLong, MusicPlayer.positionMs.toDouble(), 1_000.0)

        peer.db("PUT", "rooms/$code/state", state(songs[1], 1_000))
        until("the host's next song here") { MusicPlayer.current?.key == songs[1].key && MusicPlayer.state == MusicPlayer.State.PLAYING }

        // With member control on, the player's next becomes a request in the room.
        MusicPlayer.next()
        until("the request in the room") { peer.db("GET", "rooms/$code/req").let { it.isJsonObject && it.asJsonObject["op"].asString == "next" } }
        assertEquals(Firebase.uid, peer.db("GET", "rooms/$code/req").asJsonObject["by"].asString)
        assertEquals(songs[1].key, MusicPlayer.current?.key)

        // A song asked for plays here at once and stays while the host takes it up.
        MusicPlayer.playQueue(songs, 0)
        until("the play request in the room") { peer.db("GET", "rooms/$code/req").let { it.isJsonObject && it.asJsonObject["op"].asString == "play" } }
        waitMs(1_000)
        assertEquals(songs[0].key, MusicPlayer.current?.key)
        peer.db("PUT", "rooms/$code/state", state(songs[0], 0))

        // A pause held back from correction for a while; Resync brings the host's playing state back at once.
        MusicPlayer.togglePause()
        tap(pageX + 150f + 60f, roomButtonY(2) + 17f) // Resync
        until("back in step", 2) { MusicPlayer.state == MusicPlayer.State.PLAYING }

        tap(pageX + 70f, roomButtonY(2) + 17f) // Leave room
        until("left") { ListenParty.role == Role.NONE && !peer.db("GET", "rooms/$code/members").asJsonObject.has(Firebase.uid) }
        assertFalse(MusicPlayer.followMode)

        // Back in: the host closing the room lets the member go with a word.
        ListenParty.join(code)
        until("joined again") { ListenParty.role == Role.MEMBER }
        peer.db("DELETE", "rooms/$code")
        until("the room gone") { ListenParty.status == "房主关闭了房间" }
        assertEquals(Role.NONE, ListenParty.role)
        assertFalse(MusicPlayer.followMode)
    }

    // job 14: joining refuses a room that does not exist, one its host left long ago, and one of a newer version
    @Test
    @Order(3)
    fun `joining refuses a missing, an abandoned and a newer room`() {
        val peer = Peer()
        peer.db("PUT", "rooms/D-GONE2", room(peer.uid, JsonPrimitive(System.currentTimeMillis() - 12 * 60_000L)))
        peer.db("PUT", "rooms/D-NEW22", room(peer.uid, peer.now, protocol = 4))
        for ((code, message) in listOf("D-NONE2" to "房间 D-NONE2 不存在", "D-GONE2" to "房间 D-GONE2 已经没人了",
                "D-NEW22" to "This room requires a newer DangoMusic version.")) {
            ListenParty.join(code.lowercase())
            until("the answer for $code") { !ListenParty.busy }
            assertEquals(message, ListenParty.status)
            assertEquals(Role.NONE, ListenParty.role)
        }
        assertTrue(peer.db("GET", "rooms/D-NONE2").isJsonNull) // no lone member entry left behind
    }

    // job 14: with member control off the host ignores requests; a host whose room was taken over gives it up
    @Test
    @Order(4)
    fun `member control off refuses requests, and a room taken over is given up`() {
        MusicPlayer.playQueue(songs, 0)
        ListenParty.create()
        until("the room") { ListenParty.role == Role.HOST }
        val code = ListenParty.code
        val peer = Peer()
        peer.db("PUT", "rooms/$code/members/${peer.uid}", member(peer.now))
        until("the member in the room") { ListenParty.members.size == 2 }
        tap(pageX + 20f, roomButtonY(2) + 61f) // Let members control playback
        assertEquals(false, ListenParty.memberControl)
        until("the switch in the room") { !peer.db("GET", "rooms/$code/memberControl").asBoolean }
        peer.db("PUT", "rooms/$code/req", PartyRequest.write(PartyRequest("D-REQ02", peer.uid, "Peer", "next", 0, 0, null), peer.now))
        waitMs(1_500)
        assertEquals(songs[0].key, MusicPlayer.current?.key)

        peer.db("PUT", "rooms/$code/host", JsonPrimitive(peer.uid))
        until("the room given up") { ListenParty.status == "房间已失效（掉线太久），请重新创建或加入" }
        assertEquals(Role.NONE, ListenParty.role)
    }

    // job 14: a request runs once, only when fresh and from a member other than the host; a play needs its song
    @Test
    @Order(5)
    fun `the host takes a request once, fresh, from a member`() {
        val now = 1_000_000L
        val members = listOf("host", "m")
        fun req(id: String = "R1", by: String = "m", at: Long = now - 1_000) = PartyRequest(id, by, "M", "next", 0, at, null)
        assertTrue(PartyRequest.accept(req(), "", "host", members, true, now))
        assertFalse(PartyRequest.accept(req(), "R1", "host", members, true, now))
        assertFalse(PartyRequest.accept(req(by = "host"), "", "host", members, true, now))
        assertFalse(PartyRequest.accept(req(by = "gone"), "", "host", members, true, now))
        assertFalse(PartyRequest.accept(req(at = now - PartyRequest.MAX_AGE_MS), "", "host", members, true, now))
        assertNull(PartyRequest.read(JsonParser.parseString("""{"op":"play","id":"R2","by":"m","at":1}""").asJsonObject))
        assertNull(PartyRequest.read(JsonParser.parseString("""{"op":"skip","id":"R3","by":"m","at":1}""").asJsonObject))
    }
}
