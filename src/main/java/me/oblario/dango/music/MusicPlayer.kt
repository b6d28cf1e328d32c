/*
 * A single shared player that downloads one track at a time, decodes its MP3 bytes with JLayer and
 * streams 16-bit PCM to an audio output, detecting beats along the way for the visuals. playQueue,
 * playIndex and playTrackAt set the current track to LOADING and hand load to the single loader
 * thread. load fetches the URL and bytes, sets the loudness gain, then startDecode runs decodeLoop
 * on a fresh daemon thread. Every load, seek, sync and stop bumps generation; each background step
 * compares its captured value and quietly gives up on a mismatch, so only the newest request
 * changes shared state. When ListenParty.canControl is true, user actions become party requests
 * instead of local playback.
 */
package me.oblario.dango.music

import java.io.ByteArrayInputStream
import java.util.Random
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlin.math.pow
import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import me.oblario.dango.party.ListenParty
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/** Loads, decodes and plays music tracks, with beat detection for the visuals. */
object MusicPlayer {

    enum class State { STOPPED, LOADING, PLAYING, PAUSED, ERROR }

    @Volatile var state = State.STOPPED
    private set
    @Volatile var current: NeteaseTrack? = null
    private set
    @Volatile var message = ""
    private set

    /**
     * Always replaced with a new list, never mutated, so readers take a local snapshot (val q =
     * queue) and growQueue can compare by identity.
     */
    @Volatile var queue: List<NeteaseTrack> = emptyList()
        private set
    @Volatile var index = -1
        private set
    @Volatile var shuffle = false
    @Volatile var repeatOne = false
    /** user volume, low by default */
    @Volatile var volume = 0.20f

    /** single worker so track loads strictly follow the latest playIndex request */
    private val loader =
        Executors.newSingleThreadExecutor { r -> Thread(r, "Dango-MusicLoader").apply { isDaemon = true } }
    /** background fetcher for radio extension, on its own thread so track loads never wait behind it */
    private val radioWorker =
        Executors.newSingleThreadExecutor { r -> Thread(r, "Dango-MusicRadio").apply { isDaemon = true } }
    /**
     * Compared by identity in extendRadio, so a fetch queued for an older radio is dropped once
     * playQueue installs another supplier or playTrackAt clears it.
     */
    @Volatile var radio: (() -> List<NeteaseTrack>)? = null
        private set
    private val random = Random()

    /** bumped on every new load/stop; in-flight decode loops abort on mismatch */
    @Volatile private var generation = 0
    /**
     * Downloaded bytes of the current track; null while loading or stopped, which makes seek and
     * syncTo return early.
     */
    @Volatile private var audio: ByteArray? = null

    @Volatile private var line: AudioOutput? = null
    /**
     * Track position where the current decode actually started; positionMs adds the output's
     * played time to it.
     */
    @Volatile private var seekBaseMs = 0L
    @Volatile private var pausedAtMs = 0L

    /** beats detected while decoding, for the visualizer to light flames with */
    private class Beat(val timeMs: Long, val strength: Float)
    /**
     * Guarded by synchronized(beats) and capped at 48 entries by decodeLoop.
     */
    private val beats = ArrayDeque<Beat>()

    /** follower mode: hold at the end of a track instead of advancing */
    @Volatile var followMode = false

    private val forceOpenAl = java.lang.Boolean.getBoolean("dangomusic.openal")
    /**
     * Remembers the last output name so the log line is written only when the output kind changes.
     */
    private var loggedOutput = ""

    /** Loudness normalization using the per-track gain reported by the source. */
    @Volatile var normalize = true
    /**
     * Linear multiplier applied to every sample; set by load before decoding starts.
     */
    @Volatile private var trackGain = 1f

    val durationMs get() = current?.durationMs ?: 0L

    /**
     * Returns the strongest beat within the 600 ms before posMs, decayed with a 110 ms time
     * constant; a beat of strength 0.8 seen 110 ms ago gives 0.8 × e^-1 ≈ 0.29. Later beats are
     * ignored and no beat gives 0.
     */
    fun beatPulse(posMs: Long): Float {
        var best = 0f
        synchronized(beats) {
            for (b in beats) {
                val dt = posMs - b.timeMs
                if (dt < 0 || dt > 600) continue
                best = maxOf(best, b.strength * kotlin.math.exp(-dt / 110f))
            }
        }
        return best
    }

