/*
 * Carries a member's playback command to the host as JSON. write merges the optional track fields
 * with the request fields and a server timestamp element, and read turns such an object back into
 * a PartyRequest, bounding and checking each field and returning null instead of throwing. accept
 * then checks a parsed request against the host's last handled id, the member list, the
 * member-control switch and a freshness window measured in server time, so read comes before
 * accept.
 */
package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.oblario.dango.music.NeteaseTrack

/**
 * 房成员向房主发起点歌 / 切歌请求的值类型。
 *
 * [id] 用于去重；接收端对未识别的 [op] **丢弃不抛错**。
 */
class PartyRequest(
    val id: String,
    val by: String,
    val name: String,
    val op: String,
    val pos: Long,
    /** 服务端时间戳，[accept] 据此判存活窗口。 */
    val at: Long,
    val track: NeteaseTrack?,
) {
    companion object {
        const val PLAY = "play"
        const val NEXT = "next"
        const val PREV = "prev"
        const val PAUSE = "pause"
        const val RESUME = "resume"
        const val SEEK = "seek"

        /** 服务端时戳相对 now 的最大容忍窗。 */
        const val MAX_AGE_MS = 15_000L

        /**
         * Whitelist used by read; any op outside it, such as "stop", makes read return null.
         */
        private val OPS = setOf(PLAY, NEXT, PREV, PAUSE, RESUME, SEEK)

        /** 写出请求：带曲目时以曲目字段为底，再补 `id/by/byName/op/pos/at`。 */
        fun write(r: PartyRequest, serverTimestamp: JsonElement): JsonObject {
            // The request's own keys are added after the track fields, and the sender name goes
            // under byName so it does not overwrite the track's name key.
            val o = r.track?.let { PartyTrackCodec.write(it) } ?: JsonObject()
            o.addProperty("id", r.id)
            o.addProperty("by", r.by)
            o.addProperty("byName", r.name)
            o.addProperty("op", r.op)
            o.addProperty("pos", r.pos)
            o.add("at", serverTimestamp)
            return o
        }

        /** 解析请求；未知 op、`play` 缺曲目、缺请求者/id 或解析异常即为 null。 */
        fun read(o: JsonObject?): PartyRequest? {
            if (o == null) return null
            return try {
                val op = o["op"]?.asString ?: return null
                if (op !in OPS) return null
                // Only play needs a track. If its track fails to decode, the whole request is
                // dropped, and other ops ignore any track fields.
                val track = if (op == PLAY) PartyTrackCodec.read(o) ?: return null else null
                // Each ?: return null leaves read before the object is built. A non-primitive
                // field makes asString throw, which the catch turns into null.
                PartyRequest(
                    id = (o["id"]?.asString ?: return null).take(64),
                    by = o["by"]?.asString ?: return null,
                    name = (o["byName"]?.asString ?: "?").take(64),
                    op = op,
                    pos = (o["pos"]?.asLong ?: 0L).coerceAtLeast(0L),
                    at = o["at"]?.asLong ?: 0L,
                    track = track,
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * 房主是否受理该请求。
         *
         * 门禁（缺一即拒）：允许成员控制 → 与 [lastId] 不同（未处理过）→ 发送者非房主且在 [members] 中 →
         * 新鲜（[serverNow]−[PartyRequest.at] < [MAX_AGE_MS]）。
         */
        fun accept(
            r: PartyRequest?, lastId: String,
            hostUid: String,
            members: Collection<String>,
            memberControl: Boolean,
            serverNow: Long,
        ): Boolean {
            // Example: with serverNow 100_000, an at of 90_000 gives 10_000 and is accepted, while
            // 85_000 gives exactly 15_000 and is rejected. A missing at reads as 0, which is stale
            // for any serverNow of 15_000 or more.
            return r != null
                && memberControl
                && r.id != lastId
                && r.by != hostUid
                && r.by in members
                && (serverNow - r.at) < MAX_AGE_MS
        }
    }
}
