/*
 * Returns the MusicSourceApi implementation for a given MusicSource, falling back to the shared,
 * mutable selected value, and adapts NeteaseApi and LyricsProvider into that interface for
 * NetEase. It also derives deterministic Long ids for other sources' items by hashing a source key
 * together with the native id.
 */
package me.oblario.dango.music

import me.oblario.dango.DangoLogger
import me.oblario.dango.lyrics.LyricsProvider
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * 音乐源总门面：按 [MusicSource] 返回对应实现。
 * [selected] 是这里唯一的可变状态。
 */
object MusicSources {
    /** 当前源。@Volatile：跨线程读写 */
    @Volatile
    var selected: MusicSource = MusicSource.NETEASE

    /**
     * The when must cover every MusicSource constant, so a new constant will not compile until it
     * is mapped here. The default argument reads selected once per call.
     */
    fun api(source: MusicSource = selected): MusicSourceApi = when (source) {
        MusicSource.NETEASE -> netease
        MusicSource.QQ      -> QqMusicSource
        MusicSource.KUGOU   -> KugouMusicSource
    }

    // NetEase 适配器：全部委托给 NeteaseApi / LyricsProvider
    private val netease = object : MusicSourceApi {
        override val source = MusicSource.NETEASE
        override fun search(query: String) = NeteaseApi.search(query)
        override fun songUrl(track: NeteaseTrack) =
            NeteaseApi.songUrl(track.id)
        override fun lyrics(track: NeteaseTrack) =
            LyricsProvider.neteaseLyricById(track.id)
        override fun playlists(): List<NeteasePlaylist> {
            NeteaseApi.ensureCookieFile()
            return NeteaseApi.userPlaylists()
        }
        override fun recommend(): List<NeteasePlaylist> {
            // 先放个人推荐，再接公共推荐歌单；个人部分失败只记日志、按空处理
            val personal = try {
                NeteaseApi.personalCards()
            } catch (e: Exception) {
                DangoLogger.warn("NetEase daily recommend failed: {}", e.toString())
                emptyList()
            }
            // Only the personal part is guarded; a failure in recommendPlaylists still propagates
            // to the caller.
            return personal + NeteaseApi.recommendPlaylists()
        }
        override fun charts() = NeteaseApi.toplists()
        // 两个负数哨兵 id：每日推荐 / 私人 FM
        override fun playlistTracks(id: Long): List<NeteaseTrack> = when (id) {
            NeteaseApi.DAILY -> NeteaseApi.dailySongs()
            NeteaseApi.FM -> NeteaseApi.personalFm()
            else     -> NeteaseApi.playlistTracks(id)
        }
    }

    /**
     * 跨源歌单载体：用 SHA-256(源标签 + 平台 id) 的前 8 字节，再强制置最高位。
     * - 跨源不撞：标签不同 id 即不同
     * - 负数恒成立：不会碰撞网易歌单的正 id
     * - 确定性：同一首歌永远得同一个 id，存库不漂
     */
    fun stableId(source: MusicSource, nativeId: String): Long {
        val bytes = MessageDigest.getInstance("SHA-256").digest("${source.key}:$nativeId".toByteArray())
        // ByteBuffer reads the first 8 digest bytes big-endian, and the OR sets bit 63. Example: a
        // digest starting 0x12 yields a long starting 0x92, so the result is always negative.
        return ByteBuffer.wrap(bytes).long or Long.MIN_VALUE
    }
}
