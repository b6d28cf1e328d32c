package me.oblario.dango.modern

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * A game [Screen] reduced to plain hooks: rendering, mouse buttons without coordinates (the
 * subclass reads the mouse itself), wheel notches, GLFW keys and typed characters. Every key goes
 * to [onKeyPressed], Escape included: the subclass closes itself.
 */
abstract class CompatScreen(title: Component) : Screen(title) {
    open fun onRender() {}
    open fun onMouseClicked(button: Int) {}
    open fun onMouseDragged() {}
    open fun onMouseReleased() {}
    open fun onScroll(delta: Double) {}
    open fun onKeyPressed(glfwKey: Int) {}
    open fun onKeyReleased(glfwKey: Int) {}
    open fun onCharTyped(c: Char) {}

    /**
     * Whether a text field wants composed input. The game's input method stays on here and its
     * text arrives through [charTyped], so nothing needs switching.
     */
    fun setImeFocus(active: Boolean) {}

    /** Draws only what [onRender] draws: no game background, the music screen brings its own. */
    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) = onRender()

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        onMouseClicked(button)
        return true
    }

    override fun mouseDragged(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        onMouseDragged()
        return true
    }

    override fun mouseReleased(mouseX: Double, mouseY: Double, button: Int): Boolean {
        onMouseReleased()
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        onScroll(scrollY)
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        onKeyPressed(keyCode)
        return true
    }

    override fun keyReleased(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        onKeyReleased(keyCode)
        return true
    }

    override fun charTyped(c: Char, modifiers: Int): Boolean {
        onCharTyped(c)
        return true
    }
}
