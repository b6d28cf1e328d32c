package me.oblario.dango.modern

import me.oblario.dango.gfx.WorldView
import org.joml.Matrix4f

/**
 * [WorldView] for the world pass. [ModernDango.worldRenderEnd] puts the camera's view rotation in
 * [basePose] and an identity model-view on the game's stack, so the game's projection × [basePose]
 * takes camera-relative block offsets to clip space. Draws go through [Fixed.pose], by [ModernText]
 * or anything else on [Imm].
 */
internal object ModernWorld : WorldView {
    /** The camera's view rotation only (no translation), set each world pass. */
    val basePose = Matrix4f()

    override val cameraX: Double get() = McCompat.cameraPosition().x
    override val cameraY: Double get() = McCompat.cameraPosition().y
    override val cameraZ: Double get() = McCompat.cameraPosition().z

    /** Pose back to [basePose] and the world text state in place. */
    override fun begin() {
        Fixed.pose.set(basePose)
        ModernText.startPass()
    }

    /**
     * Moves to the camera-relative offset ([x], [y], [z]) in blocks, turns to face back along a
     * view of [yaw]/[pitch] degrees (the game's angles, as the camera's), then scales text units
     * to blocks with y flipped, so text y grows downward as in the game's world text.
     */
    override fun push(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, scale: Float) {
        Fixed.push()
        // The inverse of the camera's own rotation at these angles, rotateX(pitch) then
        // rotateY(yaw + 180°): a camera looking along yaw/pitch sees the text square on.
        Fixed.pose.translate(x.toFloat(), y.toFloat(), z.toFloat())
            .rotateY(Math.toRadians(180.0 - yaw).toFloat())
            .rotateX(Math.toRadians(-pitch.toDouble()).toFloat())
            .scale(scale, -scale, scale)
    }

    override fun pop() {
        Fixed.pop()
    }

    /** Another pass (the glow) changed GL state behind [Gl]'s back: forget it and apply the world text state again. */
    override fun resync() {
        Gl.forget()
        ModernText.startPass()
    }
}
