package me.oblario.dango.music

import me.oblario.dango.lyrics.Lyrics

/** One music source as the UI and the player use it; see [MusicSources.api]. */
interface MusicSourceApi {
    val source: MusicSource
    fun search(query: String): List<NeteaseTrack>
    fun songUrl(track: NeteaseTrack): NeteaseApi.SongUrl?
    fun lyrics(track: NeteaseTrack): Lyrics?
    fun playlists(): List<NeteasePlaylist>
    fun recommend(): List<NeteasePlaylist>
    fun charts(): List<NeteasePlaylist>
    fun playlistTracks(id: Long): List<NeteaseTrack>

    /** A note shown over the library when it loaded only in part. */
    val libraryWarning: String
        get() = ""
}
