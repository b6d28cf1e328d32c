/*
 * Runs a shared "listen together" room over a PartyTransport, with this client acting as either
 * host or member. create, join, leave and the network writes run on a single worker thread. A
 * daemon tick thread wakes every 300 ms to call hostTick or followTick, depending on role, and to
 * send heartbeats. Room events from transport.listen are folded into RoomMirror and handed to
 * onRoomChanged on the worker. There, apply refreshes the public fields, parses the host's
 * playback state into remote, and on the host queues a member request into pendingReq. The host
 * publishes its player state with send, and members correct their player against expectedPos.
 */
package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.NeteaseTrack
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * 一起听 — 房主把当前曲目、进度和播放状态写进房间，成员跟着同步播放。
 *
 *     - 成员偏离房主的进度太多就拉回来；缓冲 / 卡顿交给播放器自己管。
 *     - 开了成员控制时，成员的操作写成请求，由房主执行。
 */
object ListenParty {

    /** 本机在当前房间里的角色。 */
    enum class Role { NONE, HOST, MEMBER }

    /**
     * Used by newCode, which builds both room codes and member request ids.
     */
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // 去掉 0/O/1/I/L
    private const val CODE_LENGTH = 5
    /**
     * Compared with the server clock, not the local clock. For example, a host last seen 12
     * minutes ago gives 720000 > 660000, so the room counts as abandoned and its code can be
     * reused.
     */
    private const val ABANDONED_MS = 11 * 60_000L   // 房主这么久没心跳 = 这房没人了
    private const val HEARTBEAT_MS = 30_000L        // 心跳节拍
    private const val STATE_REFRESH_MS = 30_000L    // 即使歌没变也定期重写状态
    /**
     * apply drops members whose lastSeen is older than this by server time, so at the 30 s
     * heartbeat a member stays listed through about two missed beats.
     */
    private const val MEMBER_TIMEOUT_MS = 90_000L   // 这么久没心跳的成员不再列出

    // ===== 对外可读的状态（UI 按它渲染）=====

    @Volatile var role: Role = Role.NONE; private set
    @Volatile var code: String = "";      private set
    @Volatile var hostUid: String = "";   private set
    @Volatile var hostName: String = "";  private set
    /** 房间成员，房主在前。 */
    @Volatile var members: List<Member> = emptyList(); private set
    /** null=房间里没有这个开关；true/false=房间里的真实值。 */
    @Volatile var memberControl: Boolean? = null; private set
    /** 空串=没事；其它=给用户看的报错。 */
    @Volatile var status: String = "";    private set
    /**
     * Blocks a second create or join while one is still running on the worker; it is cleared in
     * each of their finally blocks.
     */
    @Volatile var busy: Boolean = false;  private set

    class Member(val uid: String, val name: String, val lastSeen: Long)

    /**
     * pos is the host's position in ms at server time at; expectedPos adds elapsed time to it only
     * while playing is true.
     */
    private class RemoteState(val track: NeteaseTrack, val pos: Long, val playing: Boolean, val at: Long)

    /**
     * Gates every member request; a host never qualifies.
     */
    val canControl: Boolean get() = role == Role.MEMBER && memberControl == true

    // ===== 共用基础设施 =====

    /** 房间数据通道，默认 Firebase。 */
    @Volatile var transport: PartyTransport = Firebase

    /**
     * Written by apply on the worker and read by followTick on the tick thread. It is null when
     * the room has no state or the track's source is unsupported.
     */
    @Volatile private var remote: RemoteState? = null
    /**
     * Unsubscribe callback returned by transport.listen; startListening replaces it and
     * abandonLocally invokes it.
     */
    private var stopListen: (() -> Unit)? = null

    private val mirror = RoomMirror()
    /**
     * A single thread, so room processing, create/join/leave and request writes never overlap one
     * another.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "Dango-Party").apply { isDaemon = true } }
    /**
     * True while an onRoomChanged run is queued, so a burst of events schedules only one run.
     */
    private val refreshPending = AtomicBoolean(false)
    private val rng = SecureRandom()

    // ===== 房主 =====

    private var sentKey = ""
    /** 房间协议版本，决定能同步哪些音源。 */
    @Volatile private var roomProtocol: Int = 1
    /**
     * Together with sentKey, these record the last state pushed; hostTick predicts the host's
     * position from them, and runRequest zeroes sentAt and sentKey to force a push.
     */
    private var sentPlaying = false
    private var sentPos = 0L
    private var sentAt = 0L

