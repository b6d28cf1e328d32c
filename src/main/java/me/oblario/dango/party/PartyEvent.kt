package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * One Realtime Database SSE frame (`put` or `patch`), unwrapped into its [path] and [data].
 */
class PartyEvent(
    val type: Type,
    val path: String,
    val data: JsonElement?,
) {
    enum class Type { PUT, PATCH }

    companion object {
        /**
         * Unwraps an SSE frame. Other event names, payloads that are not JSON objects and
         * payloads without a primitive `path` give null. A missing or JSON-null `data`
         * becomes a null [data].
         */
        @JvmStatic
        fun fromSse(event: String, data: String): PartyEvent? {
            val type = when (event) {
                "put" -> Type.PUT
                "patch" -> Type.PATCH
                else -> return null
            }
            return try {
                // Non-object JSON gives null, and malformed JSON throws into the catch below,
                // which also gives null.
                val envelope = JsonParser().parse(data) as? JsonObject ?: return null
                // A path that is not a primitive, such as an object or array, is rejected instead
                // of being stringified.
                val p = envelope.get("path")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
                val value = envelope.get("data")?.takeIf { !it.isJsonNull }
                PartyEvent(type, p, value)
            } catch (e: Exception) {
                null
            }
        }
    }
}
