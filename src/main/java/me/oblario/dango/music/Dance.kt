package me.oblario.dango.music

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Dance timing & rotation for the in-game player model.
 *
 * Tempo comes from two sources:
 *  1. Tap tempo — the user taps along to the music; a 16-tap run fits a straight line
 *     (least squares) through the song positions, whose slope is the beat period and whose
 *     intercept is the grid phase.
 *  2. Auto-lock — beat events from the player, weighted by onset strength, are collected
 *     over the song; a first lock is made once they span 8 s, a final one once they span 30 s.
 * Tap tempo overrides auto-lock and is held until the song changes.
 *
 * Each beat produces a squash ([bounce], scale 1 + 0.3·amount·envelope·bounce); [offsetMs]
 * shifts the grid against the audio. Rotation may run continuously ([spin]) at the song's
 * tempo, 90° per beat. Everything fades through an envelope so the model settles when the
 * music stops.
 */
object Dance {

    @Volatile var enabled = false
    @Volatile var amount = 1f
    @Volatile var spin = false
    @Volatile var offsetMs = 0          // global, not per song
    @Volatile var auto = true           // false = manual-only timing (tap tempo)
    @Volatile var tap = false           // tap tempo enabled

    /** Beat period in ms (0 = tempo unknown). */
    @Volatile var periodMs = 0.0
        private set

    private const val LATENCY_MS = -60.0  // fixed latency correction added to song time
    private var gridMs = 0.0            // a beat lies at gridMs + k·periodMs
    private var lockLevel = 0           // 0 none, 1 prelock (8s), 2 full lock (30s or taps)
    private val times = ArrayList<Double>()
    private val strengths = ArrayList<Double>()
    private var song: NeteaseTrack? = null  // beat sequences are per song; a change rebuilds them
    private var lastCollect = 0L
    private val taps = ArrayList<Double>()
    private var lastTapAt = 0L
    private var wasDown = false
    private var tapped = false          // current tempo comes from taps (holds until song change)
    const val TAP_COUNT = 16            // timestamps for one fit
    private const val FIRST_LOCK_MS = 8_000.0
    private const val FINAL_LOCK_MS = 30_000.0
    private fun reset() {
        times.clear(); strengths.clear(); periodMs = 0.0; gridMs = 0.0
        lockLevel = 0; clockValid = false; taps.clear(); tapped = false
    }

    private fun checkSong() {
        val t = MusicPlayer.current
        if (t != song) { song = t; reset() }
    }

    // Song time for this frame: advanced by frame time and eased toward the play head;
    // jumps over 200 ms re-anchor it. Invalidated whenever the dance is not running.
    private var songClock = 0.0
    private var clockValid = false
    private var envelope = 0f
    private var lastFrame = 0L
    private var cachedFrame = -1L
    private var cached: FloatArray? = null
    private var spinAngle = 0.0

    /** Call every frame with the tap button's state. */
    fun tapTick(mouseDown: Boolean, inGame: Boolean) {
        val fire = mouseDown && !wasDown
        // Updated before any early return, so a held button never fires twice.
        wasDown = mouseDown
        if (!enabled || !tap || !inGame || !fire) return
        // a tap only means something while the music runs — paused/idle taps are ignored
        if (MusicPlayer.state != MusicPlayer.State.PLAYING) return
        checkSong()
        val now = System.currentTimeMillis()
        if (now - lastTapAt > 2000) taps.clear()   // restart instead of fitting torn tempos
        lastTapAt = now
        taps.add(MusicPlayer.positionMs.toDouble())   // song time, not wall clock
        if (taps.size < TAP_COUNT) return

        // least squares: time = beatIndex · period + intercept
        val n = taps.size
        // The mean beat index of 0..n-1; with 16 taps it is 7.5 and den sums to 340.
        val mi = (n - 1) / 2.0
        val mt = taps.average()
        var num = 0.0; var den = 0.0
        for (i in 0 until n) { num += (i - mi) * (taps[i] - mt); den += (i - mi) * (i - mi) }
        val p = num / den
        taps.clear()
        // 250–1500 ms is 240 down to 40 BPM; the taps were already cleared, so the next tap starts
        // a new run.
        if (p < 250.0 || p > 1500.0) return        // out-of-range run: ready for a fresh 16
        val intercept = mt - mi * p
        val phase = intercept + LATENCY_MS
        periodMs = p
        // Folds the phase into [0, p) even when it is negative: phase -60 with p 500 gives -60,
        // then 440, then 440.
        gridMs = ((phase % p) + p) % p
        lockLevel = 2                              // full override, held until the song changes
        tapped = true
        clockValid = false                         // re-anchor the song clock at the fit time
        tapDoneAt = now
    }

