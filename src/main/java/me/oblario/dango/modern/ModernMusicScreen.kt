/*
 * A game screen that hands drawing and input to a MusicScreen from DangoClient, whose close
 * callback reopens the parent screen. Input is converted on the way: scroll deltas become wheel
 * units, GLFW key codes become mod key codes through KeyMap, and typed characters are passed with
 * key 0.
 */
package me.oblario.dango.modern

import me.oblario.dango.DangoClient
import me.oblario.dango.music.MusicScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** The music screen; forwards rendering and input to a [MusicScreen]. */
class ModernMusicScreen(private val parent: Screen?) : CompatScreen(Component.literal("Dango Music")) {

    /**
     * The lambda is the close action; it restores the parent, which may be null.
     */
    private val screen: MusicScreen = DangoClient.newMusicScreen { McCompat.setScreen(parent) }

    override fun init() = screen.opened()

    /**
     * False, so opening this screen does not pause a singleplayer game.
     */
    override fun isPauseScreen(): Boolean = false

    override fun onRender() {
        screen.render(McCompat.renderMenuBackdrop(parent))
        // Enable IME input while a text field is active.
        setImeFocus(screen.textInputActive)
    }

    override fun onMouseClicked(button: Int) = screen.mouseClicked(button)
    override fun onMouseDragged() = screen.mouseDragged()
    override fun onMouseReleased() = screen.mouseReleased()

    override fun onScroll(delta: Double) {
        // One notch of 1.0 becomes 120. A delta small enough to truncate to 0 is dropped.
        val wheel = (delta * 120).toInt()
        if (wheel != 0) screen.scroll(wheel, ModernPlatform.mouseX, ModernPlatform.mouseY)
    }

    override fun onKeyPressed(glfwKey: Int) {
        val key = KeyMap.fromGlfw(glfwKey)
        // Key presses carry a NUL character, while typed characters carry key 0. GLFW keys that
        // KeyMap maps to 0 are ignored.
        if (key != 0) screen.keyTyped('\u0000', key)
    }

    override fun onKeyReleased(glfwKey: Int) {
        val key = KeyMap.fromGlfw(glfwKey)
        if (key != 0) screen.keyReleased(key)
    }

    override fun onCharTyped(c: Char) = screen.keyTyped(c, 0)
}
