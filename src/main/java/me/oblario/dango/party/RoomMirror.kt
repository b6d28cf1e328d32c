package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 룸 상태 JSON 트리를 보관하는 로컬 사본.
 * 모든 접근은 [lock]으로 동기화한다.
 */
class RoomMirror {

    private val lock = Any()
    private var root: JsonElement? = null

    /** [PartyEvent]를 반영한다 — PUT는 해당 경로의 서브트리를 교체, PATCH는 여러 키를 병합. */
    fun apply(e: PartyEvent) = synchronized(lock) {
        when (e.type) {
            PartyEvent.Type.PUT ->
                root = set(root, segments(e.path), e.data)
            PartyEvent.Type.PATCH -> {
                val obj = e.data as? JsonObject ?: return@synchronized
                val base = segments(e.path)
                for ((k, v) in obj.entrySet()) {
                    val full = base + segments(k) // PATCH 키는 상대 이름이거나 슬래시 경로일 수 있다.
                    // A JSON null value deletes the key rather than storing null.
                    root = set(root, full, v.takeUnless { it.isJsonNull })
                }
            }
        }
    }

    /** 미러를 지운다. */
    fun clear() = synchronized(lock) { root = null }

    /** 락 아래에서 트리를 넘겨 블록을 돌리고 결과를 반환한다. */
    fun <T> read(block: (JsonObject?) -> T): T = synchronized(lock) { block(root as? JsonObject) }

    private fun segments(path: String): List<String> =
        path.split('/').filter { it.isNotEmpty() }

    // 깊은 경로에 값을 쓰고, 빈 객체는 위로 접어 올린다. 지워진 서브트리는 null.
    private fun set(node: JsonElement?, path: List<String>, value: JsonElement?): JsonElement? {
        if (path.isEmpty()) return value
        // A primitive or array on the path is replaced by a new object, and its value is lost.
        val obj = node as? JsonObject ?: JsonObject()
        val key = path[0]
        val child = set(obj.get(key), path.subList(1, path.size), value)
        if (child == null) obj.remove(key) else obj.add(key, child)
        // An emptied object returns null so the caller removes its key. Clearing a/b when a held
        // only b drops a too, possibly up to root.
        return obj.takeIf { it.entrySet().isNotEmpty() }
    }
}
