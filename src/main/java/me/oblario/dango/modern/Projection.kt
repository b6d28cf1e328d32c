package me.oblario.dango.modern

import org.joml.Matrix4f

/**
 * Pushes an orthographic projection so Imm vertices can be given directly in pixels
 * (origin top-left). restore() undoes exactly what screen() pushed.
 */
class Projection private constructor() {
    /**
     * Pops run in reverse of screen()'s pushes.
     */
    fun restore() {
        // Only what screen() pushed.
        McCompat.popModelView()
        McCompat.popScreenProjection()
    }

    companion object {
        fun screen(w: Float, h: Float): Projection {
            // Top 0 and bottom h make y grow downward; depth spans 1000 to 3000.
            val m = Matrix4f().setOrtho(0f, w, h, 0f, 1000f, 3000f)
            McCompat.pushScreenProjection(m)
            McCompat.pushIdentityModelView()
            return Projection()
        }
    }
}
