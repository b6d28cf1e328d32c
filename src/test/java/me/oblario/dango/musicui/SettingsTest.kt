package me.oblario.dango.musicui

import java.nio.file.Files
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.click
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.press
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.TestGame.xdo
import me.oblario.dango.font.CjkFont
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.ColorValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.TextValue
import me.oblario.dango.platform.Keys
import me.oblario.dango.update.UpdateChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Jobs 13 and 23: the settings page of the music screen, clicked and typed at as a player does, in
 * a level. The page sits at logical (553, 146), 574 wide; with the update banner its groups start
 * at y 250, two columns of 274; a group has a 36 header and rows of 40 with the control at the
 * right edge, 14 in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SettingsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            // A font dropped into the fonts folder before the game starts.
            val fonts = Files.createDirectories(TestGame.configDir.resolve("fonts"))
            SettingsTest::class.java.getResourceAsStream("/assets/dangomusic/fonts/InterDisplay-Bold-cut.ttf")!!
                .use { Files.copy(it, fonts.resolve("Dango Display.ttf")) }
            TestGame.start("""{"NeteaseMusic": {"enabled": true}}""", level = true)
            // The banner comes once the check, some 200 ticks in, has found 1.1.0.
            until("the update check", 30) { UpdateChecker.available != null }
            TestGame.openMusic()
            at(407f, 514f) // the sidebar's Settings button
            until("the settings page") { ScreenState.page == Page.SETTINGS }
            frames(30)
        }

        val netease get() = DangoMusic.instance.moduleManager.get(NeteaseMusicModule::class.java)
        val lyrics get() = DangoMusic.instance.moduleManager.get(LyricsModule::class.java)
        val page get() = TestGame.musicScreen()!!.settings

        /** Clicks logical point ([x], [y]) of the music screen (× uiScale 0.9 in the window). */
        fun at(x: Float, y: Float) = click(x * 0.9f, y * 0.9f)

        /** Clicks [fromRight] left of the right edge of row [row] of the left-column group [groupY] down the page, [dy] below its middle. */
        fun clickRow(row: Int, fromRight: Float, groupY: Float = 0f, dy: Float = 0f) {
            val a = page.area
            at(a.x + (a.width - 26f) / 2f - 14f - fromRight, a.y + groupY + 36f + row * 40f + 20f + dy)
        }

        /** Selects the readout of the slider in [row] and types [text] over it. */
        fun type(row: Int, text: String) {
            clickRow(row, READOUT)
            xdo("key", "ctrl+a")
            xdo("type", text)
        }

        // controls, from the right edge
        const val SWITCH = 17f
        const val READOUT = 23f
        const val STEP_NEXT = 11f
        const val COLOR = 48f
        const val KEY = 94f
        const val RESET = 26f
        const val CHINESE = 34f
        const val ENGLISH = 108f
        /** The Hotkeys group on Music & HUD, under Player (3 rows). */
        const val HOTKEYS = 176f
    }

    // job 13: the Lyrics tab (Appearance): a switch, a choice stepped on, a colour picked in the picker
    @Test
    @Order(1)
    fun `Lyrics tab rows switch, step and pick a colour`() {
        val world = lyrics.value<BooleanValue>("worldMode")
        val shown = world.get()
        clickRow(0, SWITCH)
        assertEquals(!shown, world.get())
        clickRow(3, STEP_NEXT)
        assertEquals(1, lyrics.value<IntValue>("lyricColors").value) // Custom color → Cover color
        clickRow(4, COLOR)
        // No room below the row, so the picker opens above it; its fourth preset swatch.
        clickRow(4, 125f, dy = -57f)
        assertEquals(0xFF5C8A, lyrics.value<ColorValue>("textColor").value)
        press("Escape") // closes the picker, not the screen
        assertNotNull(TestGame.musicScreen())
    }

    // job 23: the dropped font follows Pixel and Smooth on the lyric font row, and the lyrics use it
    @Test
    @Order(2)
    fun `a font in the fonts folder is offered and used for the lyrics`() {
        val plain = CjkFont.width("Dango", 20f, CjkFont.PLAIN)
        assertEquals(plain, CjkFont.width("Dango", 20f, CjkFont.LYRIC))
        clickRow(2, STEP_NEXT) // Pixel font → Smooth font
        clickRow(2, STEP_NEXT) // → Dango Display
        assertEquals("Dango Display.ttf", lyrics.value<TextValue>("lyricFont").value)
        assertTrue(lyrics.value<BooleanValue>("smoothFont").get())
        frames()
        assertNotEquals(plain, CjkFont.width("Dango", 20f, CjkFont.LYRIC))
    }

    // job 13: the Music & HUD tab: a volume typed in, a hotkey rebound and reset, the update banner's
    // link copied, and the language switched to 中文 and back
    @Test
    @Order(3)
    fun `Music & HUD tab takes a typed volume, a rebound key, copies the update link and speaks Chinese`() {
        at(1071f, 164f) // the "Music & HUD" tab
        assertEquals(1, ScreenState.settingsTab)
        frames(30)
        type(0, "65")
        press("Return")
        assertEquals(0.65f, netease.value<FloatValue>("volume").value)

        val pause = netease.value<IntValue>("keyPause")
        clickRow(1, KEY, HOTKEYS)
        press("k")
        assertEquals(37, pause.value) // K
        clickRow(1, RESET, HOTKEYS)
        assertEquals(Keys.NONE, pause.value)

        at(1097f, 220f) // the banner's "Copy download link"
        assertEquals(UpdateChecker.available!!.download, TestGame.mc.keyboardHandler.clipboard)

        clickRow(2, CHINESE)
        assertEquals(I18n.CHINESE, netease.value<IntValue>("language").value)
        assertEquals("设置", I18n.text("Settings"))
        clickRow(2, ENGLISH)
        assertEquals("Settings", I18n.text("Settings"))
    }

    // job 13: a typed value past the range clamps; Esc drops the typing (and leaves the screen open);
    // a click elsewhere applies it
    @Test
    @Order(4)
    fun `typed values clamp, Esc drops them and a click away applies them`() {
        val volume = netease.value<FloatValue>("volume")
        type(0, "150")
        press("Return")
        assertEquals(1f, volume.value)
        type(0, "30")
        press("Escape")
        assertEquals(1f, volume.value)
        assertNotNull(TestGame.musicScreen())
        type(0, "30")
        clickRow(0, 120f, dy = -40f) // the Player group's header
        assertEquals(0.3f, volume.value)
    }

    // job 13: while rebinding, the left and right buttons are refused (they click and turn the view),
    // the middle button binds, Backspace clears
    @Test
    @Order(5)
    fun `rebinding refuses the left and right buttons, takes the middle one, and Backspace clears`() {
        val prev = netease.value<IntValue>("keyPrev")
        clickRow(2, KEY, HOTKEYS)
        clickRow(2, KEY, HOTKEYS) // the left button only ends the rebinding
        assertNull(page.bindingKey)
        assertEquals(Keys.NONE, prev.value)
        clickRow(2, KEY, HOTKEYS)
        xdo("click", "3")
        assertSame(prev, page.bindingKey)
        assertEquals(Keys.NONE, prev.value)
        xdo("click", "2")
        assertEquals(Keys.mouse(2), prev.value)
        clickRow(2, KEY, HOTKEYS)
        press("BackSpace")
        assertEquals(Keys.NONE, prev.value)
    }
}
