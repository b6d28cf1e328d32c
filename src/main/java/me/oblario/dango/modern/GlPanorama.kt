package me.oblario.dango.modern

import org.joml.Matrix4f

// draws the menu panorama cube, then its optional overlay
object GlPanorama {
    // corners of the unit-cube faces (positive-z face first), in the order of the face textures
    private val FACES = arrayOf(
        floatArrayOf(-1f,-1f,1f, -1f,1f,1f, 1f,1f,1f, 1f,-1f,1f),
        floatArrayOf(1f,-1f,1f, 1f,1f,1f, 1f,1f,-1f, 1f,-1f,-1f),
        floatArrayOf(1f,-1f,-1f, 1f,1f,-1f, -1f,1f,-1f, -1f,-1f,-1f),
        floatArrayOf(-1f,-1f,-1f, -1f,1f,-1f, -1f,1f,1f, -1f,-1f,1f),
        floatArrayOf(-1f,-1f,-1f, -1f,-1f,1f, 1f,-1f,1f, 1f,-1f,-1f),
        floatArrayOf(-1f,1f,1f, -1f,1f,-1f, 1f,1f,-1f, 1f,1f,1f),
    )

    private val view = Matrix4f()
    private val face = Matrix4f()

    fun draw(faces: List<ModernTexture>, overlay: ModernTexture?, pitch: Float, yaw: Float, w: Int, h: Int) {
        // With fewer than six faces nothing is drawn, not even the overlay.
        if (faces.size < 6) return
        val savedPose = Matrix4f(Fixed.pose)
        // the panorama is drawn opaque
        Gl.blend(false); Gl.depthTest(false); Gl.cull(false)
        // Float division keeps the aspect fractional. The far plane at 10 encloses every cube
        // corner, which are at most sqrt(3) away.
        McCompat.pushScreenProjection(Matrix4f().setPerspective(Math.toRadians(85.0).toFloat(), w / h.toFloat(), 0.05f, 10f))
        McCompat.pushIdentityModelView()
        try {
            // half turn about x, then pitch and yaw
            view.rotationX(Math.PI.toFloat()).rotateX(Math.toRadians(pitch.toDouble()).toFloat())
                .rotateY(Math.toRadians(yaw.toDouble()).toFloat())
            Fixed.color(1f, 1f, 1f, 1f)
            for (i in 0 until 6) {
                // affine basis: origin at the first corner, x toward the fourth, y toward the second
                val c = FACES[i]
                // JOML takes these in column-major order: columns are x axis, y axis, zero z, and
                // translation. So quad (1,1) maps to corner0+x+y, the third corner. For face 0
                // that is (-1,-1,1)+(2,0,0)+(0,2,0) = (1,1,1).
                face.set(
                    c[9] - c[0], c[10] - c[1], c[11] - c[2], 0f,
                    c[3] - c[0], c[4] - c[1], c[5] - c[2], 0f,
                    0f, 0f, 0f, 0f,
                    c[0], c[1], c[2], 1f,
                )
                Fixed.pose.set(view).mul(face)
                faces[i].bind()
                Imm.begin()
                // Texture coordinates equal positions, so each image spans its whole face.
                Imm.tex(0f, 0f); Imm.vertex(0f, 0f)
                Imm.tex(0f, 1f); Imm.vertex(0f, 1f)
                Imm.tex(1f, 1f); Imm.vertex(1f, 1f)
                Imm.tex(1f, 0f); Imm.vertex(1f, 0f)
                Imm.endFixed()
            }
        } finally {
            McCompat.popModelView()
            McCompat.popScreenProjection()
            // Restored even if a face draw throws.
            Fixed.pose.set(savedPose)
        }
        // Drawn after the cube state is restored.
        if (overlay != null) MenuPanoramaOverlay.draw(overlay, w, h)
    }
}
