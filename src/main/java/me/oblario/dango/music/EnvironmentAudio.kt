package me.oblario.dango.music

import me.oblario.dango.platform.ListenerEnvironment
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Applies the listener's surroundings to the audio: a low-pass for enclosed rooms and water, a
 * reverb (pre-panned early reflections plus a Schroeder tail) for rooms, and a gain drop for rain,
 * water and soft rooms.
 *
 * The parameters glide rather than snap. [update] only sets targets; [process] moves the audible
 * values towards them with a fixed time constant, so a sudden change of surroundings fades in
 * instead of producing a step in the output.
 *
 * Each stage is skipped while it would have no audible effect:
 * - **Cutoff** near the open passband leaves the filter off, and the coefficients are only
 *   recomputed when the smoothed cutoff changes.
 * - **The reverb** runs only while the wet level is above a small threshold.
 * - **Gain** is applied only while it is noticeably below unity.
 */
object EnvironmentAudio {

    // Set from outside the audio thread; @Volatile makes each write visible to the processing thread.
    @Volatile var enabled: Boolean = false

    // Whether rain ducks the gain.
    @Volatile var rain: Boolean = true

    /**
     * How strongly the surroundings transform the audio. At 1 every target is applied in full; at 0
     * the sound stays dry. Values outside 0..1 are clamped in [update].
     */
    @Volatile var strength: Float = 1f

    private const val OPEN_CUTOFF = 20_000f     // Hz — the passband an unfiltered signal keeps

    private const val WATER_CUTOFF = 450f       // Hz — under water
    private const val HARD_ROOM_CUTOFF = 10_000f  // Hz — fully enclosed, reflective room
    private const val SOFT_ROOM_CUTOFF = 2_200f   // Hz — fully enclosed, absorbent room
    private const val MAX_WET = 0.6f

    private const val EARLY_LEVEL = 0.8f        // first reflections relative to the tail
    private const val LATE_INPUT = 0.25f        // level of the reverb tail
    private const val MAX_EARLY_MS = 80f        // longest early delay the pre-delay buffer is sized for
    private const val SMOOTH_MS = 350f          // glide time constant

    // Targets: what the last update asked for. The audible values below follow them.
    @Volatile private var targetCutoff = OPEN_CUTOFF
    @Volatile private var targetWet = 0f
    @Volatile private var targetDecay = 0.5f
    @Volatile private var targetEarly = 10f
    @Volatile private var targetDamping = 0.3f
    @Volatile private var targetPan = 0f
    @Volatile private var targetGain = 1f

    // Audible values, glided towards the targets.
    private var cutoff = OPEN_CUTOFF
    private var wet = 0f
    private var decay = 0.5f
    private var early = 10f
    private var damping = 0.3f
    private var pan = 0f
    private var gain = 1f

    /**
     * 0 matches no real rate, so the first process call always runs setup.
     */
    private var rate = 0
    private var coefCutoff = -1f
    // RBJ low-pass coefficients, with filter state kept per channel.
    private var b0 = 1f; private var b1 = 0f; private var b2 = 0f; private var a1 = 0f; private var a2 = 0f
    private val x1 = FloatArray(2); private val x2 = FloatArray(2)
    private val y1 = FloatArray(2); private val y2 = FloatArray(2)

    // Pre-delay buffer. Mono: width enters at the panned early-reflection taps.
    private var delay = FloatArray(1); private var delayPos = 0

    /** Early reflections: tap times as multiples of the early delay, and their gains. */
    private val TAP_TIMES = floatArrayOf(1.0f, 1.37f, 1.71f, 2.13f, 2.6f, 3.1f)
    private val TAP_GAINS = floatArrayOf(0.8f, 0.62f, 0.5f, 0.4f, 0.31f, 0.24f)

    // Late reverb, Schroeder's design: parallel feedback combs build the decay, series all-passes
    // smear it. Two sets, tuned a few samples apart so the channels decorrelate into width.
    private val COMB_SAMPLES = intArrayOf(1116, 1188, 1277, 1356, 1422, 1491)
    private val ALLPASS_SAMPLES = intArrayOf(556, 441)
    private const val STEREO_SPREAD = 23

    private var combs: Array<Array<FloatArray>> = emptyArray()      // [channel][comb][delay line]
    private val combPos = Array(2) { IntArray(COMB_SAMPLES.size) }
    private val combStore = Array(2) { FloatArray(COMB_SAMPLES.size) }
    private val combFeedback = Array(2) { FloatArray(COMB_SAMPLES.size) }
    private var lateLevel = 0.1f
    private var allpasses: Array<Array<FloatArray>> = emptyArray()
    private val allpassPos = Array(2) { IntArray(ALLPASS_SAMPLES.size) }
    private const val ALLPASS_GAIN = 0.5f

