package me.oblario.dango.party

import com.google.gson.JsonElement

/**
 * 一起听的房间数据通道：匿名登录、读写房间节点、服务器时间、房间事件流。
 */
interface PartyTransport {
    /** 房间数据走的路线，连接设置里显示。 */
    enum class Route { RELAY, RELAY_DOWN, DIRECT }

    /** 最近一次请求没送到的原因（有 HTTP 状态码时为 null）。 */
    enum class Failure { AUTH_UNREACHABLE, SERVER_UNREACHABLE, PROXY_UNREACHABLE, RELAY_UNREACHABLE }

    /** 节点值与它的 ETag（条件写用）。[value] 为 JsonNull 表示节点不存在。 */
    class Snapshot(val value: JsonElement?, val etag: String?)

    /** 配置齐了才能用。 */
    val configured: Boolean
    /** 最近一次请求的 HTTP 状态码；-1 = 请求没送到。 */
    val lastStatus: Int
    val lastFailure: Failure?
    /** 本机登录后的用户 id，登录前为空串。 */
    val uid: String
    val route: Route

    /** 登录或刷新令牌；false = 失败。 */
    fun ensureAuth(): Boolean
    /** 估计服务器时钟与本机的差，供 [serverNow] 使用。 */
    fun syncClock()
    /** 估计的服务器时间（毫秒）。 */
    fun serverNow(): Long
    /** 写入时由服务器换成它自己的时间的占位值。 */
    fun serverTimestamp(): JsonElement

    /** null = 请求失败。 */
    fun getWithEtag(path: String): Snapshot?
    /** 节点自 [etag] 后没变才写；被人抢先（412）或失败返回 null。 */
    fun putIfUnchanged(path: String, value: JsonElement, etag: String?): JsonElement?
    /** 节点值；不存在为 JsonNull，失败为 null。 */
    fun get(path: String): JsonElement?
    fun put(path: String, value: JsonElement): JsonElement?
    fun patch(path: String, value: JsonElement): JsonElement?
    fun delete(path: String): JsonElement?

    /** 监听节点变化，[onEvent] 在网络线程上回调；返回停止函数。 */
    fun listen(path: String, onEvent: (PartyEvent) -> Unit): () -> Unit
}
