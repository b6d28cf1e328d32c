// Stand-in for Minecraft's KeyboardHandler: key and char callbacks, clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> keyPress(key, scancode, action, mods));
        GLFW.glfwSetCharModsCallback(window, (w, codepoint, mods) -> {
            Screen screen = minecraft.screen;
            if (screen != null) for (char c : Character.toChars(codepoint)) screen.charTyped(c, mods);
        });
    }

    /**
     * An open screen gets the key first; a key it leaves goes to the key mappings only while no
     * screen is open. In the stand-in level with no screen: Esc returns to the title screen, R
     * switches rain and U underwater.
     */
    private void keyPress(int key, int scancode, int action, int mods) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE ? screen.keyReleased(key, scancode, mods) : screen.keyPressed(key, scancode, mods);
            if (handled) return;
        }
        InputConstants.Key k = key == GLFW.GLFW_KEY_UNKNOWN ? InputConstants.Type.SCANCODE.getOrCreate(scancode) : InputConstants.Type.KEYSYM.getOrCreate(key);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(k, false);
        } else if (screen == null) {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
            if (action != GLFW.GLFW_PRESS || minecraft.level == null) return;
            if (key == GLFW.GLFW_KEY_ESCAPE) minecraft.leaveLevel();
            if (key == GLFW.GLFW_KEY_R) minecraft.level.raining = !minecraft.level.raining;
            if (key == GLFW.GLFW_KEY_U) minecraft.level.underwater = !minecraft.level.underwater;
        }
    }

    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(minecraft.getWindow().getWindow());
        return text == null ? "" : text;
    }

    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(minecraft.getWindow().getWindow(), text);
    }
}
