// Stand-in for Minecraft's BlockState: only the members this mod calls, plus the colour the stand-in draws it in.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;

public final class BlockState {
    public static final BlockState AIR = new BlockState(SoundType.EMPTY, 0);
    private final SoundType soundType;
    private final int color;

    /** A solid block that sounds like [soundType] and is drawn in [color] (RGB). */
    public BlockState(SoundType soundType, int color) {
        this.soundType = soundType;
        this.color = color;
    }

    public SoundType getSoundType() { return soundType; }
    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return this != AIR; }
    public int color() { return color; }
}