    // ===== 成员 =====

    /** 成员最近一次按房间加载的曲目 key，避免同一首反复加载。 */
    @Volatile private var requestedKey = ""
    /**
     * Time of the last correction, or a future time set by requestPlay (+4 s) or requestState
     * (+2.5 s) during which followTick neither reloads nor corrects.
     */
    @Volatile private var lastCorrection = 0L
    /**
     * Local wall-clock time of the last heartbeat; the tick sends another once 30 s have passed.
     */
    private var lastHeartbeat = 0L

    // ===== 成员请求 =====

    private var lastReqId = ""
    /**
     * Set by apply on the worker and taken by hostTick on the tick thread.
     */
    @Volatile private var pendingReq: PartyRequest? = null

    init {
        Thread(tick@{
            while (true) {
                try {
                    // The 300 ms cadence bounds how quickly pushes, requests and corrections take
                    // effect.
                    Thread.sleep(300)
                    when (role) {
                        Role.HOST -> hostTick()
                        Role.MEMBER -> followTick()
                        Role.NONE -> {}
                    }
                    // Heartbeats run on the tick thread, so they do not wait behind queued worker
                    // tasks.
                    if (role != Role.NONE && System.currentTimeMillis() - lastHeartbeat > HEARTBEAT_MS) heartbeat()
                } catch (e: InterruptedException) {
                    // Only an interrupt ends the loop; any other exception is logged and the next
                    // tick proceeds.
                    return@tick
                } catch (e: Exception) {
                    DangoLogger.warn("Listen party tick failed: {}", e.toString())
                }
            }
        }, "Dango-PartyTick").apply { isDaemon = true }.start()
        // 退出游戏时顺手离开房间
        Runtime.getRuntime().addShutdownHook(Thread { if (role != Role.NONE) leaveNow() })
    }

    /**
     * Falls back to "Player" if the platform lookup throws.
     */
    private fun myName(): String = try { DangoMusic.instance.platform.playerName } catch (e: Exception) { "Player" }

    /**
     * Timestamp value from the transport, written wherever the room stores a time (createdAt,
     * lastSeen, request time).
     */
    private fun sv(): JsonElement = transport.serverTimestamp()

    /**
     * Yields "D-" plus five random alphabet characters.
     */
    private fun newCode(): String =
        "D-" + (1..CODE_LENGTH).map { CODE_ALPHABET[rng.nextInt(CODE_ALPHABET.length)] }.joinToString("")

    /** 当前房间协议能同步的音源。 */
    fun supportsSource(source: MusicSource): Boolean = source == MusicSource.NETEASE
            || source == MusicSource.QQ && (role == Role.NONE || roomProtocol >= 2)
            || source == MusicSource.KUGOU && (role == Role.NONE || roomProtocol >= 3)

    /** 房主太久没心跳 = 这房没人了。 */
    private fun isAbandoned(room: JsonObject): Boolean {
        // A missing host, host entry or lastSeen yields false, so such a room is treated as alive
        // and is not overwritten.
        val host = room.get("host")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        val hostEntry = (room.get("members") as? JsonObject)?.get(host) as? JsonObject ?: return false
        val seen = hostEntry.get("lastSeen")?.takeIf { it.isJsonPrimitive }?.asLong ?: return false
        return transport.serverNow() - seen > ABANDONED_MS
    }

    // ===== 创建 / 加入 / 退出 =====