    private fun clearBeats() { synchronized(beats) { beats.clear() } }

    /**
     * Copies each beat as [timeMs, strength] under the lock so callers can read without holding
     * it.
     */
    fun beatSnapshot(): Array<FloatArray> = synchronized(beats) {
        Array(beats.size) { i -> val b = beats[i]; floatArrayOf(b.timeMs.toFloat(), b.strength) }
    }

    val positionMs: Long get() = when (state) {
        // E.g. a seek to 60000 ms with 2.5 s reported by the output gives 62500.
        State.PLAYING -> seekBaseMs + (line?.positionMicros ?: 0L) / 1000
        State.PAUSED -> pausedAtMs
        else -> 0L
    }

    val active get() = current != null && (state == State.PLAYING || state == State.PAUSED || state == State.LOADING)
    private val party get() = ListenParty

    /**
     * Adds an overload without radio for Java callers.
     */
    @JvmOverloads
    fun playQueue(tracks: List<NeteaseTrack>, startIndex: Int, radio: (() -> List<NeteaseTrack>)? = null) {
        // A controlling party member only asks the party to play the start track; the local queue
        // is left unchanged.
        if (party.canControl) {
            // floorMod wraps negative indices: -1 with five tracks picks 4.
            if (tracks.isNotEmpty()) party.requestPlay(tracks[Math.floorMod(startIndex, tracks.size)])
            return
        }
        if (tracks.isNotEmpty() && !canPlay(tracks[Math.floorMod(startIndex, tracks.size)])) return
        queue = tracks
        this.radio = radio
        playIndex(startIndex)
    }

    fun playIndex(i: Int) {
        val q = queue
        if (q.isEmpty()) return
        // Wraps in both directions: -1 with three tracks gives 2 and 3 gives 0, so prev at the
        // start goes to the last track and next at the end goes to the first.
        val idx = ((i % q.size) + q.size) % q.size
        val track = q[idx]
        if (party.canControl) {
            party.requestPlay(track)
            return
        }
        if (!canPlay(track)) return
        index = idx
        // Bumped before stopping the line so the running decode loop and any pending load see the
        // mismatch and stop.
        val gen = ++generation
        stopLine(); audio = null
        current = track; state = State.LOADING; message = "加载中…"
        loader.execute { load(gen, track) }
        // Once the queue reaches its last two tracks, radio songs are fetched in the background.
        if (radio != null && idx >= q.size - 2) extendRadio(null)
    }

    /** appends radio-similar songs when the queue is nearly exhausted */
    private fun extendRadio(then: (() -> Unit)?) {
        val r = radio ?: return
        radioWorker.execute {
            if (radio !== r) return@execute
            if (queue.size - index <= 2) {   // re-check on the worker thread
                // A failing fetch counts as no new songs, so the callback below still runs.
                val more = try { r() }
                    catch (e: Exception) { DangoLogger.warn("Radio fetch failed: {}", e.toString()); emptyList() }
                if (radio !== r) return@execute
                val have = queue.mapTo(HashSet()) { it.key }
                // HashSet.add returns false for keys already queued or repeated in this batch,
                // keeping only new keys.
                val fresh = more.filter { have.add(it.key) }
                if (fresh.isNotEmpty()) queue = queue + fresh
            }
            // Runs even when nothing was added; next() uses it to advance.
            then?.invoke()
        }
    }

    /** Replaces the queue with a longer version of it, only while it is still
     *  the current queue, no radio is active and the existing tracks match. */
    fun growQueue(from: List<NeteaseTrack>, to: List<NeteaseTrack>) {
        // Accepts only a strictly longer list whose leading keys match the current queue.
        if (queue === from && radio == null && to.size > from.size &&
            from.indices.all { from[it].key == to[it].key }) {
            queue = to
        }
    }

    private fun canPlay(track: NeteaseTrack): Boolean {
        // Inside a room only sources the room supports may play; the reason is left in message.
        if (party.role != ListenParty.Role.NONE && !party.supportsSource(track.source)) {
            message = "This source is unavailable in this room. Create a new room with the updated mod."
            return false
        }
        return true
    }

