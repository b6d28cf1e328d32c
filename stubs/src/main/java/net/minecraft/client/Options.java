// Stand-in for Minecraft's Options: only the members this mod calls; kept in options.txt in the game's format.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyChat = new KeyMapping("key.chat", GLFW.GLFW_KEY_T, "key.categories.multiplayer");
    /** Every mapping; NeoForge's RegisterKeyMappingsEvent adds the mods' ones. */
    public KeyMapping[] keyMappings = {keyChat};
    public String languageCode = "en_us";
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final File optionsFile;

    public Options(Minecraft minecraft, File gameDirectory) {
        optionsFile = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<Integer> fov() { return fov; }

    /** Reads options.txt, if any: "lang:", "fov:" (0.0 is 70°, 1.0 is 110°) and "key_<name>:<key>" lines. */
    public void load() {
        if (!optionsFile.exists()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int sep = line.indexOf(':');
                if (sep < 0) continue;
                String name = line.substring(0, sep), value = line.substring(sep + 1);
                if (name.equals("lang")) languageCode = value;
                if (name.equals("fov")) fov.set((int) Math.round(Double.parseDouble(value) * 40 + 70));
                // Only "lang", "fov" and key lines are read here; the game's own loader reads its
                // many other options from the same file as well.
                for (KeyMapping mapping : keyMappings) {
                    if (name.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                }
            }
        } catch (IOException | RuntimeException e) {
            Minecraft.LOGGER.error("Failed to load options", e);
        }
        KeyMapping.resetMapping();
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("fov:" + (fov.get() - 70) / 40.0);
        lines.add("lang:" + languageCode);
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        try {
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Minecraft.LOGGER.error("Failed to save options", e);
        }
    }
}