    /** 创建房间，成功后成为房主。 */
    fun create() {
        // Ignored while busy or already in a room.
        if (busy || role != Role.NONE) return
        busy = true; status = "正在创建房间…"
        worker.execute {
            try {
                val net = transport
                if (!net.configured) return@execute fail("还没配置 Firebase（firebase.properties）")
                if (!net.ensureAuth()) return@execute fail(connectError(net, "连不上 Firebase（${net.lastStatus}）"))
                // Syncs the clock before isAbandoned compares against serverNow.
                net.syncClock()
                // 码被占或读不到就换一个；连不上直接报错
                repeat(8) {
                    val c = newCode()
                    val snap = net.getWithEtag("rooms/$c")
                    // A null read with lastStatus -1 aborts with a connection error; any other
                    // null read just moves on to the next code.
                    if (snap == null) {
                        if (net.lastStatus == -1) return@execute fail(connectError(net, "创建房间失败（-1）"))
                        return@repeat
                    }
                    val existing = snap.value as? JsonObject
                    // A free code, or one whose room is abandoned, is claimed by overwriting it.
                    if (existing == null || isAbandoned(existing)) {
                        val room = JsonObject().apply {
                            addProperty("protocol", 3)
                            addProperty("host", net.uid); addProperty("hostName", myName())
                            addProperty("memberControl", true)
                            add("createdAt", sv())
                            add("members", JsonObject().apply {
                                add(net.uid, JsonObject().apply {
                                    addProperty("name", myName()); add("lastSeen", sv())
                                })
                            })
                        }
                        // The write succeeds only if the room is unchanged since the read (etag);
                        // a null result means someone else wrote first, so the next code is tried.
                        if (net.putIfUnchanged("rooms/$c", room, snap.etag) != null) {
                            code = c; hostUid = net.uid; hostName = myName()
                            role = Role.HOST
                            roomProtocol = 3
                            // An empty sentKey makes the first hostTick push the current track.
                            sentKey = ""
                            memberControl = true // 本地先生效，不等回声
                            // Treats the member entry just written as the first heartbeat, so the
                            // tick waits 30 s before the next one.
                            lastReqId = ""; pendingReq = null; lastHeartbeat = System.currentTimeMillis()
                            startListening(); status = ""
                            return@execute
                        }
                    }
                }
                // Reached after all eight codes fail.
                fail(connectError(net, "创建房间失败（${net.lastStatus}）"))
            } finally { busy = false }
        }
    }

    /** 加入房间。不存在 / 已没人 / 版本太新 → 提示失败。 */
    fun join(input: String) {
        // Input is trimmed and upper-cased, so "d-abcde" matches "D-ABCDE".
        val c = input.trim().uppercase()
        if (busy || role != Role.NONE || c.isEmpty()) return
        busy = true; status = "正在加入 $c …"
        worker.execute {
            try {
                val net = transport
                if (!net.configured) return@execute fail("还没配置 Firebase（firebase.properties）")
                if (!net.ensureAuth()) return@execute fail(connectError(net, "连不上 Firebase（${net.lastStatus}）"))
                net.syncClock()
                // put 之前先读一下，没这房间别给人孤零零写个成员项进去
                val room = net.get("rooms/$c") ?: return@execute fail(connectError(net, "加入失败（${net.lastStatus}）"))
                // A non-object, such as JSON null for an absent path, means the room does not
                // exist.
                if (!room.isJsonObject) return@execute fail("房间 $c 不存在")
                val obj = room.asJsonObject
                if (isAbandoned(obj)) return@execute fail("房间 $c 已经没人了")
                // A room without a protocol field is treated as protocol 1; only 1 through 3 are
                // accepted.
                val protocol = obj.get("protocol")?.asInt ?: 1
                if (protocol !in 1..3) return@execute fail("This room requires a newer DangoMusic version.")
                val me = JsonObject().apply { addProperty("name", myName()); add("lastSeen", sv()) }
                if (net.put("rooms/$c/members/${net.uid}", me) == null)
                    return@execute fail(connectError(net, "加入失败（${net.lastStatus}）"))
                code = c; role = Role.MEMBER
                // Restricts supportsSource to the sources this room's protocol allows.
                roomProtocol = protocol
                requestedKey = ""
                MusicPlayer.followMode = true
                lastHeartbeat = System.currentTimeMillis()
                // apply runs before the listener, so remote and members are filled before the
                // first event arrives.
                apply(obj); startListening(); status = ""         // 首帧先套一遍，不等第一个帧回调
            } finally { busy = false }
        }
    }

    // ===== 退出 =====

    /** 成员只离开；房主解散房间。 */
    fun leave() {
        if (role == Role.NONE) return
        // Runs on the worker so the delete does not block the caller.
        worker.execute { leaveNow() }
    }

    private fun leaveNow() {
        // Captures code and role before abandonLocally clears them.
        val c = code; val host = role == Role.HOST
        abandonLocally()
        try {
            val net = transport
            // The host deletes the whole room, which members then see as "closed"; a member
            // removes only its own entry.
            if (host) net.delete("rooms/$c") else net.delete("rooms/$c/members/${net.uid}")
        } catch (e: Exception) {
        }
    }

