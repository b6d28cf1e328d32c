package me.oblario.dango.gfx

import me.oblario.dango.ui.RenderContext

/** A [RenderContext] for one GUI pass, in layout units scaled to window pixels. */
interface GuiCanvas : RenderContext {
    /**
     * Starts a pass; with [captureBackdrop] the frame drawn so far is taken as the glass backdrop.
     * The mouse position is what isMouseOver tests against.
     */
    fun begin(captureBackdrop: Boolean, mouseX: Int, mouseY: Int)

    /** Ends the pass and restores the GL state from [begin]. */
    fun end()

    /** Clips to a window-pixel box, origin bottom-left. */
    fun scissor(x: Int, y: Int, width: Int, height: Int)

    fun noScissor()
}
