package me.oblario.dango.music

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import me.oblario.dango.DangoClient
import me.oblario.dango.gfx.Texture

/**
 * ## Cover-art loader
 *
 * Fetches an album's cover in the background, reduces it to a **square AWT
 * thumbnail** of 128px, and uploads it as a [Texture] through the client's
 * texture store.
 *
 * One worker thread, one image in flight at a time: network fetches never
 * happen on the thread that calls [upload].
 */
class CoverArt {
    /**
     * The daemon worker won't keep the JVM alive, and requests run one after another in order.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "Dango-Cover").apply { isDaemon = true }
    }

    @Volatile private var pendingImage: BufferedImage? = null
    @Volatile private var pendingKey: String? = null
    @Volatile private var requestedKey: String? = null

    /** What's being drawn right now — lags behind requests by the fetch. */
    var texture: Texture? = null
        private set

    /** The track this cover art was fetched for (null if nothing loaded yet). */
    var shownKey: String? = null
        private set

    /**
     * When the current cover went up (System.nanoTime); reflects a real
     * upload, not merely a request.
     */
    var shownAtNanos: Long = 0L
        private set

    /**
     * The cover's own accent colour — the strongest vivid colour in the art
     * (hue-histogram winner), or a fixed fallback when the art is mostly
     * grey/white.
     */
    var accent: Int = DEFAULT_ACCENT
        private set

    /**
     * A small palette (up to [MAX_COLORS] vivid colours, broadest-coverage
     * first). Where [accent] is a single flat tint, this holds several
     * distinct stops.
     */
    var palette: List<Int> = emptyList()
        private set

    companion object {
        /** Default accent (0xFFF2A7C3 as 0xAARRGGBB). */
        const val DEFAULT_ACCENT = 0xFFF2A7C3.toInt()

        private const val MAX_COLORS = 4
    }

    /**
     * Start fetching `url` for track `key`. Duplicate requests for the same
     * key are ignored; a newer key supersedes whatever is mid-flight. A URL
     * without a query gets "?param=300y300" appended.
     */
    fun requestUrl(key: String, url: String) {
        if (key == requestedKey) return
        requestedKey = key
        worker.execute {
            val img = try {
                download(if (url.contains("?")) url else "$url?param=300y300")?.let(::squareResize)
            } catch (e: Exception) {
                // Any failure leaves nothing pending, so the previous cover stays on screen.
                null
            }
            // Only the *current* request may publish (races cutting tracks).
            if (img != null && requestedKey == key) synchronized(this) {
                pendingImage = img
                pendingKey = key
            }
        }
    }

    /**
     * The single upload point: replaces the texture with the pending image,
     * if any, and recomputes accent + palette. The worker thread only ever
     * leaves a pending image behind.
     */
    fun upload() {
        // Image and key are taken together, so a publish in between cannot split them.
        val img: BufferedImage
        val key: String?
        synchronized(this) {
            img = pendingImage ?: return
            key = pendingKey
            pendingImage = null
        }
        val engine = DangoClient.gfx.textures
        // Only one cover texture is held at a time; the old one is freed before the new one is
        // uploaded.
        texture?.let { engine.delete(it) }
        texture = engine.upload("dango_cover", img)
        shownKey = key
        shownAtNanos = System.nanoTime()
        val pal = try {
            paletteOf(img)
        } catch (e: Exception) {
            emptyList()
        }
        // Grey art yields the light-grey stop from paletteOf, so DEFAULT_ACCENT is used only when
        // paletteOf throws.
        accent = pal.firstOrNull() ?: DEFAULT_ACCENT
        palette = pal
    }

