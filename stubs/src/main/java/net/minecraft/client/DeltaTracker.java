// Stand-in for Minecraft's DeltaTracker: only the members this mod calls.
package net.minecraft.client;

public final class DeltaTracker {
    float realtimeDeltaTicks;
    float partialTick;

    /** Ticks (1/20 s) since the last frame. */
    public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
