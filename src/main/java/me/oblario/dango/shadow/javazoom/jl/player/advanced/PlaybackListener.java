/*
 * Callbacks default to no-ops, so subclasses override only what they need.
 */
package me.oblario.dango.shadow.javazoom.jl.player.advanced;

public abstract class PlaybackListener {
    public void playbackStarted(PlaybackEvent evt) {
    }

    public void playbackFinished(PlaybackEvent evt) {
    }
}
