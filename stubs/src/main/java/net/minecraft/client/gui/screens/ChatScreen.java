// Stand-in for Minecraft's ChatScreen: the input line; Enter logs the message, Esc closes.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final StringBuilder input;

    public ChatScreen(String initial) {
        super(Component.literal("Chat screen"));
        input = new StringBuilder(initial);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.drawString(font, input + "_", 4, height - 12, 0xE0E0E0);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Every character is appended, with no length cap, whereas the game's chat box limits its
        // input to 256 characters.
        input.append(c);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && input.length() > 0) {
            input.setLength(input.length() - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            if (!input.toString().isBlank()) Minecraft.LOGGER.info("[CHAT] <{}> {}", minecraft.getUser().getName(), input);
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