    /** 只清本地状态，不动远端房间。 */
    private fun abandonLocally() {
        // Unsubscribes before clearing, and the callback also checks code, so late events from the
        // old room are ignored.
        stopListen?.invoke(); stopListen = null
        mirror.clear()
        role = Role.NONE; code = ""; hostUid = ""; hostName = ""
        members = emptyList(); remote = null
        memberControl = null; pendingReq = null
        roomProtocol = 1; requestedKey = ""
        MusicPlayer.followMode = false
    }

    // ===== 房主 =====

    /** 下一拍重新按房间状态加载并校正。 */
    fun resync() { requestedKey = ""; lastCorrection = 0 }

    /** 房主切换成员是否可以控制播放。 */
    fun setMemberControl(on: Boolean) {
        if (role != Role.HOST) return
        val c = code
        // The patch below runs asynchronously; on failure, status is set only if still in the same
        // room.
        memberControl = on   // 当场生效，不等回声
        worker.execute {
            val net = transport
            if (net.patch("rooms/$c", JsonObject().apply { addProperty("memberControl", on) }) == null) {
                if (code == c) status = connectError(net, "设置失败（${net.lastStatus}）")
            }
        }
    }

    // ===== 成员请求 =====

    fun requestPlay(track: NeteaseTrack) {
        if (!canControl || !supportsSource(track.source)) return
        // 本地先加载这首，等房间状态对上后由 followTick 接管
        requestedKey = track.key
        MusicPlayer.playTrackAt(track, { 0L }, false)
        // A 4 s hold-off lets the host act on the request before followTick compares against the
        // room.
        lastCorrection = System.currentTimeMillis() + 4000
        sendRequest("play", 0L, track)
    }
    fun requestNext() = sendRequest("next", 0L, null)
    fun requestPrev() = sendRequest("prev", MusicPlayer.positionMs, null)
    /**
     * pos is the member's target position; the 2.5 s hold-off keeps followTick from snapping back
     * before the host applies the request.
     */
    fun requestState(op: String, pos: Long) { lastCorrection = System.currentTimeMillis() + 2500; sendRequest(op, pos, null) }
    private fun sendRequest(op: String, pos: Long, track: NeteaseTrack?) {
        if (!canControl) return
        val c = code
        worker.execute {
            val net = transport
            // Each request gets a fresh id and at=0. It overwrites the single req slot, and the
            // host tells requests apart by id.
            val r = PartyRequest(newCode(), net.uid, myName(), op, pos, 0L, track)
            if (net.put("rooms/$c/req", PartyRequest.write(r, sv())) == null) {
                if (code != c) return@execute
                // 401/403 get a message about database rules rather than connectivity.
                status = if (net.lastStatus == 401 || net.lastStatus == 403)
                    "成员控制被数据库拒绝了，请房间所在的 Firebase 更新数据库规则"
                else connectError(net, "操作没发出去（${net.lastStatus}）")
                // Drops the optimistic local change so the next followTick reloads and corrects to
                // the room state.
                resync()
            }
        }
    }

    // ===== 共用细节 =====

    private fun connectError(net: PartyTransport, fallback: String): String = when (net.lastFailure) {
        // Maps the transport's last failure kind to a proxy-related message; any other kind uses
        // the fallback.
        PartyTransport.Failure.AUTH_UNREACHABLE ->
            "连不上 Google 登录服务。国内网络通常需要开代理，可在“连接方式”里设置"
        PartyTransport.Failure.SERVER_UNREACHABLE ->
            "连不上 Firebase 数据库。国内网络通常需要开代理，可在“连接方式”里设置"
        PartyTransport.Failure.PROXY_UNREACHABLE ->
            "代理连不上。请确认代理软件已打开、端口正确，或在“连接方式”里换一种"
        PartyTransport.Failure.RELAY_UNREACHABLE ->
            "中转和直连 Firebase 都连不上。请检查网络，或在“连接方式”里开代理"
        else -> fallback
    }

    private fun fail(msg: String) {
        status = msg
        busy = false
    }

    private fun startListening() {
        // Drops any previous subscription and snapshot before subscribing again.
        stopListen?.invoke(); mirror.clear()
        val c = code
        stopListen = transport.listen("rooms/$c") { e ->
            if (code != c) return@listen
            mirror.apply(e)
            // 房间回调在网络线程上，处理丢给 worker；已排队就不重复排，下一趟读的是最新快照。
            if (refreshPending.compareAndSet(false, true)) worker.execute {
                // Cleared before the read, so an event arriving during onRoomChanged schedules
                // another run.
                refreshPending.set(false)
                if (code != c || role == Role.NONE) return@execute
                onRoomChanged()
            }
        }
    }

