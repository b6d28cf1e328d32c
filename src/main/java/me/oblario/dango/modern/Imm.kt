package me.oblario.dango.modern

import java.nio.FloatBuffer
import org.joml.Matrix4f
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30

/**
 * Tiny immediate-mode batcher standing in for `glBegin`/`glTexCoord2f`/`glVertex2f`/`glEnd`
 * sequences on a core profile.
 *
 * Same shape as `glBegin(GL_QUADS) … glEnd()`: [begin] opens a batch, [tex]/[vertex] queue a vertex
 * (call [tex] immediately before the matching [vertex]), [end] uploads the whole batch into one
 * [vao] and issues a single [GL11.glDrawArrays]. Only quads are supported: every 4th [vertex]
 * completes a quad, which is expanded to two triangles (`0 1 2` + `0 2 3`).
 *
 * [endFixed] instead transforms the recorded vertices by the current [Fixed.matrix] and tints them
 * with [Fixed.color] on the CPU, appending 10-float `[x, y, z, w, u, v, r, g, b, a]` vertices to a
 * retained batch that [flush] draws in one call.
 */
object Imm {

    const val ATTR_POS = 0
    const val ATTR_UV = 1

    private var vao = 0
    private var vbo = 0
    /**
     * 6144 floats hold 1536 vertices of 4 floats each, which is 256 quads at 6 vertices per quad.
     */
    private var data = FloatArray(6144) // grows as needed
    private var count = 0

    // In-flight quad: corners as (x, y, u, v), plus the current corner index and the pending UV.
    private val quad = FloatArray(16)
    private var corner = 0
    private var u = 0f
    private var v = 0f
    /**
     * Sized to match data, and replaced together with it in ensure.
     */
    private var upload: FloatBuffer = BufferUtils.createFloatBuffer(data.size)

    /** Whether the current batch samples the bound texture or draws a flat tint. */
    private var textured = true

    /** Batches emitted through [end] or [endFixed], plus those counted by [countDraw]. */
    var draws = 0
        private set

    /** GL draw calls issued; a whole retained batch counts once. */
    var glDraws = 0
        private set

    // Retained batch: vertices are stored already transformed to clip space (x, y, z, w), followed
    // by the texcoord and the colour.
    private const val BATCH_STRIDE = 10
    private var batch = FloatArray(15360)
    private var batchCount = 0
    private var batchTextured = true
    private var batchVao = 0
    private var batchVbo = 0
    private var batchUpload: FloatBuffer = BufferUtils.createFloatBuffer(batch.size)
    private val mvp = Matrix4f()

    /** Open a quad batch. [textured] selects the sampling mode (see the field). */
    fun begin(textured: Boolean = true) {
        // Discards vertices that were never ended and any partial quad. The retained batch is left
        // untouched.
        count = 0
        corner = 0
        this.textured = textured
    }

    /** Set the current vertex's texcoord. Call immediately before the matching [vertex]. */
    fun tex(u: Float, v: Float) {
        this.u = u
        this.v = v
    }

    /** Queue a vertex (x, y) with the last [tex] coords; every 4th completes a quad. */
    fun vertex(x: Float, y: Float) {
        // Each corner takes 4 floats, so corners 0 to 3 start at offsets 0, 4, 8 and 12.
        val o = corner * 4
        quad[o] = x
        quad[o + 1] = y
        quad[o + 2] = u
        quad[o + 3] = v
        corner++
        if (corner == 4) {
            corner = 0
            // expand the quad to two triangles: 0 1 2 + 0 2 3
            ensure(count + 6)
            putCorner(0); putCorner(1); putCorner(2)
            putCorner(0); putCorner(2); putCorner(3)
        }
    }

    /** Append [quad] corner [i] as one vertex. */
    private fun putCorner(i: Int) {
        System.arraycopy(quad, i * 4, data, count * 4, 4)
        count++
    }

    /** Grow [data] (and its upload buffer) until it can hold [vertices] vertices (4 floats each). */
    private fun ensure(vertices: Int) {
        // Grows to double the size or to exactly what is needed, whichever is larger: 6144 floats
        // needing 6148 become 12288. The old vertices are copied. The upload buffer is not, since
        // it is refilled on every draw.
        if (vertices * 4 <= data.size) return
        data = data.copyOf(maxOf(data.size * 2, vertices * 4))
        upload = BufferUtils.createFloatBuffer(data.size)
    }

    /** Upload the batch into the VAO and draw it in a single call. */
    fun end() {
        // Drawing the retained quads first puts them under this batch, in the order they were
        // recorded.
        flush() // draw any retained quads first
        draw(fixed = false)
    }

    /** Count one draw in [draws]. */
    fun countDraw() { draws++ }

