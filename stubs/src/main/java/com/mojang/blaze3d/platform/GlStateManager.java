// Stand-in for Minecraft's GlStateManager: only the members this mod calls; each goes straight to GL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Unlike the game's GlStateManager, which keeps cached flags and skips a GL call when the
     * cached state already matches, nothing is cached here, so every call reaches the driver.
     */
    public static void _enableBlend() { GL11.glEnable(GL11.GL_BLEND); }
    public static void _disableBlend() { GL11.glDisable(GL11.GL_BLEND); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void _enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }
    public static void _depthMask(boolean on) { GL11.glDepthMask(on); }
    public static void _enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }
    public static void _disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }
    public static void _enableScissorTest() { GL11.glEnable(GL11.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
    public static void _scissorBox(int x, int y, int w, int h) { GL11.glScissor(x, y, w, h); }
    public static void _viewport(int x, int y, int w, int h) { GL11.glViewport(x, y, w, h); }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL11.glColorMask(r, g, b, a); }
    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }
    public static void _bindTexture(int id) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, id); }
    public static void _deleteTexture(int id) { GL11.glDeleteTextures(id); }
    public static void _pixelStore(int name, int value) { GL11.glPixelStorei(name, value); }

    /** Rows packed as given: what an upload of a whole int[] image needs, whatever a mod set before. */
    public static void unpackWhole() {
        _pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        _pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        _pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        _pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
    }
}
