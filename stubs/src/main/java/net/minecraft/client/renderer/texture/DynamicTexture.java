// Stand-in for Minecraft's DynamicTexture: a GL texture holding a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import org.lwjgl.opengl.GL11;

public class DynamicTexture {
    private int id;

    /**
     * Unlike the game's DynamicTexture, the image is uploaded once and not kept.
     */
    public DynamicTexture(NativeImage image) {
        id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        image.upload();
    }

    public int getId() { return id; }

    public void releaseId() {
        if (id != 0) GL11.glDeleteTextures(id);
        id = 0;
    }
}