    /** Sets the targets from the listener's environment and the room around them. */
    fun update(env: ListenerEnvironment?, room: RoomAcoustics.Room?) {
        // Only cutoff, wet and gain are reset. Decay, early, damping and pan keep their last
        // targets, which are unheard while wet is 0.
        if (!enabled || env == null) {
            targetCutoff = OPEN_CUTOFF; targetWet = 0f; targetGain = 1f
            return
        }
        // Strength scales cutoff, wet level and gain between dry (0) and the full effect (1).
        val s = strength.coerceIn(0f, 1f)
        var filter = OPEN_CUTOFF
        var wetLevel = 0f
        var gainFactor = 1f

        val percept = room
        if (percept != null) {
            val enclosed = percept.enclosure

            // The reverb grows with enclosure and with the room's decay, up to half a second.
            wetLevel = MAX_WET * enclosed.pow(1.5f) * (percept.decaySeconds / 0.5f).coerceAtMost(1f)

            // Squaring makes the filter and the gain drop respond late, only once the room is well
            // enclosed.
            val closed = enclosed * enclosed
            // Absorption decides between the hard-room and the soft-room cutoff.
            val soft = ((percept.absorption - 0.10f) / 0.5f).coerceIn(0f, 1f)
            // Log interpolation: enclosure 0.5 makes closed 0.25, so the cutoff is 20000 ·
            // 0.5^0.25 ≈ 16.8 kHz.
            val hardCutoff = exp(ln(OPEN_CUTOFF) + (ln(HARD_ROOM_CUTOFF) - ln(OPEN_CUTOFF)) * closed)
            val softCutoff = exp(ln(OPEN_CUTOFF) + (ln(SOFT_ROOM_CUTOFF) - ln(OPEN_CUTOFF)) * closed)
            filter = exp(ln(hardCutoff) + (ln(softCutoff) - ln(hardCutoff)) * soft)
            gainFactor *= (1f - 0.2f * closed * soft)       // soft, closed rooms absorb
            targetDecay = percept.decaySeconds
            targetEarly = percept.earlyDelayMs
            // Damping darkens the tail only.
            targetDamping = (0.15f + percept.absorption * 1.5f).coerceIn(0.1f, 0.85f)
            targetPan = percept.pan * enclosed
        }

        if (env.underwater) {
            filter = minOf(filter, WATER_CUTOFF)
            gainFactor *= 0.85f
            // Set after the room's damping, so water always wins.
            targetDamping = 0.85f
        }
        if (rain) gainFactor *= 1f - 0.2f * env.rain

        // Strength interpolates geometrically: at s = 0.5 the 450 Hz water cutoff becomes √(20000
        // · 450) = 3000 Hz.
        targetCutoff = exp(ln(OPEN_CUTOFF) + (ln(filter) - ln(OPEN_CUTOFF)) * s)
        targetWet = wetLevel * s
        targetGain = 1f - (1f - gainFactor) * s
    }

    /** Clears filter and reverb state and jumps the audible values to their targets. */
    fun reset() {
        x1.fill(0f); x2.fill(0f); y1.fill(0f); y2.fill(0f)
        delay.fill(0f)
        combs.forEach { it.forEach { line -> line.fill(0f) } }
        allpasses.forEach { it.forEach { line -> line.fill(0f) } }
        combStore.forEach { it.fill(0f) }
        cutoff = targetCutoff; wet = targetWet; decay = targetDecay; early = targetEarly
        damping = targetDamping; pan = targetPan; gain = targetGain
        coefCutoff = -1f
    }

