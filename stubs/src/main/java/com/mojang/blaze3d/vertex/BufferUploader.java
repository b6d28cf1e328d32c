// Stand-in for Minecraft's BufferUploader: only the members this mod calls.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** Forgets the cached vertex array binding, so the next draw binds it again. */
    public static void invalidate() {
        Tesselator.bound = false;
    }
}
