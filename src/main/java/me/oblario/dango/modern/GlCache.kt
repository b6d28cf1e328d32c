package me.oblario.dango.modern

import com.mojang.blaze3d.platform.GlStateManager

/**
 * Keeps Mojang's GlStateManager cache in step for the two [Gl] setters that do not call
 * `GlStateManager._…` themselves; [Gl] still makes the raw GL call afterwards.
 */
internal object GlCache {
    fun blend(on: Boolean) {
        if (on) GlStateManager._enableBlend() else GlStateManager._disableBlend()
    }

    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        GlStateManager._colorMask(r, g, b, a)
    }
}
