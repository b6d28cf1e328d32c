// Stand-in for Minecraft's VertexSorting: only the members this mod calls.
package com.mojang.blaze3d.vertex;

/** How translucent quads are sorted; the stand-in draws in submit order, so only the kind is kept. */
public final class VertexSorting {
    public static final VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting();
    public static final VertexSorting ORTHOGRAPHIC_Z = new VertexSorting();

    private VertexSorting() {}
}
