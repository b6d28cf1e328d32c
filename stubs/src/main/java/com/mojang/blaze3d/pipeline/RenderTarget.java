// Stand-in for Minecraft's RenderTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import org.lwjgl.opengl.GL30;

/** The main target: here the window's own framebuffer (0), sized as the window. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (setViewport) GlStateManager._viewport(0, 0, width, height);
    }
}