    /**
     * Hue histogram, weighted by saturation² × brightness so vivid art wins and
     * grey/palid art falls back to a fixed light grey. Hue bins are summed with
     * their neighbours (so one red doesn't split across two bins), then up to
     * [MAX_COLORS] spread-out peaks are returned, each as the average of the
     * colours that voted for its bin.
     */
    private fun paletteOf(img: BufferedImage): List<Int> {
        val bins = 24
        val wt = DoubleArray(bins)
        val rs = DoubleArray(bins)
        val gs = DoubleArray(bins)
        val bs = DoubleArray(bins)
        var total = 0.0
        var count = 0
        val hsv = FloatArray(3)
        // Sampling every second row and column reads 64×64 = 4096 pixels of the 128px thumbnail.
        for (y in 0 until img.height step 2) {
            for (x in 0 until img.width step 2) {
                val c = img.getRGB(x, y)
                if (c ushr 24 < 128) continue // alpha
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                Color.RGBtoHSB(r, g, b, hsv)
                // Saturation 1 and brightness 1 weigh 1.0, saturation 0.5 weighs 0.25, and pure
                // grey weighs 0, so grey pixels never pick a bin.
                val w = (hsv[1] * hsv[1] * hsv[2]).toDouble()
                // Each of the 24 bins spans 15° of hue, so hue 0.5 lands in bin 12.
                val bin = (hsv[0] * bins).toInt().coerceIn(0, bins - 1)
                wt[bin] += w; rs[bin] += r * w; gs[bin] += g * w; bs[bin] += b * w
                total += w
                count++
            }
        }
        // Average weight below 0.04 means mostly grey or white art; a pixel with saturation 0.2
        // and brightness 1 weighs exactly 0.04.
        if (count == 0 || total / count < 0.04) return listOf(0xFFE8E8F0.toInt()) // mostly grey/white
        // Neighbour-smoothed weights, then greedily take up to MAX_COLORS peaks
        // that are at least 3 bins (~45°) apart.
        val score = DoubleArray(bins) { i -> wt[i] + 0.5 * (wt[(i + 1) % bins] + wt[(i - 1 + bins) % bins]) }
        val peaks = ArrayList<Int>()
        while (peaks.size < MAX_COLORS) {
            var best = -1
            for (i in 0 until bins) {
                // Hue bins wrap around, so distance is the shorter way round the circle: bins 1
                // and 23 are 2 apart and block each other.
                if (peaks.any { p -> minOf((i - p + bins) % bins, (p - i + bins) % bins) < 3 }) continue
                if (best < 0 || score[i] > score[best]) best = i
            }
            // Stops when every bin is too close to a chosen peak, or when the best bin's own
            // weight is zero.
            if (best < 0 || wt[best] <= 0.0) break
            // Keep later peaks only if they carry a meaningful share.
            if (peaks.isNotEmpty() && score[best] < score[peaks[0]] * 0.12) break
            peaks.add(best)
        }
        val cols = peaks.map { bin ->
            val wSum = wt[bin].coerceAtLeast(1e-6)
            val r = (rs[bin] / wSum).toInt().coerceIn(0, 255)
            val g = (gs[bin] / wSum).toInt().coerceIn(0, 255)
            val b = (bs[bin] / wSum).toInt().coerceIn(0, 255)
            Color.RGBtoHSB(r, g, b, hsv)
            // Clamp saturation to 0.35–0.75 and lift brightness to at least 0.92.
            Color.HSBtoRGB(hsv[0], hsv[1].coerceIn(0.35f, 0.75f), hsv[2].coerceAtLeast(0.92f)) or (0xFF shl 24)
        }
        // A one-peak cover gets a lighter, desaturated second stop.
        return if (cols.size == 1) {
            val hsvO = FloatArray(3)
            Color.RGBtoHSB(cols[0] shr 16 and 0xFF, cols[0] shr 8 and 0xFF, cols[0] and 0xFF, hsvO)
            val light = Color.HSBtoRGB(hsvO[0], hsvO[1] * 0.35f, 1f) or (0xFF shl 24)
            cols + light
        } else cols
    }

    /** Drop the loaded cover (stop/idle) — frees the texture. */
    fun clear() {
        texture?.let { DangoClient.gfx.textures.delete(it) }
        texture = null
        shownKey = null
        // Any fetch still in flight no longer matches this key and will not publish, and the same
        // key can be requested again.
        requestedKey = null
        pendingImage = null
        palette = emptyList()
    }

    /** Centre-crop to a square and scale to 128px. */
    private fun squareResize(src: BufferedImage): BufferedImage {
        val side = minOf(src.width, src.height)
        val cropX = (src.width - side) / 2
        val cropY = (src.height - side) / 2
        val target = 128
        val out = BufferedImage(target, target, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // A 300×200 source gives a side of 200 and cropX 50, so the middle square is scaled to
        // 128×128.
        g.drawImage(src, 0, 0, target, target, cropX, cropY, cropX + side, cropY + side, null)
        g.dispose()
        return out
    }

    private fun download(url: String) =
        httpGet(url)?.let { b -> ByteArrayInputStream(b).use { ImageIO.read(it) } }

    private fun httpGet(url: String): ByteArray? {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 DangoMusic")
            // A non-2xx status returns null without reading the body.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on every path, including timeouts and read failures.
            conn.disconnect()
        }
    }
}
