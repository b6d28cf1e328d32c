package me.oblario.dango.music

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// --- QQ Music catalog JSON helpers ---------------------------------------

fun JsonObject.obj(key: String): JsonObject? = this[key]?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * A missing or non-array key yields an empty array, so callers iterate safely.
 */
fun JsonObject.array(key: String): JsonArray = this[key]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
