package me.oblario.dango.music

/**
 * Progress of a track-list load, reported from inside [track] on the thread that runs it.
 * Reports made outside a [track] block go nowhere.
 */
object TrackLoadProgress {
    private class Sink(val progress: (Int, Int) -> Unit, val partial: (List<NeteaseTrack>) -> Unit)

    private val sink = ThreadLocal<Sink?>()

    fun <T> track(progress: (loaded: Int, total: Int) -> Unit, partial: (List<NeteaseTrack>) -> Unit, block: () -> T): T {
        val outer = sink.get()
        sink.set(Sink(progress, partial))
        try {
            return block()
        } finally {
            sink.set(outer)
        }
    }

    fun report(loaded: Int, total: Int) {
        sink.get()?.progress?.invoke(loaded, total)
    }

    fun partial(tracks: List<NeteaseTrack>) {
        sink.get()?.partial?.invoke(tracks)
    }
}
