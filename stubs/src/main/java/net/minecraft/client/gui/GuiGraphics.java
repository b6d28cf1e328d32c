// Stand-in for Minecraft's GuiGraphics: only the members this mod calls, plus fill and drawString for the stand-in's screens.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;

/**
 * The Minecraft argument is ignored in this stub, whereas the game's GuiGraphics keeps it for its
 * drawing calls.
 */
public class GuiGraphics {
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() { return pose; }

    /** Draws everything queued so far. */
    public void flush() {
        bufferSource.endBatch();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        float[] quad = new float[4 * Tesselator.STRIDE];
        Tesselator.rect(quad, 0, x1, y1, x2, y2, argb, 0, 0, 0, 0);
        Matrix4f m = new Matrix4f(pose.last().pose());
        bufferSource.queue(() -> Tesselator.drawQuads(m, quad, quad.length, 0));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return font.drawInBatch(text, x, y, color, true, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}
