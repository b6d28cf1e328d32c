/*
 * Implements Platform by reading the running game through Minecraft.getInstance on every access,
 * so no value is cached between calls. Members that need a player or level return null, false, 0
 * or -1 when none is loaded. isKeyDown translates the mod's key codes to mouse buttons or GLFW
 * keys. soundAbsorption looks up the block at a position and maps its SoundType to an absorption
 * coefficient. The file also defines the 14 unit ray directions.
 */
package me.oblario.dango.modern

import java.nio.file.Path
import me.oblario.dango.music.AudioOutput
import me.oblario.dango.platform.ListenerEnvironment
import me.oblario.dango.platform.Platform
import me.oblario.dango.platform.PlayerKeyBinding
import me.oblario.dango.platform.PlayerPose
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.SoundType
import net.neoforged.fml.loading.FMLPaths

private const val ENCLOSURE_RANGE = 6

/** 6 axis rays + 8 diagonal rays. */
internal val RAY_DIRECTIONS: List<DoubleArray> = run {
    // Roughly 1/√3, so each diagonal has length 1 like the axis rays: 3 × 0.57735² ≈ 1.0.
    val d = 0.57735
    listOf(
        doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(-1.0, 0.0, 0.0),
        doubleArrayOf(0.0, 1.0, 0.0), doubleArrayOf(0.0, -1.0, 0.0),
        doubleArrayOf(0.0, 0.0, 1.0), doubleArrayOf(0.0, 0.0, -1.0),
        doubleArrayOf(d, d, d), doubleArrayOf(d, d, -d),
        doubleArrayOf(-d, d, d), doubleArrayOf(-d, d, -d),
        doubleArrayOf(d, -d, d), doubleArrayOf(d, -d, -d),
        doubleArrayOf(-d, -d, d), doubleArrayOf(-d, -d, -d),
    )
}

/**
 * Branches are tried in order and the first match wins. Values run from 0.03 for stone-like blocks
 * to 0.70 for wool, and any unlisted SoundType gets 0.10.
 */
internal fun soundAbsorptionOf(sound: SoundType): Float = when {
    sound in listOf(SoundType.STONE, SoundType.DEEPSLATE, SoundType.TUFF, SoundType.CALCITE,
        SoundType.BASALT, SoundType.NETHER_BRICKS, SoundType.NETHERRACK) -> 0.03f
    sound in listOf(SoundType.METAL, SoundType.COPPER) -> 0.04f
    sound == SoundType.GLASS -> 0.05f
    sound in listOf(SoundType.WOOD, SoundType.BAMBOO_WOOD, SoundType.CHERRY_WOOD,
        SoundType.NETHER_WOOD) -> 0.12f
    sound in listOf(SoundType.GRASS, SoundType.ROOTED_DIRT, SoundType.MUD) -> 0.30f
    sound in listOf(SoundType.GRAVEL, SoundType.SAND, SoundType.SOUL_SAND) -> 0.35f
    sound == SoundType.MOSS -> 0.45f
    sound in listOf(SoundType.SNOW, SoundType.POWDER_SNOW) -> 0.50f
    sound == SoundType.WOOL -> 0.70f
    else -> 0.10f
}

/** [Platform] over the running game: window, input, player and level read live from [Minecraft]. */
object ModernPlatform : Platform {
    /**
     * Fetched on each use rather than stored in a field.
     */
    private val mc: Minecraft
        get() = Minecraft.getInstance()

    /**
     * The mod loader's config directory plus a "dangomusic" subfolder.
     */
    override val configDir: Path
        get() = FMLPaths.CONFIGDIR.get().resolve("dangomusic")

    override val languageCode: String?
        get() = mc.options.languageCode

    override fun syncKeyBindings(bindings: List<PlayerKeyBinding>) = ModernKeyBindings.sync(bindings)

    override val environment: ListenerEnvironment?
        get() {
            val player = mc.player ?: return null
            val level = mc.level ?: return null
            // Rain level is read with a partial tick of 1.
            return ListenerEnvironment(player.isUnderWater, level.getRainLevel(1f))
        }

    /** In a level with no screen open. */
    override val inGame: Boolean
        get() = mc.level != null && mc.player != null && mc.screen == null

    /**
     * True only on the title screen with no level loaded. Any other menu opened from it gives
     * false.
     */
    override val inMainMenu: Boolean
        get() = mc.level == null && mc.screen is TitleScreen

    /** Mod key codes: 0 is unbound, -100..-1 are mouse buttons, the rest LWJGL2 keys. */
    override fun isKeyDown(key: Int): Boolean = when {
        key == 0 -> false
        // A negative code maps to a mouse button index: -100 becomes button 0 and -99 becomes
        // button 1. For a positive code, a negative result from KeyMap.toGlfw counts as not down.
        key < 0 -> McCompat.isMouseDown(key + 100)
        else -> KeyMap.toGlfw(key).let { it >= 0 && McCompat.isGlfwKeyDown(it) }
    }

    override fun isMouseDown(button: Int): Boolean = McCompat.isMouseDown(button)

    /** Opens the music screen over the current one, which it returns to when it closes. */
    override fun openMusicScreen() = McCompat.setScreen(ModernMusicScreen(McCompat.currentScreen()))

    override val player: PlayerPose?
        get() = mc.player?.let { PlayerPose(it.x, it.eyeY, it.z, it.yRot, it.xRot) }

    override val skyDarken: Int?
        get() = mc.level?.skyDarken

    override val fov: Double
        get() = mc.options.fov().get().toDouble()

    override val windowWidth: Int
        get() = mc.window.width
    override val windowHeight: Int
        get() = mc.window.height
    override val guiScale: Int
        get() = mc.window.guiScale.toInt()
    override val mouseX: Int
        get() = mc.mouseHandler.xpos().toInt()
    override val mouseY: Int
        get() = mc.mouseHandler.ypos().toInt()
    override val chatOpen: Boolean
        get() = mc.screen is ChatScreen

    override val playerName: String
        get() = mc.user.name
    override val fps: Int
        get() = mc.fps
    override val pingMs: Int
        get() {
            // Returns 0 when there is no player, no connection or no player-info entry.
            val player = mc.player ?: return 0
            return mc.connection?.getPlayerInfo(player.uuid)?.latency ?: 0
        }

    override val ctrlDown: Boolean
        get() = Screen.hasControlDown()
    override val clipboard: String
        get() = mc.keyboardHandler.clipboard

    override fun setClipboard(text: String) {
        mc.keyboardHandler.clipboard = text
    }

    /** Air and other passable blocks give -1; solid blocks their [soundAbsorptionOf]. */
    override fun soundAbsorption(x: Int, y: Int, z: Int): Float {
        // Returns -1 when no level is loaded.
        val state = mc.level?.getBlockState(BlockPos(x, y, z)) ?: return -1f
        return if (state.isSolid) soundAbsorptionOf(state.soundType) else -1f
    }

    /**
     * May return null when GameAudioOutput.open yields none.
     */
    override fun openAudioOutput(sampleRate: Int, channels: Int): AudioOutput? = GameAudioOutput.open(sampleRate, channels)
}
