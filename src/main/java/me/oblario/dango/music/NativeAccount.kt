package me.oblario.dango.music

import com.google.gson.JsonObject
import java.net.CookieManager

/**
 * A stored QQ Music or Kugou log-in (see [NativeAccounts]).
 * [concept] marks a Kugou Lite account; [renewal] holds QQ's key-renewal fields.
 */
data class NativeAccount(
    val source: MusicSource,
    val userId: String,
    val nickname: String,
    val token: String,
    val deviceId: String,
    val cookies: CookieManager,
    val loginType: Int = 2,
    val avatarUrl: String = "",
    val concept: Boolean = false,
    val renewal: JsonObject? = null,
)
