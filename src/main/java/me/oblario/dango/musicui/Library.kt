/*
 * Holds the music UI's library state (playlists, recommendations, charts, search results,
 * per-playlist tracks and liked state) and fills it from jobs on a two-thread worker pool. Each
 * load takes a Request under the object's lock, which snapshots the current generation and the API
 * for the current source. The network call then runs on the worker, and its results come back
 * through publish. publish drops them if refreshAll has bumped the generation in the meantime. The
 * UI reads the volatile fields and calls ensureSource so that a change of selected source clears
 * and reloads everything.
 */
package me.oblario.dango.musicui

import me.oblario.dango.DangoLogger
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSourceApi
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.NeteasePlaylist
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.music.SourceAccessException
import me.oblario.dango.music.TrackLoadProgress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Library data + async loading for the music UI. */
object Library {
    /**
     * Daemon threads never keep the JVM alive, and two of them let a track load, a search or a
     * like run alongside one another.
     */
    private val worker = Executors.newFixedThreadPool(2) {
        Thread(it, "Dango-MusicUI").apply { isDaemon = true }
    }

    @Volatile
    var playlists: List<NeteasePlaylist> = emptyList()
        private set
    @Volatile
    var playlistsLoading: Boolean = false
        private set
    @Volatile
    var status: String = ""
        private set

    @Volatile
    var recommend: List<NeteasePlaylist>? = null
        private set
    @Volatile
    var recommendLoading: Boolean = false
        private set
    @Volatile
    var charts: List<NeteasePlaylist>? = null
        private set
    @Volatile
    var chartsLoading: Boolean = false
        private set
    @Volatile
    var searchResults: List<NeteaseTrack>? = null
        private set
    @Volatile
    var searching: Boolean = false
        private set
    @Volatile
    var searchError: String = ""
        private set

    private val tracksCache = ConcurrentHashMap<Long, List<NeteaseTrack>>()
    private val tracksLoading = ConcurrentHashMap.newKeySet<Long>()
    private val tracksFailed = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Set when reloadPlaylists or softRefresh starts, not when it finishes, so stale counts five
     * minutes from the start of the last load.
     */
    private var lastLoadAt: Long = 0L
    /**
     * The source the cached data came from; ensureSource compares it with the current selection.
     */
    private var source: MusicSource = MusicSources.selected
    /**
     * Changed only by refreshAll, so a Request carrying an older value belongs to discarded data.
     */
    private var generation: Int = 0
    /**
     * Bumped by every search, so within one generation only the newest search writes results.
     */
    private var searchSerial: Int = 0
    /**
     * Holds a two-element array of the two counts reported during a playlist's load, replaced
     * whole on each report so readers never see a half-updated pair.
     */
    private val trackProgress = ConcurrentHashMap<Long, IntArray>()

    /** True once the last load is more than five minutes old. */
    val stale: Boolean
        get() = System.currentTimeMillis() - lastLoadAt > 300_000L

    fun tracks(playlistId: Long): List<NeteaseTrack>? = tracksCache[playlistId]

    fun trackProgress(playlistId: Long): IntArray? = trackProgress[playlistId]

    @Synchronized
    fun ensureSource() {
        if (source != MusicSources.selected) refreshAll()
    }

    /**
     * Ties an API instance to the generation it was taken in, so a job finishing after a source
     * switch still uses the old API but cannot publish.
     */
    private class Request(val generation: Int, val api: MusicSourceApi)

    private fun request(): Request = Request(generation, MusicSources.api(source))

    @Synchronized
    private fun publish(request: Request, apply: () -> Unit) {
        /**
         * Runs under the same lock as refreshAll, so the generation check and the writes cannot
         * interleave with a refresh.
         */
        if (request.generation == generation) apply()
    }

