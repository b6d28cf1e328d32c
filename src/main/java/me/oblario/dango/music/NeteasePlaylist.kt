package me.oblario.dango.music

/** A playlist or chart of any source; [owned] marks the user's own lists. */
class NeteasePlaylist(
    val id: Long,
    val name: String,
    val trackCount: Int,
    val coverUrl: String,
    val owned: Boolean,
)