    /** In place, mono or L,R interleaved 16-bit. */
    fun process(pcm: ShortArray, length: Int, channels: Int, sampleRate: Int, frameMs: Float) {
        // Glide towards the targets. Exponential, expressed as a one-pole step per chunk: the
        // chunk length varies, but the time constant should not.
        val k = 1f - exp(-frameMs / SMOOTH_MS)
        // The glide runs in the log domain, so the cutoff moves evenly in octaves. A 20 ms chunk
        // gives k ≈ 0.055.
        cutoff = exp(ln(cutoff) + (ln(targetCutoff) - ln(cutoff)) * k)
        wet += (targetWet - wet) * k
        decay += (targetDecay - decay) * k
        early += (targetEarly - early) * k
        damping += (targetDamping - damping) * k
        pan += (targetPan - pan) * k
        gain += (targetGain - gain) * k

        // Close to the open cutoff the filter is left off.
        val filtering = cutoff < OPEN_CUTOFF - 600f
        val reverberant = wet > 0.002f
        // This return comes after the glide, so the values keep moving while bypassed. It also
        // comes before setup, so nothing is allocated until a stage is needed.
        if (!filtering && !reverberant && gain > 0.999f) return

        val ch = channels.coerceIn(1, 2)
        if (sampleRate != rate) setup(sampleRate)
        // After reset, coefCutoff is -1, which no cutoff equals, so the coefficients are always
        // recomputed.
        if (filtering && cutoff != coefCutoff) lowPass(cutoff)
        if (reverberant) updateFeedback()

        val baseDelay = early / 1000f * rate
        // Pre-panned early reflections: taps alternate sides, shifted towards the room's pan.
        val tapL = FloatArray(TAP_TIMES.size); val tapR = FloatArray(TAP_TIMES.size)
        for (t in TAP_TIMES.indices) {
            // With pan 0 the taps sit at ±0.6. Tap 0 then gets 0.64 on the left and 0.16 on the
            // right.
            val side = (if (t % 2 == 0) -0.6f else 0.6f) + pan * 0.8f
            tapL[t] = TAP_GAINS[t] * (1f - side.coerceIn(-1f, 1f)) * 0.5f
            tapR[t] = TAP_GAINS[t] * (1f + side.coerceIn(-1f, 1f)) * 0.5f
        }
        // The late reverb is fed from the pre-delay buffer, 1.5 times the early delay back.
        val diffusion = (baseDelay * 1.5f).toInt()
        val combIn = FloatArray(2)

        var i = 0
        // A trailing partial frame, when length is not a multiple of ch, is left untouched.
        while (i + ch - 1 < length) {
            var sum = 0f
            for (c in 0 until ch) {
                var v = pcm[i + c].toFloat()
                if (filtering) {
                    val y = b0 * v + b1 * x1[c] + b2 * x2[c] - a1 * y1[c] - a2 * y2[c]
                    x2[c] = x1[c]; x1[c] = v
                    y2[c] = y1[c]; y1[c] = y
                    v = y
                }
                pcm[i + c] = v.toInt().coerceIn(-32768, 32767).toShort()
                // Summed unclamped, so the reverb hears the filtered signal before clipping.
                sum += v
            }
            if (reverberant) {
                val mono = sum / ch
                reverbSample(mono, baseDelay, tapL, tapR, diffusion, combIn)
                // Stereo output gets each side of the reverb; mono output gets their average.
                if (ch == 2) {
                    pcm[i] = ((pcm[i] + combIn[0] * wet) * gain).toInt().coerceIn(-32768, 32767).toShort()
                    pcm[i + 1] = ((pcm[i + 1] + combIn[1] * wet) * gain).toInt().coerceIn(-32768, 32767).toShort()
                } else pcm[i] = ((pcm[i] + (combIn[0] + combIn[1]) * 0.5f * wet) * gain)
                    .toInt().coerceIn(-32768, 32767).toShort()
            } else if (gain < 0.999f) {
                for (c in 0 until ch)
                    pcm[i + c] = (pcm[i + c] * gain).toInt().coerceIn(-32768, 32767).toShort()
            }
            i += ch
        }
    }

    private fun setup(sampleRate: Int) {
        rate = sampleRate
        val scale = sampleRate / 44_100f
        // Long enough for the last tap at the longest early delay.
        delay = FloatArray((MAX_EARLY_MS / 1000f * sampleRate * (TAP_TIMES.last() + 0.5f)).toInt() + 2)
        delayPos = 0
        combs = Array(2) { ch ->
            Array(COMB_SAMPLES.size) { i ->
                FloatArray(((COMB_SAMPLES[i] + ch * STEREO_SPREAD) * scale).toInt().coerceAtLeast(1))
            }
        }
        allpasses = Array(2) { ch ->
            Array(ALLPASS_SAMPLES.size) { i ->
                FloatArray(((ALLPASS_SAMPLES[i] + ch * STEREO_SPREAD) * scale).toInt().coerceAtLeast(1))
            }
        }
        combPos.forEach { it.fill(0) }
        allpassPos.forEach { it.fill(0) }
        // A rate change also snaps the audible values to their targets, with no glide.
        reset()
    }