    private var tapDoneAt = 0L

    /** HUD text while a tap run is in progress or just finished; null otherwise. */
    fun tapStatus(): String? {
        if (!enabled || !tap) return null
        val now = System.currentTimeMillis()
        return when {
            taps.isNotEmpty() && now - lastTapAt <= 2000 -> "${taps.size} / $TAP_COUNT"
            tapped && now - tapDoneAt <= 2000 -> "BPM $bpm"
            else -> null
        }
    }

    /** Accumulate beat events and (re-)fit the grid. Restarts when the song changes. */
    private fun collect(now: Long) {
        checkSong()
        // Polls at most every 500 ms and stops once the lock is full.
        if (!auto || lockLevel == 2 || now - lastCollect < 500 || MusicPlayer.state != MusicPlayer.State.PLAYING) return
        lastCollect = now
        val last = times.lastOrNull() ?: -1.0
        for (b in MusicPlayer.beatSnapshot()) {
            // Only events newer than the newest held time are added.
            if (b[0] <= last) continue             // already in the buffer
            times.add(b[0].toDouble()); strengths.add(b[1].toDouble())
        }
        if (times.size < 8) return
        val span = times.last() - times.first()
        when {
            lockLevel == 0 && span >= FIRST_LOCK_MS -> fit()?.let { lock(it, 1) }
            lockLevel == 1 && span >= FINAL_LOCK_MS -> fit()?.let { lock(it, 2) }
        }
    }

    private fun lock(fit: DoubleArray, level: Int) {
        periodMs = fit[0]; gridMs = fit[1]; lockLevel = level
    }

    /**
     * Fit a grid: the median inter-onset interval gives a rough period, then a fine scan
     * around it picks the period whose beats align most strongly (weighted by onset
     * strength). Returns [period, grid phase], or null with too few intervals.
     */
    private fun fit(): DoubleArray? {
        // inter-onset intervals, folded into 300–1000 ms by powers of two; their median is
        // the rough beat period
        val iois = ArrayList<Double>()
        for (i in 1 until times.size) {
            // Folding: 2400 becomes 1200, then 600; 150 becomes 300.
            var d = times[i] - times[i - 1]; if (d <= 0.0) continue
            while (d > 1000.0) d /= 2.0
            while (d < 300.0) d *= 2.0
            iois.add(d)
        }
        if (iois.size < 6) return null
        iois.sort()
        // Upper median when the count is even.
        val rough = iois[iois.size / 2]
        var bestP = rough; var bestS = -1.0; var p = rough * 0.97
        while (p <= rough * 1.03) {                    // ±3 % around the rough period
            val fit = alignment(p)
            val s = hypot(fit[0], fit[1])
            if (s > bestS) { bestS = s; bestP = p }
            // A 0.05 ms step: around 500 ms the scan covers 485–515, about 600 calls that each
            // read all events.
            p += 0.05
        }
        val f = alignment(bestP)
        // atan2 gives -π..π, a fraction of -0.5..0.5 of a period; adding bestP before % keeps it
        // in [0, p), e.g. -π/2 at 500 ms gives 375.
        return doubleArrayOf(bestP, ((atan2(f[1], f[0]) / (2.0 * PI)) * bestP + bestP) % bestP)
    }