    /** Plays a single track from the position given by `startAt`, optionally starting paused. */
    fun playTrackAt(track: NeteaseTrack, startAt: () -> Long, paused: Boolean) {
        if (!canPlay(track)) return
        // Replaces the queue with this single track and turns off radio.
        queue = listOf(track); radio = null; index = 0
        val gen = ++generation
        stopLine(); audio = null
        current = track; state = State.LOADING; message = "加载中…"
        // startAt is evaluated on the loader thread after the download, so the start position
        // reflects that moment rather than the call.
        loader.execute { load(gen, track, startAt, paused) }
    }

    /** 下一首播放：插到当前曲之后，不打断其余队列 */
    fun playNext(track: NeteaseTrack) {
        val q = queue
        if (q.isNotEmpty() && index in q.indices) {
            // Splices after the current index: queue [A,B,C] at index 0 with X becomes [A,X,B,C],
            // then index 1 (X) plays.
            queue = q.subList(0, index + 1) + track + q.subList(index + 1, q.size)
            playIndex(index + 1)
        } else {
            queue = listOf(track); playIndex(0)
        }
    }

    /** Restarts decoding of the loaded audio at `ms`, playing or paused as `play` says. */
    fun syncTo(ms: Long, play: Boolean) {
        val existing = audio ?: return
        // Keeps at least 500 ms before the end; a zero duration clamps to 0.
        val target = ms.coerceIn(0L, maxOf(0L, durationMs - 500L))
        pausedAtMs = target
        // Set before decoding so decodeLoop opens the output either stopped or running.
        state = if (play) State.PLAYING else State.PAUSED
        val gen = ++generation
        stopLine()
        startDecode(gen, existing, target)
    }

    fun next() {
        if (party.canControl) {
            party.requestNext()
            return
        }
        val q = queue
        if (q.isEmpty()) return
        if (radio != null) {
            // Radio mode ignores shuffle and plays in order.
            if (index + 1 < q.size) playIndex(index + 1)
            else { val from = index; extendRadio { if (index == from) playIndex(from + 1) } }
            return
        }
        // Without shuffle the index wraps to 0 past the end via playIndex.
        playIndex(if (shuffle && q.size > 1) pickRandom(q.size) else index + 1)
    }
    fun prev() {
        if (party.canControl) {
            party.requestPrev()
            return
        }
        // More than 3 s into a track restarts it; otherwise the previous track plays.
        if (positionMs > 3000) seek(0) else playIndex(index - 1)
    }
    private fun pickRandom(size: Int): Int {
        // Retries until it differs from the current index; the caller guarantees at least two
        // tracks so this ends.
        var r: Int; do { r = random.nextInt(size) } while (r == index); return r
    }

    fun togglePause() {
        // The party is told, but the local toggle below still happens.
        if (party.canControl && (state == State.PLAYING || state == State.PAUSED)) {
            party.requestState(if (state == State.PLAYING) "pause" else "resume", positionMs)
        }

        when (state) {
            // Position is read before the state changes, because positionMs depends on state.
            State.PLAYING -> { pausedAtMs = positionMs; state = State.PAUSED; line?.stop() }
            // With no output, e.g. when a follower held at the end or started paused before an
            // output opened, resuming re-decodes from pausedAtMs.
            State.PAUSED -> line?.let { state = State.PLAYING; it.start() }
                ?: run { state = State.PLAYING; seekLocal(pausedAtMs) }
            else -> {}
        }
    }

    fun seek(ms: Long) {
        if (audio == null) return
        // The party gets the same clamped target that seekLocal uses.
        if (party.canControl) party.requestState("seek", ms.coerceIn(0, maxOf(0L, durationMs - 500)))
        seekLocal(ms)
    }

    private fun seekLocal(ms: Long) {
        val existing = audio ?: return
        val target = ms.coerceIn(0L, maxOf(0L, durationMs - 500))
        // Only a paused seek records the target here; while playing, decodeLoop sets seekBaseMs.
        if (state == State.PAUSED) pausedAtMs = target
        val gen = ++generation
        stopLine()
        startDecode(gen, existing, target)
    }

    fun stop() { generation++; stopLine(); audio = null; current = null; state = State.STOPPED; message = "" }

