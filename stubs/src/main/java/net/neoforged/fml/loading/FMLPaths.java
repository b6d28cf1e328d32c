// Stand-in for NeoForge's FMLPaths: the game directory and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve(relative).toAbsolutePath().normalize();
    }
}
