// Stand-in for Minecraft's TitleScreen: the main menu; Enter goes into the stand-in level.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        String[] lines = {"Stand-in game", "", "Enter: singleplayer (the stand-in level)", "Close the window to quit"};
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(font, lines[i], (width - font.width(lines[i])) / 2, height / 3 + i * 12, 0xFFFFFF);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter starting a level is this stub's own shortcut; the game's title screen reaches a
        // world through its buttons and world list.
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            minecraft.enterLevel();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