    // --- internals ---

    private fun load(gen: Int, track: NeteaseTrack, startAt: (() -> Long)? = null, paused: Boolean = false) {
        try {
            val url = MusicSources.api(track.source).songUrl(track)
            // The URL lookup can take long; a newer request makes this result irrelevant.
            if (gen != generation) return
            if (url == null) { fail(gen, if (track.source == MusicSource.NETEASE) "拿不到播放地址" else
                if (NativeAccounts.get(track.source) != null) "No playable MP3. Your login may have expired, or this song is restricted by membership or region." else
                "No guest MP3 available. Login, payment or regional restrictions may apply."); return }
            val bytes = if (track.source == MusicSource.NETEASE) NeteaseApi.request(url.url)
                else SourceHttp.bytes(
                    url.url,
                    if (track.source == MusicSource.QQ) "https://y.qq.com/" else "https://m.kugou.com/"
                )
            if (gen != generation) return
            // Responses under 10,000 bytes count as not playable.
            if (bytes == null || bytes.size < 10_000) {
                fail(gen, if (track.source != MusicSource.NETEASE) "Unable to download this guest MP3. Try another song."
                else if (NeteaseApi.loggedIn) "这首歌没有播放权限" else "需要登录才能播放（VIP 歌曲）"); return
            }
            audio = bytes
            // tell the user when only a preview or a substitute version is playing
            message = when {
                url.trial -> "Preview only: membership is needed for the full song"
                url.replaced -> "The original was unavailable, playing another version"
                else -> ""
            }
            trackGain = loudnessGain(url)
            if (url.gainDb != 0f) DangoLogger.info(
                "Loudness: {} gain {} dB, peak {}, applied x{}", track.source.key, url.gainDb, url.peak, trackGain
            )
            // Clamped to at least one second before the end.
            var start = (startAt?.invoke() ?: 0L).coerceIn(0, maxOf(0L, track.durationMs - 1000))
            // Paused state makes decodeLoop open the output stopped.
            if (paused) { pausedAtMs = start; state = State.PAUSED }
            startDecode(gen, bytes, start)
        } catch (t: Throwable) {
            if (track.source == MusicSource.NETEASE) DangoLogger.warn("Music load failed: {}", t.toString()) else DangoLogger.warn("Source {} load failed: {}", track.source.key, t.javaClass.simpleName)
            fail(gen, if (track.source == MusicSource.NETEASE) "加载失败：" + describe(t) else if (t is SourceAccessException) t.message ?: "" else "Playback request failed. Check your connection or log in again.")
        }
    }

    private fun fail(gen: Int, msg: String) {
        // Errors from superseded loads are dropped so they never overwrite a newer track's state.
        if (gen != generation) return
        state = State.ERROR; message = msg
        // NetEase failures skip ahead after 1.5 s on the loader thread, only if nothing newer
        // started and the queue has more than one track; the sleep delays any load queued behind
        // it.
        if (current?.source == MusicSource.NETEASE) loader.execute {
            Thread.sleep(1500)
            if (gen == generation && queue.size > 1 && current?.source == MusicSource.NETEASE) next()
        }
    }

    private fun describe(t: Throwable): String {
        // At most 60 characters of the message are kept.
        val m = t.message?.take(60)
        return t.javaClass.simpleName + if (m.isNullOrBlank()) "" else ": $m"
    }

    /** Prefers Java Sound; uses the game's OpenAL output when OpenAL is forced,
     *  Java Sound isn't native, or opening a Java Sound line fails. */
    private fun openOutput(format: AudioFormat, bufferBytes: Int): AudioOutput {
        // OpenAL is tried first when forced or Java Sound isn't native; if it yields nothing, Java
        // Sound is tried anyway.
        if (forceOpenAl || !AudioOutput.javaSoundNative) {
            platformOutput(format)?.let { return it }
        }
        return try { JavaSoundOutput(openLine(format, bufferBytes)).also { logOutput("Java Sound") } }
        catch (t: Throwable) { platformOutput(format) ?: throw t }
    }
    private fun platformOutput(format: AudioFormat): AudioOutput? = try {
            DangoMusic.instance.platform.openAudioOutput(format.sampleRate.toInt(), format.channels)?.also { logOutput("game OpenAL") }
        } catch (t: Throwable) { DangoLogger.warn("Game audio output failed: {}", t.toString()); null }

