// Stand-in for Minecraft's PanoramaRenderer: the title screen's backdrop, a plain sky gradient.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

public class PanoramaRenderer {
    public void render(GuiGraphics graphics, int width, int height, float fade, float partialTick) {
        int alpha = Math.round(fade * 255) << 24;
        graphics.fill(0, 0, width, height / 2, alpha | 0x6A8FC8);
        graphics.fill(0, height / 2, width, height, alpha | 0x3E5C8A);
    }
}
