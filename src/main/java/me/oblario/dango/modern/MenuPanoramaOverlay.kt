package me.oblario.dango.modern

/** Draws the menu panorama's overlay image over the whole screen, after the cube. */
internal object MenuPanoramaOverlay {
    /** Stretches [overlay] over a [w]×[h] screen, alpha-blended and untinted. */
    fun draw(overlay: ModernTexture, w: Int, h: Int) {
        val projection = Projection.screen(w.toFloat(), h.toFloat())
        Fixed.push()
        try {
            // Same screen convention as the HUD: origin top-left, the pose 2000 units into the
            // 1000..3000 depth range.
            Fixed.pose.identity().translate(0f, 0f, -2000f)
            Fixed.color(1f, 1f, 1f, 1f)
            Gl.alphaBlend()
            overlay.bind()
            Imm.begin()
            // (0,0) is the image's top-left.
            Imm.tex(0f, 0f); Imm.vertex(0f, 0f)
            Imm.tex(0f, 1f); Imm.vertex(0f, h.toFloat())
            Imm.tex(1f, 1f); Imm.vertex(w.toFloat(), h.toFloat())
            Imm.tex(1f, 0f); Imm.vertex(w.toFloat(), 0f)
            Imm.endFixed()
        } finally {
            Fixed.pop()
            projection.restore()
        }
    }
}