    @Synchronized
    fun reloadPlaylists() {
        // A second call while a load is in flight is ignored; refreshAll resets the flag so its
        // own reload is not blocked.
        if (playlistsLoading) return
        val request = request()
        playlistsLoading = true
        lastLoadAt = System.currentTimeMillis()
        worker.execute {
            var error = ""
            val result: List<NeteasePlaylist> = try {
                request.api.playlists()
            } catch (e: Exception) {
                error = publicError(e)
                emptyList()
            }
            publish(request) {
                playlists = result
                playlistsLoading = false
                // A thrown error wins, then a source warning, and the empty-result hint applies
                // only to NETEASE. For example, a NETEASE load that returns no playlists and no
                // error shows the login hint.
                status = when {
                    error.isNotEmpty() -> error
                    request.api.libraryWarning.isNotEmpty() -> request.api.libraryWarning
                    request.api.source != MusicSource.NETEASE -> ""
                    result.isEmpty() -> "没有读到歌单（检查网络或登录）"
                    else -> ""
                }
            }
        }
    }

    @Synchronized
    fun loadRecommend() {
        // A non-null list means the load already succeeded; on error the list stays null so the
        // next call tries again.
        if (recommend != null || recommendLoading) {
            return
        }
        val request = request()
        recommendLoading = true
        worker.execute {
            var error = ""
            val result: List<NeteasePlaylist> = try {
                request.api.recommend()
            } catch (e: Exception) {
                error = publicError(e)
                emptyList()
            }
            publish(request) {
                recommend = if (error.isEmpty()) result else null
                recommendLoading = false
                if (error.isNotEmpty()) status = error
            }
        }
    }

    @Synchronized
    fun loadCharts() {
        if (charts != null || chartsLoading) {
            return
        }
        val request = request()
        chartsLoading = true
        worker.execute {
            var error = ""
            val result: List<NeteasePlaylist> = try {
                request.api.charts()
            } catch (e: Exception) {
                error = publicError(e)
                emptyList()
            }
            publish(request) {
                charts = if (error.isEmpty()) result else null
                chartsLoading = false
                if (error.isNotEmpty()) status = error
            }
        }
    }

    @Synchronized
    fun loadTracks(playlistId: Long) {
        // A cached playlist is skipped unless it is marked failed; remove clears that mark, so
        // each call after a failure retries once.
        if (tracksCache.containsKey(playlistId) && !tracksFailed.remove(playlistId)) return
        // add returns false when a load for this id is already running, which prevents duplicate
        // jobs.
        if (!tracksLoading.add(playlistId)) return
        val request = request()
        worker.execute { loadTracksInBackground(playlistId, request) }
    }

    private fun loadTracksInBackground(playlistId: Long, request: Request) {
        var error = ""
        // Progressive render: partial results are published as they arrive,
        // so the UI shows tracks before the whole load finishes.
        val tracks: List<NeteaseTrack>? = try {
            TrackLoadProgress.track({ l, t ->
                trackProgress[playlistId] = intArrayOf(l, t)
            }, { partial ->
                // Publish only if the request is still current, so a library
                // refresh mid-load can't re-apply a dead request's tracks
                // over the new library's cache.
                publish(request) { replaceTracks(playlistId, partial) }
            }) { request.api.playlistTracks(playlistId) }
        } catch (e: Exception) {
            error = publicError(e)
            null
        }
        // Removed whatever the outcome and outside publish, because the progress map was cleared
        // anyway if a refresh happened.
        trackProgress.remove(playlistId)
        publish(request) {
            when {
                tracks != null -> replaceTracks(playlistId, tracks)
                // On failure with nothing cached, an empty list is stored so the playlist reads as
                // loaded-empty rather than missing.
                !tracksCache.containsKey(playlistId) -> tracksCache[playlistId] = emptyList()
            }
            // Cleared only when the request is current; a refresh already emptied the set
            // otherwise.
            tracksLoading.remove(playlistId)
            if (error.isNotEmpty()) {
                tracksFailed.add(playlistId)
                status = error
            }
        }
    }

    /** Replace a playlist's cached tracks and let the player grow its queue
     *  from the old list to the new one. */
    private fun replaceTracks(playlistId: Long, tracks: List<NeteaseTrack>) {
        val old = tracksCache[playlistId]
        tracksCache[playlistId] = tracks
        // The queue grows only when a previous list existed, so the first load of a playlist does
        // not touch the player.
        old?.let { MusicPlayer.growQueue(it, tracks) }
    }

    fun loadingTracks(playlistId: Long): Boolean = tracksLoading.contains(playlistId)

