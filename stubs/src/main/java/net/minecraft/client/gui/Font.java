// Stand-in for Minecraft's Font: only the members this mod calls; glyphs drawn by AWT into a GL atlas.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.Tesselator;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** A line is 9 GUI units, a glyph cell 8; cells are rastered at 3 pixels per unit. */
public class Font {
    private static final int CELL = 24, ATLAS = 1024, PER_ROW = ATLAS / CELL;
    public final int lineHeight = 9;
    private final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 18);
    private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(awt);
    private final Map<Character, Integer> cells = new HashMap<>();
    private int texture;

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public int width(String text) {
        float w = 0;
        for (int i = 0; i < text.length(); i++) w += advance(text.charAt(i));
        return (int) Math.ceil(w);
    }

    private float advance(char c) {
        return metrics.charWidth(c) / 3f;
    }

    /** Queues [text] at ([x], [y]) (top-left) under [pose]; returns the x after it. Colours without alpha are opaque. */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        int shadow = (color & 0xFCFCFC) >> 2 | (color & 0xFF000000);
        // The backgroundColor and packedLight arguments are never used here, whereas the game's
        // Font draws a background box behind the text when backgroundColor is non-zero and lights
        // the glyphs with packedLight.
        float[] quads = new float[text.length() * (dropShadow ? 2 : 1) * 4 * Tesselator.STRIDE];
        int o = 0;
        float pen = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cell = cell(c);
            float u = cell % PER_ROW * CELL / (float) ATLAS, v = cell / PER_ROW * CELL / (float) ATLAS, d = CELL / (float) ATLAS;
            if (dropShadow) o = Tesselator.rect(quads, o, pen + 1, y + 1, pen + 9, y + 9, shadow, u, v, u + d, v + d);
            // Glyphs are AWT sans-serif shapes stretched over fixed 8-unit cells, not the game's
            // bitmap font, so their look and widths differ from the game's.
            o = Tesselator.rect(quads, o, pen, y, pen + 8, y + 8, color, u, v, u + d, v + d);
            pen += advance(c);
        }
        Matrix4f m = new Matrix4f(pose);
        int count = o;
        buffers.queue(() -> {
            boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            // Only SEE_THROUGH changes the drawing; POLYGON_OFFSET is drawn like NORMAL.
            if (mode == DisplayMode.SEE_THROUGH) GL11.glDisable(GL11.GL_DEPTH_TEST);
            Tesselator.drawQuads(m, quads, count, texture);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
        });
        return (int) Math.ceil(pen) + (dropShadow ? 1 : 0);
    }

    /** The atlas cell of [c], rastered on first use (GL context needed). */
    private int cell(char c) {
        Integer cell = cells.get(c);
        if (cell != null) return cell;
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, ATLAS, ATLAS, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        }
        cell = cells.size() % (PER_ROW * PER_ROW);
        BufferedImage img = new BufferedImage(CELL, CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(awt);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), 0, 19);
        g.dispose();
        int[] pixels = img.getRGB(0, 0, CELL, CELL, null, 0, CELL);
        for (int i = 0; i < pixels.length; i++) pixels[i] = pixels[i] & 0xFF000000 | 0xFFFFFF;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GlStateManager.unpackWhole();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, cell % PER_ROW * CELL, cell / PER_ROW * CELL, CELL, CELL, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        cells.put(c, cell);
        return cell;
    }
}
