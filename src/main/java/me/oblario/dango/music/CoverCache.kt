package me.oblario.dango.music

import me.oblario.dango.DangoClient
import me.oblario.dango.DangoLogger
import me.oblario.dango.gfx.Texture
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.max

/**
 * Async loader for album/playlist cover art. Returns null until the image has
 * been fetched and uploaded.
 */
object CoverCache {

    private const val MAX = 160
    private const val MAX_SOURCES = 400

    // three workers; offerFirst makes the most recently requested cover run first
    private val worker = ThreadPoolExecutor(
        3, 3, 0, TimeUnit.MILLISECONDS,
        object : LinkedBlockingDeque<Runnable>() {
            // ThreadPoolExecutor only queues once all three threads are busy, so the newest
            // request waits at the head. The deque is unbounded, so execute() never rejects.
            override fun offer(e: Runnable): Boolean = offerFirst(e)
        },
    ) { r -> Thread(r, "Dango-CoverCache").apply { isDaemon = true } }
    private val requested = ConcurrentHashMap.newKeySet<String>()
    // last-failure timestamps so a failed cover can be retried after RETRY_MS
    private val failedAt = ConcurrentHashMap<String, Long>()
    private const val RETRY_MS = 8_000L   // download fail: brief backoff so it can recover
    private val failLogs = AtomicInteger()
    // key -> decoded image, uploaded to GL on the render thread (upload())
    private val ready = ConcurrentLinkedQueue<Pair<String, BufferedImage>>()
    private val textures = LinkedHashMap<String, Texture>(16, 0.75f, true)
    // keys touched recently (by get/rounded) — never evict these, so a texture still on screen stays valid
    private val lastUsed = HashMap<String, Long>()
    private const val IN_USE_MS = 500L   // a texture used within this window counts as on screen and is not evicted
    private const val UPLOADS_PER_CALL = 8   // bound per-frame GL upload work; backlog drains over frames
    private var now = 0L

    /** Call on the render thread, once per frame. */
    fun upload() {
        // stamp this frame so get()/rounded() can tell what's actually being drawn right now
        now = System.currentTimeMillis()
        var n = 0
        while (n < UPLOADS_PER_CALL) {
            val (key, img) = ready.poll() ?: break
            val tex = DangoClient.gfx.textures.upload("dango_cover_c", img)
            // put() returns any texture already stored under this key, which is deleted so its GL
            // texture is not leaked.
            textures.put(key, tex)?.let { DangoClient.gfx.textures.delete(it) }
            lastUsed[key] = now
            // remember the decoded square so a corner-rounded variant can be derived without
            // a second network fetch (keys with "#r" are rounded variants — don't cache those as sources)
            if (ROUND_SUFFIX !in key) sources[key] = img
            n++
        }
        // evict the least-recently-used, but never anything used within IN_USE_MS
        while (textures.size > MAX) {
            // textures is access-ordered, so the first entry is the one least recently read or
            // written.
            val eldest = textures.entries.iterator().next()
            // Stopping here rather than skipping lets the map stay above MAX until a later frame
            // finds the eldest entry unused.
            if (now - (lastUsed[eldest.key] ?: 0L) <= IN_USE_MS) break   // the eldest texture is still in use
            DangoClient.gfx.textures.delete(eldest.value)
            // Clearing the dedup slot lets a later get() or rounded() for this key load it again.
            requested.remove(eldest.key)
            roundQueued.remove(eldest.key)
            lastUsed.remove(eldest.key)
            textures.remove(eldest.key)
        }
    }

    /** Returns the texture if loaded, otherwise kicks off a download and returns null. */
    fun get(key: String, url: String): Texture? {
        textures[key]?.let { lastUsed[key] = now; return it }    // mark used only when actually drawn-ready
        if (url.isEmpty()) return null
        // skip if we failed recently (retry after the cooldown)
        failedAt[key]?.let { if (System.currentTimeMillis() - it < RETRY_MS) return null }
        if (!requested.add(key)) return null

        // if the source is already decoded, queue it for upload directly instead of fetching the same URL again
        sources[key]?.let { s -> ready.add(key to s); return null }

        worker.execute {
            var ok = false
            var why = ""
            try {
                // A URI with no host yields "", so neither suffix matches. A malformed URL throws
                // and is handled as a failure below.
                val host = URI(url).host ?: ""
                // URLs that already have a query are left unchanged so no second "?" is appended.
                val dlUrl = if ('?' in url) url
                    else if (host.endsWith(".126.net") || host.endsWith(".163.com")) "$url?param=200y200"
                    else url
                val bytes = NeteaseApi.request(dlUrl, "image/jpeg,image/png,image/*;q=0.8")
                if (bytes == null) {
                    why = "download failed"
                } else {
                    val img = ImageIO.read(ByteArrayInputStream(bytes))
                    if (img == null) {
                        why = "unreadable image (${bytes.size} bytes)"
                    } else {
                        ready.add(key to square(img, 128))
                        failedAt.remove(key)
                        ok = true
                    }
                }
            } catch (e: Throwable) {
                why = e.toString()
            }
            if (!ok) {
                // don't permanently mark as failed: clear the dedup slot and stamp the time so the next
                // get() can retry after RETRY_MS
                requested.remove(key)
                failedAt[key] = System.currentTimeMillis()
                // The counter is never reset, so at most 20 warnings are logged for the object's
                // lifetime.
                if (failLogs.incrementAndGet() <= 20) {
                    DangoLogger.warn("Cover {} failed: {} ({})", key, why, url)
                }
            }
        }
        return null
    }

