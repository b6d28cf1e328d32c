package me.oblario.dango.shadow.kotlin.time

import me.oblario.dango.shadow.kotlin.SinceKotlin

@SinceKotlin(version = "2.1")
@ExperimentalTime
public interface Clock {
    /**
     * Returns the current [Instant] as clocked by this clock.
     */
    public fun now(): Instant

    /**
     * Represents the real-time clock used by the platform for tracking the current time.
     */
    public object System : Clock {
        public override fun now(): Instant = systemClockNow()
    }

    /**
     * An empty companion still gives extensions a Clock.Companion receiver.
     */
    public companion object
}
