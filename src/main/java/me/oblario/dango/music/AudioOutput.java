package me.oblario.dango.music;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Where decoded PCM goes: a Java Sound line or the game's OpenAL source. Writes block while the
 * output's buffer is full, so they pace the decoder.
 */
public interface AudioOutput {
    /**
     * Whether Java Sound has a device line to play on here; when it has none, the game's OpenAL
     * output is tried first.
     */
    boolean javaSoundNative = hasJavaSoundLine();

    /** Microseconds played since the output was opened. */
    long getPositionMicros();

    boolean isRunning();

    void start();

    void stop();

    void write(byte[] data, int offset, int length);

    /** Blocks until everything written has played. */
    void drain();

    /** Drops what was written but not played yet. */
    void flush();

    void close();

    /** Linear gain, 0..1. */
    void setVolume(float volume);

    private static boolean hasJavaSoundLine() {
        try {
            return AudioSystem.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
