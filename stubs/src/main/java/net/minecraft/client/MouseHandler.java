// Stand-in for Minecraft's MouseHandler: button, cursor and scroll callbacks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> onPress(button, action));
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> onMove(x, y));
        // Scrolling with no screen open is dropped here, whereas the game's handler uses it to
        // change the selected hotbar slot.
        GLFW.glfwSetScrollCallback(window, (w, dx, dy) -> {
            Screen screen = minecraft.screen;
            if (screen != null) screen.mouseScrolled(guiX(xpos), guiY(ypos), dx, dy);
        });
    }

    /** Window pixels. */
    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private double guiX(double x) {
        Window w = minecraft.getWindow();
        return x * w.getGuiScaledWidth() / w.getWidth();
    }

    private double guiY(double y) {
        Window w = minecraft.getWindow();
        return y * w.getGuiScaledHeight() / w.getHeight();
    }

    private void onPress(int button, int action) {
        Screen screen = minecraft.screen;
        boolean down = action == GLFW.GLFW_PRESS;
        if (screen != null) {
            if (down) {
                activeButton = button;
                screen.mouseClicked(guiX(xpos), guiY(ypos), button);
            } else {
                activeButton = -1;
                screen.mouseReleased(guiX(xpos), guiY(ypos), button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    private void onMove(double x, double y) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(x), guiY(y));
            if (activeButton != -1) screen.mouseDragged(guiX(x), guiY(y), activeButton, guiX(x - xpos), guiY(y - ypos));
        }
        xpos = x;
        ypos = y;
    }
}