    /**
     * Append the current batch's quads, transformed by the current [Fixed.matrix] and tinted with
     * [Fixed.color], to [batch] without drawing. The matrix is baked into each vertex here, so every
     * quad keeps the transform and colour it was recorded under.
     */
    fun endFixed() {
        // An empty batch is neither counted nor appended.
        if (count == 0) return
        draws++
        if (batchCount > 0 && batchTextured != textured) flush() // one shader per draw
        batchTextured = textured
        Fixed.matrix(mvp)
        val c = Fixed.color
        val r = c[0]; val g = c[1]; val b = c[2]; val a = c[3]
        // Same growth rule as ensure, at 10 floats per vertex: 1530 stored vertices plus 12 new
        // ones need 15420 floats, so 15360 becomes 30720.
        if ((batchCount + count) * BATCH_STRIDE > batch.size) {
            batch = batch.copyOf(maxOf(batch.size * 2, (batchCount + count) * BATCH_STRIDE))
            batchUpload = BufferUtils.createFloatBuffer(batch.size)
        }
        val m = mvp
        val out = batch
        var o = batchCount * BATCH_STRIDE
        for (i in 0 until count) {
            val x = data[i * 4]; val y = data[i * 4 + 1]
            // mvp × vec4(x, y, 0, 1), with the zero terms dropped.
            out[o] = m.m00() * x + m.m10() * y + m.m30()
            out[o + 1] = m.m01() * x + m.m11() * y + m.m31()
            out[o + 2] = m.m02() * x + m.m12() * y + m.m32()
            // w is kept so the GPU still performs the perspective divide.
            out[o + 3] = m.m03() * x + m.m13() * y + m.m33()
            out[o + 4] = data[i * 4 + 2] // texcoord
            out[o + 5] = data[i * 4 + 3]
            out[o + 6] = r
            out[o + 7] = g
            out[o + 8] = b
            out[o + 9] = a
            o += BATCH_STRIDE
        }
        batchCount += count
        // The vertices are consumed here, so a following end does not draw them a second time.
        count = 0
    }

    fun flush() {
        if (batchCount == 0) return
        val n = batchCount
        batchCount = 0 // clear first so the same quads are never drawn twice
        glDraws++
        if (batchVao == 0) {
            batchVao = GL30.glGenVertexArrays()
            batchVbo = GL15.glGenBuffers()
        }

        // These are saved because useBatch and the binds below replace them. They are put back
        // after the draw.
        val prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        val prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING)
        val prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)

        // [batch] vertices are already in clip space, so the batch program applies no transform.
        Fixed.useBatch(batchTextured)
        GL30.glBindVertexArray(batchVao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, batchVbo)
        batchUpload.clear()
        batchUpload.put(batch, 0, n * BATCH_STRIDE)
        batchUpload.flip()
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, batchUpload, GL15.GL_STREAM_DRAW)
        GL20.glEnableVertexAttribArray(ATTR_POS)
        // The stride is 40 bytes: position at offset 0, texcoord after 4 floats (16), colour after
        // 6 floats (24).
        GL20.glVertexAttribPointer(ATTR_POS, 4, GL11.GL_FLOAT, false, BATCH_STRIDE * 4, 0L)
        GL20.glEnableVertexAttribArray(ATTR_UV)
        GL20.glVertexAttribPointer(ATTR_UV, 2, GL11.GL_FLOAT, false, BATCH_STRIDE * 4, 16L)
        // Attribute enables are VAO state, so these only affect batchVao.
        GL20.glEnableVertexAttribArray(2)
        GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, BATCH_STRIDE * 4, 24L)
        McCompat.beforeDraw()
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, n)

        GL30.glBindVertexArray(prevVao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer)
        GL20.glUseProgram(prevProgram)
    }

    private fun draw(fixed: Boolean) {
        if (count == 0) return
        draws++
        glDraws++
        if (vao == 0) {
            vao = GL30.glGenVertexArrays()
            vbo = GL15.glGenBuffers()
        }

        val prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        val prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING)
        val prevBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING)

        // When fixed is false, the caller's program draws unchanged, so it is not restored below.
        if (fixed) Fixed.use(textured)

        GL30.glBindVertexArray(vao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo)
        upload.clear()
        upload.put(data, 0, count * 4)
        upload.flip()
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, upload, GL15.GL_STREAM_DRAW)
        GL20.glEnableVertexAttribArray(ATTR_POS)
        // The stride is 16 bytes: position at offset 0, texcoord at offset 8.
        GL20.glVertexAttribPointer(ATTR_POS, 2, GL11.GL_FLOAT, false, 16, 0L)
        GL20.glEnableVertexAttribArray(ATTR_UV)
        GL20.glVertexAttribPointer(ATTR_UV, 2, GL11.GL_FLOAT, false, 16, 8L)
        McCompat.beforeDraw()
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, count)

        // Restore only what was changed here (VAO, buffer, program); blend/texture/etc. stay as the
        // caller set them up.
        GL30.glBindVertexArray(prevVao)
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevBuffer)
        if (fixed) GL20.glUseProgram(prevProgram)
        count = 0
    }
}
