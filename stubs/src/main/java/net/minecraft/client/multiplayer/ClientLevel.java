// Stand-in for Minecraft's ClientLevel: a stone room with the player and one living entity.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public static final int SIZE = 13, FLOOR = 64, CEILING = 70;
    private static final BlockState STONE = new BlockState(SoundType.STONE, 0x7F7F7F);
    private static final BlockState PLANKS = new BlockState(SoundType.WOOD, 0xA0824E);
    private static final BlockState GLASS = new BlockState(SoundType.GLASS, 0xC0DCF0);
    private static final BlockState WOOL = new BlockState(SoundType.WOOL, 0xE9ECEC);

    private final LocalPlayer player;

    /**
     * Builds a fixed room in place of the game's network-fed level: a 13 by 13 box from y 64 to 70
     * with a planks floor and a stone ceiling and walls. Glass fills x 4 to 8, y 66 to 68 of the
     * wall at z 12, and two wool blocks sit in a corner.
     */
    public ClientLevel(String playerName) {
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                for (int y = FLOOR; y <= CEILING; y++) {
                    boolean wall = x == 0 || z == 0 || x == SIZE - 1 || z == SIZE - 1;
                    if (y == FLOOR) blocks.put(new BlockPos(x, y, z), PLANKS);
                    else if (y == CEILING) blocks.put(new BlockPos(x, y, z), STONE);
                    else if (wall) blocks.put(new BlockPos(x, y, z), z == SIZE - 1 && y > FLOOR + 1 && y < CEILING - 1 && x > 3 && x < SIZE - 4 ? GLASS : STONE);
                }
            }
        }
        blocks.put(new BlockPos(1, FLOOR + 1, 1), WOOL);
        blocks.put(new BlockPos(2, FLOOR + 1, 1), WOOL);
        player = new LocalPlayer(this, playerName);
        player.setPos(6.5, FLOOR + 1, 3.5);
        LivingEntity pig = new LivingEntity(this, "Pig", 0.75f);
        pig.setPos(6.5, FLOOR + 1, 8.5);
        pig.setYRot(180f);
        entities.add(player);
        entities.add(pig);
    }

    /**
     * Holds the local player alone, unlike the game's list of every player the client knows.
     */
    public List<LocalPlayer> players() {
        return List.of(player);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    @Override
    public void tick() {
        super.tick();
        for (Entity e : entities) if (e instanceof LivingEntity living) living.tick();
    }
}