    private fun onRoomChanged() {
        // 房间被删 → closed；房主换了人 → taken；否则套用最新数据
        val gone = mirror.read { room -> when {
            room == null -> "closed"
            else -> {
                val host = room.get("host")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                // A different host uid means the code now belongs to another room, for example one
                // recreated after this one was abandoned.
                if (hostUid.isNotEmpty() && host != hostUid) "taken" else { apply(room); null }
            }
        } }
        if (gone == "closed") {
            // Only members react to closure; a host that deleted its own room already has role
            // NONE.
            if (role == Role.MEMBER) { leaveNow(); status = "房主关闭了房间" }
        }
        else if (gone == "taken") { abandonLocally(); status = "房间已失效（掉线太久），请重新创建或加入" }
    }

    private fun apply(room: JsonObject) {
        hostUid = room.get("host")?.asString ?: ""
        hostName = room.get("hostName")?.asString ?: ""
        // Null when the field is absent or not a primitive.
        memberControl = room.get("memberControl")?.takeIf { it.isJsonPrimitive }?.asBoolean
        val now = transport.serverNow()
        // Entries that are not objects, or have no lastSeen (0), or are stale are dropped.
        // sortedBy is stable, so only the host moves to the front.
        members = (room.get("members") as? JsonObject)?.entrySet()?.mapNotNull { (uid, obj) ->
            if (obj !is JsonObject) return@mapNotNull null
            val seen = obj.get("lastSeen")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
            if (now - seen > MEMBER_TIMEOUT_MS) null
            else Member(uid, obj.get("name")?.asString ?: "?", seen)
        }?.sortedBy { if (it.uid == hostUid) 0 else 1 } ?: emptyList()

        // 房主当前播放的状态；解不出或本房间不支持的音源就当没有
        val st = room.get("state") as? JsonObject
        // Any parse exception leaves remote null. A missing at defaults to now, so no elapsed time
        // is added.
        remote = if (st == null) null else try {
            val track = PartyTrackCodec.read(st)
            if (track == null || !supportsSource(track.source)) null
            else RemoteState(track, st.get("pos")?.asLong ?: 0L, st.get("playing")?.asBoolean ?: false, st.get("at")?.asLong ?: now)
        } catch (e: Exception) { null }

        // Only the host processes requests.
        if (role != Role.HOST) return
        // 房主收下新的成员请求，交给 hostTick 执行
        val req = PartyRequest.read(room.get("req") as? JsonObject)
        // accept checks the request against the last handled id, the host uid, current member
        // uids, the memberControl flag and server time.
        if (PartyRequest.accept(req, lastReqId, hostUid, members.map { it.uid }, memberControl == true, now)) {
            lastReqId = req!!.id; pendingReq = req
        } else if (req != null && lastReqId.isEmpty()) lastReqId = req.id // 刚进房时房间里已有的旧请求不执行
    }

    private fun heartbeat() {
        // Updated before the early return or the patch, so a failed heartbeat waits another 30 s.
        lastHeartbeat = System.currentTimeMillis()
        val c = code
        if (c.isEmpty()) return
        val net = transport
        net.patch("rooms/$c/members/${net.uid}", JsonObject().apply { add("lastSeen", sv()) })
    }

    // ===== 房主：推送状态 =====

    private fun hostTick() {
        // A queued request runs first, so the push below reflects its result.
        pendingReq?.let { pendingReq = null; runRequest(it) }
        val cur = MusicPlayer.current ?: return
        if (!supportsSource(cur.source)) return
        val st = MusicPlayer.state
        val now = System.currentTimeMillis()
        // While loading or in error, only a track change is pushed, at position 0 and paused.
        if (st == MusicPlayer.State.LOADING || st == MusicPlayer.State.ERROR) {
            // 还没播起来，只先告诉成员换了歌
            if (cur.key != sentKey) send(cur, 0L, false)
            return
        }
        val playing = st == MusicPlayer.State.PLAYING
        val pos = MusicPlayer.positionMs
        // For example, sentPos 10000 sent 5 s ago while playing predicts 15000; an actual 17000
        // differs by 2000 > 1500, so state is pushed.
        val predicted = sentPos + if (sentPlaying) now - sentAt else 0L
        val changed = cur.key != sentKey || playing != sentPlaying || abs(pos - predicted) > 1_500 || now - sentAt > STATE_REFRESH_MS
        if (changed) send(cur, pos, playing)
    }