    /** Σ strength² · e^{2πi·pos/p} — a large magnitude means the events nest against [p]. */
    private fun alignment(p: Double): DoubleArray {
        var re = 0.0; var im = 0.0
        for (i in times.indices) {
            // Squaring the strength lets strong onsets dominate the phase.
            val w = strengths[i] * strengths[i]
            val ang = 2.0 * PI * (times[i] % p) / p
            re += w * cos(ang); im += w * sin(ang)
        }
        return doubleArrayOf(re, im)
    }

    /** Current [spin angle, scale], or null when the model should not dance; cached per millisecond. */
    fun pose(): FloatArray? {
        val now = System.currentTimeMillis()
        // compute mutates clock, envelope and collection state, so repeat calls within one
        // millisecond reuse its result.
        if (now == cachedFrame) return cached
        cachedFrame = now
        val r = compute(now)
        cached = r
        return r
    }

    private fun compute(now: Long): FloatArray? {
        // Clamped to 0.1 s so a stall cannot jump the envelope, clock or spin; it is 0 on the
        // first frame.
        val frameDt = if (lastFrame == 0L) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, 0.1f)
        lastFrame = now
        if (!enabled) { envelope = 0f; spinAngle = 0.0; return null }
        collect(now)
        // auto-lock OFF keeps only taps (auto-locked grids are dropped, the button still taps)
        if (!auto && !tapped && periodMs > 0.0) { periodMs = 0.0; lockLevel = 0 }
        // smooth in/out over 250 ms: the model settles when playback stops instead of snapping
        val playing = MusicPlayer.state == MusicPlayer.State.PLAYING && periodMs > 0.0
        val target = if (playing) 1f else 0f
        // Exponential approach: a 16 ms frame moves about 6 % of the remaining gap.
        envelope += (target - envelope) * (1f - exp(-frameDt / 0.25f))
        // re-anchor the clock once the dance runs again
        if (!playing) { clockValid = false }
        if (envelope < 0.01f || periodMs <= 0.0) { spinAngle = 0.0; return null }

        val raw = MusicPlayer.positionMs.toDouble()
        // A seek, or an error over 200 ms, snaps to the play head instead of easing toward it.
        if (!clockValid || abs(raw - songClock) > 200.0) { songClock = raw; clockValid = true }
        else {
            songClock += frameDt * 1000.0
            // Eases about frameDt·4 of the error per frame, but a backward pull is capped at half
            // the frame's advance, so the clock slows down instead of running backward.
            songClock += ((raw - songClock) * min(1.0, frameDt * 4.0)).coerceAtLeast(-frameDt * 500.0)
        }

        val t = songClock + LATENCY_MS + offsetMs
        val beats = (t - gridMs) / periodMs
        val phase = (beats - floor(beats)).toFloat()
        val scale = 1f + 0.3f * amount * envelope * bounce(phase)

        // frameDt·1000/periodMs is the number of beats this frame; the envelope slows the spin
        // during fades.
        if (spin) spinAngle = (spinAngle + frameDt * 1000.0 / periodMs * 90.0 * envelope) % 360.0
        else spinAngle = 0.0
        return floatArrayOf(spinAngle.toFloat(), scale)
    }

    /** Squash curve over one beat phase: dip (pre-beat), stretch, relax, still. */
    private fun bounce(phase: Float): Float {
        // Phases above 0.92 map to -0.08..0, so the dip fills the last 8 % before the beat and
        // meets -1 at the beat.
        val ph = if (phase > 0.92f) phase - 1f else phase
        return when {
            ph < 0f -> -ease((ph + 0.08f) / 0.08f)   // dip before the beat
            ph < 0.22f -> -1f + 1.6f * ease(ph / 0.22f)
            // Ends at 0 when ph is 0.5; at amount 1 the scale ranges from 0.7 to 1.18.
            ph < 0.5f -> 0.6f * (1f - ease((ph - 0.22f) / 0.28f))
            else -> 0f
        }
    }

    /** Integer BPM of the current tempo (0 = unknown). */
    val bpm: Int
        get() = if (periodMs > 0.0) (60000.0 / periodMs + 0.5).toInt() else 0

    /**
     * Smoothstep: 0 to 1 with zero slope at both ends.
     */
    private fun ease(t: Float) = t * t * (3f - 2f * t)
}
