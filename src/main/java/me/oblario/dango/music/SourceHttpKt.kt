@file:JvmName("SourceHttpKt")

package me.oblario.dango.music

import com.google.gson.JsonObject

/** 从 JSON 对象安全取原始字符串（键缺失/非原始值返回 ""）。 */
internal fun JsonObject.text(key: String): String {
    val e = get(key)
    // Numbers and booleans come back as text. JSON null, objects and arrays give "".
    return if (e != null && e.isJsonPrimitive) e.asString ?: "" else ""
}

/** [text] 的数值化（非数/缺失返回 0）。 */
internal fun JsonObject.number(key: String): Long = text(key).toLongOrNull() ?: 0L

// The same helpers in the call form most files use: text(o, key) and so on. The JVM names keep
// them apart from the extensions, which compile to the same signatures.
@JvmName("textOf") internal fun text(o: JsonObject, key: String) = o.text(key)
@JvmName("numberOf") internal fun number(o: JsonObject, key: String) = o.number(key)
internal fun obj(o: JsonObject, key: String) = o.obj(key)
internal fun array(o: JsonObject, key: String) = o.array(key)

/** 去 HTML 标签与常见实体。 */
internal fun cleanSourceText(value: String): String = value
    .replace(Regex("<[^>]*>"), "")
    .replace("&amp;", "&")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
