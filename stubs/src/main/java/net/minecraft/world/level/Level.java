// Stand-in for Minecraft's Level: only the members this mod calls; always noon.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    /** Switches: rain fades in and out over 100 ticks as the game's does; underwater floods the level. */
    public boolean raining, underwater;
    private float rainLevel;

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    public float getRainLevel(float partialTick) { return rainLevel; }
    public float getThunderLevel(float partialTick) { return 0f; }
    public boolean isRaining() { return rainLevel > 0.2f; }

    /** The game's formula at noon: full rain darkens the sky by 3. */
    public int getSkyDarken() {
        return (int) ((1.0 - (1.0 - rainLevel * 5.0 / 16.0)) * 11.0);
    }

    public void tick() {
        rainLevel = Math.max(0f, Math.min(1f, rainLevel + (raining ? 0.01f : -0.01f)));
    }
}