    private fun logOutput(name: String) {
        if (loggedOutput == name) return; loggedOutput = name
        DangoLogger.info("Dango Music: playing through {}", name)
    }

    private fun openLine(format: AudioFormat, bufferBytes: Int): SourceDataLine {
        var last: Throwable? = null
        try {
            val line = AudioSystem.getSourceDataLine(format)
            // Falls back to the line's default buffer size if the requested one is refused.
            try { line.open(format, bufferBytes) } catch (e: Exception) { line.open(format) }
            return line
        } catch (t: Throwable) { last = t; DangoLogger.warn("Default audio line failed: {}", t.toString()) }
        val info = DataLine.Info(SourceDataLine::class.java, format)
        // Otherwise the first mixer that supports and opens the format is used, keeping the last
        // error for the final throw.
        for (mi in AudioSystem.getMixerInfo()) {
            try {
                val mixer = AudioSystem.getMixer(mi)
                if (mixer.isLineSupported(info)) {
                    val line = mixer.getLine(info) as SourceDataLine
                    line.open(format); DangoLogger.info("Using audio device: {}", mi.name); return line
                }
            } catch (t: Throwable) { last = t }
        }
        throw last ?: IllegalStateException("没有可用的声音输出设备")
    }

    private fun loudnessGain(url: NeteaseApi.SongUrl): Float {
        if (!normalize || url.gainDb == 0f) return 1f
        // Converts dB to a linear factor: -6 dB gives about 0.50 and +6 dB about 2.0; with peak
        // 0.7 the headroom is 0.98/0.7 = 1.4, so +6 dB is limited to 1.4.
        val wanted = 10.0.pow(url.gainDb.toDouble() / 20.0).toFloat()
        // cap by the peak headroom so the gain doesn't clip, then clamp to 0.25..2x
        val headRoom = if (url.peak > 0f) 0.98f / url.peak else wanted
        return minOf(wanted, headRoom).coerceIn(0.25f, 2.0f)
    }

    private fun startDecode(gen: Int, bytes: ByteArray, startMs: Long) {
        // Each seek or load starts a new thread; older ones stop through the generation check.
        Thread({ decodeLoop(gen, bytes, startMs) }, "Dango-MusicDecode").apply { isDaemon = true }.start()
    }

