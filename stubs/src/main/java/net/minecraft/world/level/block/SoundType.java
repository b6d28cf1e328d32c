// Stand-in for Minecraft's SoundType: only the members this mod calls (the types, compared by identity).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType(), DEEPSLATE = new SoundType(), TUFF = new SoundType(),
        CALCITE = new SoundType(), BASALT = new SoundType(), NETHER_BRICKS = new SoundType(),
        NETHERRACK = new SoundType(), METAL = new SoundType(), COPPER = new SoundType(), GLASS = new SoundType(),
        WOOD = new SoundType(), BAMBOO_WOOD = new SoundType(), CHERRY_WOOD = new SoundType(),
        NETHER_WOOD = new SoundType(), GRASS = new SoundType(), ROOTED_DIRT = new SoundType(), MUD = new SoundType(),
        GRAVEL = new SoundType(), SAND = new SoundType(), SOUL_SAND = new SoundType(), MOSS = new SoundType(),
        SNOW = new SoundType(), POWDER_SNOW = new SoundType(), WOOL = new SoundType(), EMPTY = new SoundType();

    /**
     * Holds no sounds, volume or pitch, which the game's sound types carry.
     */
    private SoundType() {}
}