    @Synchronized
    fun search(q: String) {
        val request = request()
        // The serial is captured before the job runs; a later search raises searchSerial and turns
        // this result into a no-op at publish.
        val serial = ++searchSerial
        searching = true
        searchResults = null
        searchError = ""
        worker.execute {
            var error = ""
            val list = try {
                request.api.search(q).also {
                    // A NETEASE search can return normally yet leave a reason in lastSearchError,
                    // which is then shown as the search error.
                    if (request.api.source == MusicSource.NETEASE) error = NeteaseApi.lastSearchError
                }
            } catch (e: Exception) {
                DangoLogger.warn("{} search failed: {}", request.api.source.key, e.toString())
                error = publicError(e)
                emptyList()
            }
            publish(request) {
                if (serial != searchSerial) return@publish
                searchResults = list
                searchError = error
                searching = false
            }
        }
    }

    @Synchronized
    fun softRefresh() {
        lastLoadAt = System.currentTimeMillis()
        val request = request()
        // Only playlists whose tracks were already cached are refetched, using a snapshot taken
        // under the lock.
        val cached = tracksCache.keys.toList()
        worker.execute {
            // Failures are swallowed and become empty lists, and empty results never overwrite
            // existing data.
            val list = try { request.api.playlists() } catch (e: Exception) { emptyList<NeteasePlaylist>() }
            publish(request) { if (list.isNotEmpty()) playlists = list }
            for (id in cached) {
                val tr = try { request.api.playlistTracks(id) } catch (e: Exception) { emptyList<NeteaseTrack>() }
                publish(request) { if (tr.isNotEmpty()) tracksCache[id] = tr }
            }
        }
    }

    /** Drop all cached data, bump the generation so in-flight requests are
     *  discarded, and reload the library from the selected source. */
    @Synchronized
    fun refreshAll() {
        // Bumping first makes every job started before this point unable to publish.
        generation++
        searchSerial++
        source = MusicSources.selected
        playlists = emptyList()
        playlistsLoading = false
        tracksCache.clear()
        tracksLoading.clear()
        tracksFailed.clear()
        trackProgress.clear()
        recommend = null
        recommendLoading = false
        charts = null
        chartsLoading = false
        searchResults = null
        searching = false
        searchError = ""
        status = ""
        // Starts playlists and recommendations for the new source; charts load only when their
        // page is showing.
        reloadPlaylists()
        loadRecommend()
        // Charts page is open — reload its charts right away.
        if (ScreenState.page == Page.CHARTS) loadCharts()
    }

    fun showStatus(message: String) {
        status = message
    }

    // ---- liked state ----

    @Volatile private var likedCheckedAt: Long = 0

    @Volatile
    var liking = false
        private set

    /** Refresh the liked-ids set (throttled, background). */
    fun ensureLiked() {
        val now = System.currentTimeMillis()
        // At most one liked-set refresh per 30 seconds, and none when not logged in.
        if (now - likedCheckedAt < 30_000 || !NeteaseApi.loggedIn) return
        likedCheckedAt = now
        worker.execute {
            try { NeteaseApi.loadLiked() } catch (_: Exception) {}
        }
    }

    /** Flip a netease track's liked state in the background. */
    fun toggleLike(track: NeteaseTrack) {
        // The liking flag lets one toggle run at a time; any track whose source is not NETEASE is
        // ignored.
        if (liking || track.source != MusicSource.NETEASE) return
        liking = true
        // The target state is read before the call, so a liked track is unliked and an unliked one
        // is liked.
        val like = !NeteaseApi.isLiked(track.id)
        worker.execute {
            val ok = try { NeteaseApi.setLiked(track.id, like) } catch (_: Exception) { false }
            liking = false
            if (!ok) {
                status = if (like) "Could not add to Liked songs. Please retry."
                else "Could not remove from Liked songs. Please retry."
            }
        }
    }

    /**
     * Only SourceAccessException messages reach the UI; other exceptions get generic text. A null
     * message yields an empty string, which callers treat as no error, so a result is stored as a
     * success.
     */
    private fun publicError(error: Exception): String =
        if (error is SourceAccessException) error.message ?: ""
        else "Source unavailable. Please retry."
}