    private fun decodeLoop(gen: Int, bytes: ByteArray, startMs: Long) {
        var out: AudioOutput? = null
        var finished = false
        try {
            // Every start, including seeks, rereads the in-memory bytes from the beginning.
            val bitstream = Bitstream(ByteArrayInputStream(bytes))
            val decoder = Decoder()
            var decodedMs = 0f
            // beat detection: low-passed mono energy vs a slow running average
            var lowPass = 0f; var avgEnergy = 0f; var lastBeatMs = -1000f

            outer@ while (true) {
                // Frames are read but not decoded until startMs; if the stream ends first,
                // playback begins and immediately reaches the end.
                if (decodedMs < startMs) {           // fast-forward to start position
                    val skipped = bitstream.readFrame()
                    if (skipped != null) {
                        decodedMs += skipped.ms_per_frame()
                        bitstream.closeFrame(); continue
                    }
                }
                if (gen != generation) return
                // The frame boundary reached, which can be slightly past startMs.
                seekBaseMs = decodedMs.toLong()
                clearBeats(); EnvironmentAudio.reset()   // fresh beat energy baseline for this take
                var appliedVol = -1f   // force a volume push on the first frame

                while (gen == generation) {
                    // End of stream marks a natural finish and leaves both loops.
                    val header = bitstream.readFrame() ?: run { finished = true; break@outer }
                    val sb = try { decoder.decodeFrame(header, bitstream) as SampleBuffer }
                    catch (e: Exception) { bitstream.closeFrame(); continue }

                    if (out == null) {
                        val fmt = AudioFormat(header.frequency().toFloat(), 16, sb.channelCount, true, false)
                        // Quarter-second buffer: 44100 Hz stereo × 2 bytes / 4 = 44100 bytes,
                        // about 250 ms.
                        out = openOutput(fmt, header.frequency() * sb.channelCount * 2 / 4)
                        line = out
                        if (state == State.PAUSED) out.stop() else { out.start(); state = State.PLAYING }
                    }
                    // Polls every 15 ms while paused and stops the output if it is still running.
                    while (state == State.PAUSED && gen == generation) { if (out.isRunning) out.stop(); Thread.sleep(15) }
                    if (gen != generation) return
                    if (volume != appliedVol) { out.setVolume(volume); appliedVol = volume }

                    val len = sb.bufferLength
                    val pcm = sb.buffer
                    val frameMs = header.ms_per_frame()
                    val ch = sb.channelCount.coerceAtLeast(1)

                    // beat detection on mono mix
                    var e = 0f
                    var k = 0
                    // Walks whole interleaved sample frames; a trailing partial frame is ignored.
                    while (k + ch - 1 < len) {
                        var mono = 0f; for (c in 0 until ch) mono += pcm[k + c]
                        mono /= ch * 32768f
                        // One-pole low-pass with coefficient 0.04 favours bass energy.
                        lowPass += (mono - lowPass) * 0.04f      // ~low-pass the mix
                        e += lowPass * lowPass
                        k += ch
                    }
                    e /= (len / ch).coerceAtLeast(1)
                    // A beat needs energy above 1.7× the running average, above 0.0002, and 170 ms
                    // since the previous beat. Strength: at 2× average (2−1.7)/2+0.45 = 0.6; at 3×
                    // it is 1.1, clamped to 1.
                    if (avgEnergy > 0f && e > avgEnergy * 1.7f && e > 0.0002f && decodedMs - lastBeatMs > 170f) {
                        val s = (((e / avgEnergy - 1.7f) / 2f) + 0.45f).coerceIn(0f, 1f)
                        synchronized(beats) {
                            beats.addLast(Beat(decodedMs.toLong(), s))
                            while (beats.size > 48) beats.removeFirst()
                            lastBeatMs = decodedMs
                        }
                    }
                    // First frame seeds the average; afterwards each roughly 26 ms frame moves it
                    // by 2.6%, averaging over about a second.
                    avgEnergy = if (avgEnergy == 0f) e else avgEnergy + (e - avgEnergy) * (frameMs / 1000f).coerceAtMost(1f)
                    decodedMs += frameMs

                    // loudness normalization before playback
                    val g = trackGain
                    if (g != 1f) for (i in 0 until len) {
                        // The product is clamped to the 16-bit range so loud samples saturate
                        // instead of wrapping.
                        pcm[i] = (pcm[i] * g).toInt().coerceIn(-32768, 32767).toShort()
                    }

                    // environment analysis after normalization, before playback
                    EnvironmentAudio.process(pcm, len, ch, header.frequency(), frameMs)

                    // Little-endian bytes, matching the AudioFormat opened with bigEndian false.
                    val data = ByteArray(len * 2)
                    for (i in 0 until len) {
                        val v = pcm[i].toInt()
                        data[i * 2] = (v and 0xFF).toByte(); data[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
                    }
                    out.write(data, 0, data.size)        // blocks when ~250ms full: real-time pacing
                    bitstream.closeFrame()
                }
                break
            }
            // Lets queued audio finish only on a natural end of the still-current track.
            if (finished && gen == generation) out?.drain()
        } catch (t: Throwable) {
            DangoLogger.warn("Music decode failed: {}", t.toString())
            if (gen == generation) { state = State.ERROR; message = "播放失败：" + describe(t) }
        } finally {
            // A newer decode may already own line; only this loop's own output is cleared.
            if (line === out) line = null
            try { out?.stop(); out?.close() } catch (e: Exception) {}
        }
        // Runs after the output is closed, and only if no newer request took over.
        if (finished && gen == generation) when {
            // follower mode holds at the end of the track instead of advancing
            followMode -> { pausedAtMs = durationMs; state = State.PAUSED }
            repeatOne -> seek(0)
            else -> next()
        }
    }

    private fun stopLine() {
        // line is cleared before closing so positionMs and togglePause stop using the old output.
        val l = line; line = null
        try { l?.stop(); l?.flush(); l?.close() } catch (e: Exception) {}
    }
}
