package me.oblario.dango.gfx

/** Drawing in the level around the camera. */
interface WorldView {
    /** The camera position this frame, read live. */
    val cameraX: Double
    val cameraY: Double
    val cameraZ: Double

    /** Sets up the world transform for the draws that follow. */
    fun begin()

    /**
     * Moves to ([x], [y], [z]) relative to the camera, turns to [yaw]/[pitch] in degrees and
     * scales text units to blocks by [scale]; undone by [pop].
     */
    fun push(x: Double, y: Double, z: Double, yaw: Float, pitch: Float, scale: Float)
    fun pop()

    /** Applies the world GL state again after another pass changed it. */
    fun resync()
}