    /** Square thumbnail for a track, keyed by its track key. */
    fun track(t: NeteaseTrack): Texture? = get("t:${t.key}", t.coverUrl)

    // decoded source per cover key (LRU) so rounded variants are derived without re-fetching
    private val sources = object : LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
        // Access order plus this override drops the least recently used source beyond MAX_SOURCES.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BufferedImage>?) = size > MAX_SOURCES
    }
    private val roundQueued = HashSet<String>()
    // rounded fraction of the shorter side
    private const val ROUND = 0.2f

    private const val ROUND_SUFFIX = "#r"

    /**
     * Same cover but with rounded corners (transparent outside the rect). [ratio] is the rounded
     * fraction of the shorter side.
     */
    fun rounded(key: String, url: String, ratio: Float = ROUND): Texture? {
        // per-ratio key so a higher-rounding variant can't be shadowed by a lower-rounding one
        // already in cache. the square base is still shared via the plain key.
        val rk = "$key$ROUND_SUFFIX${(ratio * 100).toInt()}"
        textures[rk]?.let { lastUsed[rk] = now; return it }   // ready
        get(key, url)                                         // ensure the square base is loading
        // sources is filled only in upload(), so a rounded variant starts at least one frame after
        // its square base.
        val src = sources[key] ?: return null                 // wait until it's uploaded/decoded
        if (roundQueued.add(rk)) {
            worker.execute {
                try { ready.add(rk to roundCorners(src, ratio)) } catch (_: Exception) {}
            }
        }
        return null                                           // not ready yet this frame
    }

    fun trackRounded(t: NeteaseTrack, ratio: Float = ROUND): Texture? =
        rounded("t:${t.key}", t.coverUrl, ratio)

    /** Draws [src] into a same-size image with the corners rounded off (alpha mask). */
    private fun roundCorners(src: BufferedImage, ratio: Float): BufferedImage {
        val w = src.width; val h = src.height
        // For example, a 128x128 source with ratio 0.2 gets r = 25.6.
        val r = minOf(w, h) * ratio
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until h) for (x in 0 until w) {
            // Pixel centres are used so the mask is symmetric on all four corners.
            val px = x + 0.5f; val py = y + 0.5f
            // distance from the pixel to the inner rounded rect; coverage = 1 inside, 0 past the edge
            val dx = max(max(r - px, px - (w - r)), 0f)
            val dy = max(max(r - py, py - (h - r)), 0f)
            val d = kotlin.math.sqrt(dx * dx + dy * dy)
            // d == r gives 0.5 coverage, producing a one-pixel antialiased edge.
            val cover = (r - d + 0.5f).coerceIn(0f, 1f)
            val c = src.getRGB(x, y)
            // This scales the existing alpha, so transparent source pixels stay transparent.
            val a = (((c ushr 24) and 0xFF) * cover).toInt()
            out.setRGB(x, y, (a shl 24) or (c and 0x00FFFFFF))
        }
        return out
    }

    /** Square cover for a playlist. */
    fun playlist(p: NeteasePlaylist): Texture? = get("p:${p.id}", p.coverUrl)

    /** Rounded cover for a playlist. */
    fun playlistRounded(p: NeteasePlaylist, ratio: Float = ROUND): Texture? =
        rounded("p:${p.id}", p.coverUrl, ratio)

    /**
     * Crops the longest side symmetrically (center), then scales to size x size.
     * Used consistently by the square thumbnails and the rounded variants so
     * both show the same portion of the cover.
     */
    private fun square(src: BufferedImage, size: Int): BufferedImage {
        val side = minOf(src.width, src.height)
        // For example, 300x200 gives side 200, x 50, y 0: a centre crop of 50 pixels per side.
        val x = (src.width - side) / 2
        val y = (src.height - side) / 2
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(src, 0, 0, size, size, x, y, x + side, y + side, null)
        g.dispose()
        return out
    }
}
