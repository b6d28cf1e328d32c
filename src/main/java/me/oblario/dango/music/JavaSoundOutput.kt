package me.oblario.dango.music

import javax.sound.sampled.FloatControl
import javax.sound.sampled.SourceDataLine
import kotlin.math.log10

/** [AudioOutput] over an opened Java Sound line (16-bit little-endian PCM). */
class JavaSoundOutput(private val line: SourceDataLine) : AudioOutput {
    private val gain = if (line.isControlSupported(FloatControl.Type.MASTER_GAIN))
        line.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl else null

    /** Used when the line has no gain control: samples are scaled before writing. */
    @Volatile private var scale = 1f

    override fun getPositionMicros(): Long = line.microsecondPosition

    override fun isRunning(): Boolean = line.isRunning

    override fun start() = line.start()

    override fun stop() = line.stop()

    override fun write(data: ByteArray, offset: Int, length: Int) {
        val s = scale
        if (s != 1f) {
            var i = offset
            while (i + 1 < offset + length) {
                val v = ((data[i].toInt() and 0xFF) or (data[i + 1].toInt() shl 8)) * s
                val out = v.toInt().coerceIn(-32768, 32767)
                data[i] = out.toByte(); data[i + 1] = (out shr 8).toByte()
                i += 2
            }
        }
        var done = 0
        while (done < length) {
            val n = line.write(data, offset + done, length - done)
            // A stopped or closed line writes nothing; give up instead of spinning.
            if (n <= 0) return
            done += n
        }
    }

    override fun drain() = line.drain()

    override fun flush() = line.flush()

    override fun close() = line.close()

    override fun setVolume(volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        val control = gain ?: run { scale = v; return }
        // Linear volume to decibels, clamped to what the line accepts; 0 gives the line's minimum.
        val db = if (v <= 0f) control.minimum else 20f * log10(v)
        control.value = db.coerceIn(control.minimum, control.maximum)
    }
}
