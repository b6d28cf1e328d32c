package me.oblario.dango.music

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * Kugou's app gateway (`gateway.kugou.com`): signed query, optional JSON body, and the account's
 * `userid`/`token` in the query and its cookies on the request. Answers wrap their payload as
 * `{status, error_code, data}`; [request] returns `data`.
 */
object KugouGateway {
    private const val HOST = "https://gateway.kugou.com"

    fun request(path: String, query: Map<String, String>, body: JsonObject?, account: NativeAccount?): JsonObject {
        val values = LinkedHashMap<String, String>()
        if (account != null) {
            values["userid"] = account.userId
            values["token"] = account.token
        }
        // Caller values win over the account ones, as they do over the signing defaults.
        values.putAll(query)
        val device = account?.deviceId?.ifEmpty { null } ?: KugouDevice.get().guid
        val cookies = account?.cookies ?: CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val root = AuthHttp.request(
            MusicSource.KUGOU, "$HOST$path?${AuthHttp.form(KugouWeb.signed(values, device))}", cookies,
            body?.toString(), "application/json"
        ).json()
        if (root.number("status") != 1L) {
            throw SourceAccessException("Kugou request failed (error ${root.number("error_code")}). Please retry.")
        }
        return root["data"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()
    }
}