    /**
     * Comb feedback sets the decay time: a sample circulates round a comb once every
     * delay/sampleRate seconds, so the feedback needed for a -60 dB decay in `decay` seconds is
     * 10^(-3 * delaySeconds / decay), capped at 0.97. Recomputed for every chunk the reverb runs.
     */
    private fun updateFeedback() {
        var energy = 0f
        for (ch in 0..1) for (i in COMB_SAMPLES.indices) {
            val delaySeconds = combs[ch][i].size.toFloat() / rate
            // Example: a 1116-sample comb at 44.1 kHz is 0.0253 s, so a 0.5 s decay gives
            // 10^(-0.152) ≈ 0.705. A decay of 0 drives the exponent to -infinity and the feedback
            // to 0.
            val fb = 10f.pow(-3f * delaySeconds / decay).coerceAtMost(0.97f)
            combFeedback[ch][i] = fb
            // A feedback comb's energy gain is the sum of fb^(2n), which is 1/(1 - fb²). The 0.97
            // cap keeps it finite: at most about 16.9.
            energy += 1f / (1f - fb * fb)
        }
        // Normalise the tail's input by the combs' average energy gain, so longer decays do not
        // make the tail louder.
        val sum = energy / (2 * COMB_SAMPLES.size)
        // An average energy of 2.8 gives exactly 0.25. That matches fb ≈ 0.8, since 1/(1 - 0.64) ≈
        // 2.78.
        lateLevel = 0.25f / sqrt(sum / 2.8f)
    }

    /** RBJ low-pass, Q ≈ 0.707 (Butterworth: maximally flat up to the cutoff). */
    private fun lowPass(fc: Float) {
        coefCutoff = fc
        // Capping at 0.45 of the rate keeps w0 below Nyquist, so sin(w0) stays positive. At 22.05
        // kHz the cap is 9922 Hz.
        val w0 = 2.0 * PI * fc.coerceAtMost(rate * 0.45f) / rate
        // 1.4142 is 2Q for Q = 1/√2.
        val alpha = sin(w0) / 1.4142
        val cw = cos(w0)
        val a0 = 1.0 + alpha
        b0 = ((1.0 - cw) / 2.0 / a0).toFloat()
        b1 = ((1.0 - cw) / a0).toFloat()
        b2 = b0
        a1 = (-2.0 * cw / a0).toFloat()
        a2 = ((1.0 - alpha) / a0).toFloat()
    }

    /** One mono sample in, stereo out: pre-panned early reflections plus a Schroeder tail. */
    private fun reverbSample(
        dry: Float,
        baseDelay: Float,
        tapL: FloatArray,
        tapR: FloatArray,
        diffusion: Int,
        out: FloatArray,
    ) {
        val size = delay.size
        delay[delayPos] = dry

        var earlyL = 0f; var earlyR = 0f
        for (t in TAP_TIMES.indices) {
            val s = read(baseDelay * TAP_TIMES[t], size)
            earlyL += s * tapL[t]; earlyR += s * tapR[t]
        }

        // Read before delayPos advances, so this tap sits exactly diffusion samples behind the dry
        // sample just written. The clamp keeps the index inside the ring even if the early delay
        // exceeds the size the buffer was built for.
        val combInput = delay[Math.floorMod(delayPos - diffusion.coerceIn(0, size - 1), size)] * lateLevel
        // Advance only after all taps are read, so read(0) returns the current dry sample.
        delayPos = if (delayPos + 1 == size) 0 else delayPos + 1

        for (ch in 0..1) {
            var acc = 0f
            // Parallel lowpass-feedback combs: the low-pass in the loop is what makes high
            // frequencies die before low ones, per pass, which is all "damping" means physically.
            val comb = combs[ch]
            for (i in comb.indices) {
                val d = comb[i]; val p = combPos[ch][i]
                val out1 = d[p]
                // A one-pole low-pass inside the feedback loop. Damping 0 passes the output
                // unchanged.
                combStore[ch][i] = out1 * (1f - damping) + combStore[ch][i] * damping
                d[p] = combInput + combStore[ch][i] * combFeedback[ch][i]
                combPos[ch][i] = if (p + 1 == d.size) 0 else p + 1
                acc += out1
            }
            for (i in allpasses[ch].indices) {
                val d = allpasses[ch][i]; val p = allpassPos[ch][i]
                val dd = d[p]
                d[p] = acc + dd * ALLPASS_GAIN
                // Schroeder all-pass: the forward and feedback paths use the same gain with
                // opposite signs, so the magnitude stays flat.
                acc = dd - acc * ALLPASS_GAIN
                allpassPos[ch][i] = if (p + 1 == d.size) 0 else p + 1
            }
            out[ch] = acc + (if (ch == 0) earlyL else earlyR) * EARLY_LEVEL
        }
    }

    /** Mono linear-interpolated read `samplesAgo` behind now. Never reaches the unwritten past. */
    private fun read(samplesAgo: Float, size: Int): Float {
        // Capping at size - 2 keeps the second point b at most size - 1 back. That is the oldest
        // slot, not the one just overwritten.
        val d = samplesAgo.coerceIn(0f, (size - 2).toFloat())
        val i = d.toInt(); val f = d - i
        val a = delay[Math.floorMod(delayPos - i, size)]
        val b = delay[Math.floorMod(delayPos - i - 1, size)]
        return a + (b - a) * f
    }
}
