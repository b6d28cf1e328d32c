package me.oblario.dango.modern

import com.mojang.blaze3d.vertex.PoseStack
import me.oblario.dango.music.Dance
import kotlin.math.sqrt

/**
 * Applies Dance's pose as a reusable PoseStack modifier.
 */
object DanceRender {
    /** Applies [Dance.pose] to [poseStack]. */
    @JvmStatic
    fun apply(poseStack: PoseStack) {
        val pose = Dance.pose() ?: return
        // The yaw is in degrees, and the normal matrix is rotated too so normals follow the pose.
        if (pose[0] != 0f) {
            val rotation = Math.toRadians(pose[0].toDouble()).toFloat()
            val top = poseStack.last()
            top.pose().rotateY(rotation)
            top.normal().rotateY(rotation)
        }
        squash(poseStack, pose[1])
    }

    /** Scales vertically by [squash] and compensates horizontally so the volume is preserved. */
    @JvmStatic
    fun squash(poseStack: PoseStack, squash: Float) {
        // squash must be positive. Example: 0.25 gives wide 2, and 2 × 0.25 × 2 = 1.
        val wide = 1f / sqrt(squash)
        poseStack.scale(wide, squash, wide)
    }
}