    /**
     * Runs on the tick thread. Afterwards sentAt and sentKey are zeroed so the next hostTick
     * pushes the result.
     */
    private fun runRequest(r: PartyRequest) {
        DangoLogger.info("Listen Together: member request {}", r.op)
        when (r.op) {
            "next" -> MusicPlayer.next()
            "prev" -> MusicPlayer.prev()
            "play" -> r.track?.let { if (supportsSource(it.source)) MusicPlayer.playNext(it) }
            "pause", "resume", "seek" -> {
                val st = MusicPlayer.state
                // pause, resume and seek are ignored unless the player is playing or paused.
                if (st != MusicPlayer.State.PLAYING && st != MusicPlayer.State.PAUSED) return
                // A seek keeps the current play state.
                val play = if (r.op == "seek") st == MusicPlayer.State.PLAYING else r.op == "resume"
                // 继续播放时补上请求路上花的时间，最多 5 秒
                val travel = if (r.op != "pause" && play) (transport.serverNow() - r.at).coerceIn(0L, 5_000L) else 0L
                val target = r.pos + travel
                val here = MusicPlayer.positionMs
                // Within 1.5 s of the target, a pause or resume only toggles instead of seeking.
                if (r.op != "seek" && abs(here - target) < 1_500) {
                    if ((st == MusicPlayer.State.PLAYING) != play) MusicPlayer.togglePause()
                } else MusicPlayer.syncTo(target, play)
            }
        }
        // 下一拍立即重新推送状态
        sentAt = 0L; sentKey = ""
    }

    private fun send(t: NeteaseTrack, pos: Long, playing: Boolean) {
        val now = System.currentTimeMillis()
        // sentAt is local time, while the published at is server time; expectedPos on members uses
        // the latter.
        sentKey = t.key; sentPlaying = playing; sentPos = pos; sentAt = now
        val o = PartyTrackCodec.write(t).apply {
            addProperty("pos", pos)
            addProperty("playing", playing)
            addProperty("at", transport.serverNow())
        }
        transport.put("rooms/$code/state", o)
    }

    /**
     * For example, pos 30000 playing with at 2000 ms ago gives 32000; a negative elapsed time
     * counts as 0.
     */
    private fun expectedPos(s: RemoteState): Long =
        s.pos + if (s.playing) (transport.serverNow() - s.at).coerceAtLeast(0L) else 0L

    // ===== 成员：跟听 =====

    private fun followTick() {
        val s = remote ?: return
        val cur = MusicPlayer.current
        // Reloads when the track differs, or when the player errored on a track that was not
        // loaded from this room state.
        if (cur?.key != s.track.key || (MusicPlayer.state == MusicPlayer.State.ERROR && requestedKey != s.track.key)) {
            // A member's own request holds the room's older song off until the hold-off ends.
            if (requestedKey == s.track.key || System.currentTimeMillis() < lastCorrection) return // 这首已经加载过了，别反复加载
            // Recorded before loading, so the next tick does not start the same load again.
            requestedKey = s.track.key
            // The position lambda is evaluated when the load needs it, so it reflects the time
            // spent loading; a paused room loads paused.
            MusicPlayer.playTrackAt(s.track, { expectedPos(s) }, !s.playing)
            lastCorrection = System.currentTimeMillis()
            return
        }
        val st = MusicPlayer.state
        // No correction until the player is actually playing or paused.
        if (st == MusicPlayer.State.LOADING || st == MusicPlayer.State.ERROR) return
        val now = System.currentTimeMillis()
        if (now - lastCorrection < 2_000) return   // 刚校正过，给管线时间
        val exp = expectedPos(s); val localPlaying = st == MusicPlayer.State.PLAYING
        val drift = abs(MusicPlayer.positionMs - exp)
        // Tolerance is 700 ms while playing and 1.5 s while paused; for example, 900 ms of drift
        // while playing triggers syncTo.
        if (s.playing != localPlaying || (s.playing && drift > 700) || (!s.playing && drift > 1_500)) {
            MusicPlayer.syncTo(exp, s.playing); lastCorrection = now
        }
    }
}
