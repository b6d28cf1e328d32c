// Stand-in for Minecraft's NativeImage: only the members this mod calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

/** An RGBA image; pixels are ABGR ints, which little-endian memory lays out as R, G, B, A bytes. */
public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    /** Uploads the whole image to the texture bound on GL_TEXTURE_2D. */
    public void upload() {
        GlStateManager.unpackWhole();
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }
}
