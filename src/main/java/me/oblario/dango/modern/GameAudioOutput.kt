/*
 * Streams 16-bit PCM to an OpenAL source. Written bytes collect in the native pending buffer, and
 * each full chunk is queued on the source using a pool of at most BUFFERS AL buffers. reclaim is
 * the one place that unqueues finished buffers and adds their frame counts to playedFrames; with
 * the source's sample offset, that gives the play position. Most OpenAL and pending access happens
 * under lock. write, takeBuffer and drain sleep outside the lock while they wait. open is the only
 * constructor path: it checks for a current context and makes the source listener-relative with no
 * rolloff. close tears down once, and deletes AL objects only if the opening context is still
 * current.
 */
package me.oblario.dango.modern

import me.oblario.dango.music.AudioOutput
import org.lwjgl.openal.AL10
import org.lwjgl.openal.AL11
import org.lwjgl.openal.ALC10
import org.lwjgl.system.MemoryUtil

/** Playback via an OpenAL source on the context current at open time. */
class GameAudioOutput private constructor(
    private val context: Long,
    private val sampleRate: Int,
    channels: Int,
) : AudioOutput {
    /**
     * Any count above 2 still uses stereo, and frameBytes caps at 4 to match.
     */
    private val format = if (channels >= 2) AL10.AL_FORMAT_STEREO16 else AL10.AL_FORMAT_MONO16
    private val frameBytes = 2 * channels.coerceIn(1, 2)
    /**
     * At 44100 Hz stereo this is 2205 frames × 4 = 8820 bytes, about 50 ms; at 4000 Hz, 200 frames
     * is raised to 256.
     */
    private val chunkBytes = (sampleRate / 20).coerceAtLeast(256) * frameBytes

    private val lock = Any()
    private val source = AL10.alGenSources()
    private val freeBuffers = ArrayDeque<Int>()
    /**
     * One frame count per queued AL buffer, in queue order, so reclaim can credit each unqueued
     * buffer's frames.
     */
    private val queuedFrames = ArrayDeque<Int>()
    private var createdBuffers = 0
    private var playedFrames = 0L
    private val pending = MemoryUtil.memAlloc(chunkBytes)

    @Volatile
    private var running = false

    @Volatile
    private var closed = false

    init {
        // open clears the error flag first, so this reflects alGenSources.
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            MemoryUtil.memFree(pending)
            AL10.alDeleteSources(source)
            throw IllegalStateException("OpenAL source unavailable")
        }
    }

    override fun getPositionMicros(): Long = synchronized(lock) {
        if (closed) {
            return 0L
        }
        // At 44100 Hz, playedFrames 88200 plus offset 22050 gives 2,500,000 µs.
        val offset = AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET)
        (playedFrames + offset) * 1_000_000L / sampleRate
    }

    override fun isRunning(): Boolean = running

    override fun start() {
        synchronized(lock) {
            running = true
            // A source that ran dry has played every queued buffer; reclaiming them first keeps
            // play from starting those buffers over.
            if (!closed) reclaim()
            if (!closed && queuedFrames.isNotEmpty()) {
                AL10.alSourcePlay(source)
            }
        }
    }

    override fun stop() {
        synchronized(lock) {
            running = false
            if (!closed) {
                AL10.alSourcePause(source)
            }
        }
    }

    override fun write(data: ByteArray, offset: Int, length: Int) {
        var position = offset
        // Drops a trailing partial frame: length 10 with frameBytes 4 writes 8 bytes.
        var remaining = length - length % frameBytes
        while (remaining > 0) {
            // The copy holds the lock, so close cannot free pending under it.
            synchronized(lock) {
                if (closed) {
                    return
                }
                val toCopy = minOf(remaining, pending.remaining())
                pending.put(data, position, toCopy)
                position += toCopy
                remaining -= toCopy
            }
            // Called outside the lock because takeBuffer may sleep until a buffer frees up.
            if (!pending.hasRemaining()) {
                submit()
            }
        }
    }

    private fun submit() {
        // Null only once closed.
        val buffer = takeBuffer() ?: return
        synchronized(lock) {
            if (closed) {
                return
            }
            checkContext()
            // flip exposes the written bytes for upload; clear afterwards readies pending for the
            // next chunk.
            pending.flip()
            val frames = pending.remaining() / frameBytes
            AL10.alBufferData(buffer, format, pending, sampleRate)
            pending.clear()
            AL10.alSourceQueueBuffers(source, buffer)
            queuedFrames.addLast(frames)
            // Restarts a source that stopped after running out of queued data, but only while
            // started.
            if (running && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                AL10.alSourcePlay(source)
            }
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                throw IllegalStateException("OpenAL playback error")
            }
        }
    }

    private fun takeBuffer(): Int? {
        // Reuses a reclaimed buffer first, then creates one up to BUFFERS, otherwise sleeps 5 ms
        // without holding the lock and retries.
        while (true) {
            synchronized(lock) {
                if (closed) {
                    return null
                }
                reclaim()
                freeBuffers.removeFirstOrNull()?.let { return it }
                if (createdBuffers < BUFFERS) {
                    createdBuffers++
                    return AL10.alGenBuffers()
                }
            }
            Thread.sleep(5)
        }
    }

    private fun reclaim() {
        var processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED)
        // The post-decrement runs the body exactly processed times.
        while (processed-- > 0) {
            freeBuffers.addLast(AL10.alSourceUnqueueBuffers(source))
            playedFrames += queuedFrames.removeFirstOrNull() ?: 0
        }
    }

    private fun checkContext() {
        if (ALC10.alcGetCurrentContext() != context) {
            throw IllegalStateException("Game audio was restarted")
        }
    }

    override fun drain() {
        // Sends a partial chunk, then polls until every queued buffer has been processed.
        if (pending.position() > 0) {
            submit()
        }
        while (true) {
            synchronized(lock) {
                if (closed) {
                    return
                }
                reclaim()
                if (queuedFrames.isEmpty()) {
                    return
                }
                if (running && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(source)
                }
            }
            Thread.sleep(10)
        }
    }

    override fun flush() {
        synchronized(lock) {
            if (closed) {
                return
            }
            // Stopping marks all queued buffers processed, so reclaim returns them all to
            // freeBuffers; any unsent bytes in pending are discarded.
            AL10.alSourceStop(source)
            reclaim()
            pending.clear()
        }
    }

    override fun close() {
        synchronized(lock) {
            if (closed) {
                return
            }
            closed = true
            running = false
            try {
                // With a different context current, only the native memory is freed.
                if (ALC10.alcGetCurrentContext() == context) {
                    AL10.alSourceStop(source)
                    reclaim()
                    AL10.alSourcei(source, AL10.AL_BUFFER, 0)
                    AL10.alDeleteSources(source)
                    freeBuffers.forEach(AL10::alDeleteBuffers)
                    freeBuffers.clear()
                    // Clears the error flag so cleanup errors don't surface in later calls.
                    AL10.alGetError()
                }
            } finally {
                MemoryUtil.memFree(pending)
            }
        }
    }

    override fun setVolume(volume: Float) {
        synchronized(lock) {
            if (!closed) {
                // Clamped, so 1.5 becomes 1.
                AL10.alSourcef(source, AL10.AL_GAIN, volume.coerceIn(0f, 1f))
            }
        }
    }

    companion object {
        private const val BUFFERS = 5

        /**
         * Returns null without a current context or with nonpositive arguments; the constructor
         * throws if the source cannot be created.
         */
        fun open(sampleRate: Int, channels: Int): GameAudioOutput? {
            val context = ALC10.alcGetCurrentContext()
            if (context == 0L || sampleRate <= 0 || channels <= 0) {
                return null
            }
            AL10.alGetError()
            val output = GameAudioOutput(context, sampleRate, channels)
            // Relative at the origin with zero rolloff, so listener position and distance don't
            // change playback.
            AL10.alSourcei(output.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE)
            AL10.alSource3f(output.source, AL10.AL_POSITION, 0f, 0f, 0f)
            AL10.alSourcef(output.source, AL10.AL_ROLLOFF_FACTOR, 0f)
            return output
        }
    }
}
