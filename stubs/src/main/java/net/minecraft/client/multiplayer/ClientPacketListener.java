// Stand-in for Minecraft's ClientPacketListener: the local level's connection, no network, so no latency.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;

public class ClientPacketListener {
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) {
        this.player = player;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return id.equals(player.getUUID()) ? new PlayerInfo(0) : null;
    }
}
