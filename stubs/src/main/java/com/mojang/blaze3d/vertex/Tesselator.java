// Stand-in for Minecraft's Tesselator: the one way the stand-in game draws (coloured or textured quads).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class Tesselator {
    /** Floats per vertex: x, y, z, r, g, b, a, u, v. */
    public static final int STRIDE = 9;
    static boolean bound;
    private static int program, vao, vbo, uMvp, uTextured;

    private Tesselator() {}

    /**
     * Draws [count] floats of quads (4 vertices each) under projection × model-view × [pose], with
     * straight-alpha blending; [texture] 0 draws the colours alone.
     */
    public static void drawQuads(Matrix4f pose, float[] quads, int count, int texture) {
        if (program == 0) setup();
        int vertices = count / STRIDE / 4 * 6;
        float[] tris = new float[vertices * STRIDE];
        int[] corner = {0, 1, 2, 0, 2, 3};
        for (int q = 0, o = 0; q < count / STRIDE / 4; q++) {
            for (int c : corner) {
                System.arraycopy(quads, (q * 4 + c) * STRIDE, tris, o, STRIDE);
                o += STRIDE;
            }
        }
        Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix()).mul(pose);
        GL20.glUseProgram(program);
        GL20.glUniformMatrix4fv(uMvp, false, mvp.get(new float[16]));
        GL20.glUniform1i(uTextured, texture != 0 ? 1 : 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        if (!bound) {
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            bound = true;
        }
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, tris, GL15.GL_STREAM_DRAW);
        // Blending is switched on with straight-alpha factors for every draw and off again after
        // it, so any blend state set through GlStateManager beforehand is overridden; the game's
        // draws use whatever blend state is current.
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** Puts one vertex into [out] at [o]; returns the next offset. */
    public static int vertex(float[] out, int o, float x, float y, float z, int argb, float u, float v) {
        out[o] = x; out[o + 1] = y; out[o + 2] = z;
        out[o + 3] = (argb >> 16 & 0xFF) / 255f; out[o + 4] = (argb >> 8 & 0xFF) / 255f;
        out[o + 5] = (argb & 0xFF) / 255f; out[o + 6] = (argb >>> 24) / 255f;
        out[o + 7] = u; out[o + 8] = v;
        return o + STRIDE;
    }

    /** Puts an axis-aligned rectangle at z 0 into [out] at [o]; returns the next offset. */
    public static int rect(float[] out, int o, float x0, float y0, float x1, float y1, int argb, float u0, float v0, float u1, float v1) {
        o = vertex(out, o, x0, y0, 0, argb, u0, v0);
        o = vertex(out, o, x0, y1, 0, argb, u0, v1);
        o = vertex(out, o, x1, y1, 0, argb, u1, v1);
        return vertex(out, o, x1, y0, 0, argb, u1, v0);
    }

    private static void setup() {
        program = GL20.glCreateProgram();
        attach(GL20.GL_VERTEX_SHADER, "#version 150\nin vec3 Position; in vec4 Color; in vec2 UV; uniform mat4 Mvp;"
            + " out vec4 c; out vec2 uv;\nvoid main() { gl_Position = Mvp * vec4(Position, 1.0); c = Color; uv = UV; }");
        attach(GL20.GL_FRAGMENT_SHADER, "#version 150\nin vec4 c; in vec2 uv; uniform sampler2D Tex; uniform int Textured;"
            + " out vec4 o;\nvoid main() { o = Textured != 0 ? texture(Tex, uv) * c : c; }");
        GL20.glBindAttribLocation(program, 0, "Position");
        GL20.glBindAttribLocation(program, 1, "Color");
        GL20.glBindAttribLocation(program, 2, "UV");
        GL20.glLinkProgram(program);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
        uMvp = GL20.glGetUniformLocation(program, "Mvp");
        uTextured = GL20.glGetUniformLocation(program, "Textured");
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE * 4, 0);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, STRIDE * 4, 12);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, STRIDE * 4, 28);
        for (int i = 0; i < 3; i++) GL20.glEnableVertexAttribArray(i);
        bound = true;
    }

    private static void attach(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
        GL20.glAttachShader(program, shader);
    }
}
