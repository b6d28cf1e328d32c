package me.oblario.dango.module.impls.music

import me.oblario.dango.DangoClient
import me.oblario.dango.DangoMusic
import me.oblario.dango.event.EventHandler
import me.oblario.dango.events.HudRenderEvent
import me.oblario.dango.events.TickEvent
import me.oblario.dango.events.WorldRenderEndEvent
import me.oblario.dango.gfx.TextCanvas
import me.oblario.dango.gfx.WorldView
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.Category
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleMeta
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.music.EnvironmentAudio
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.RoomAcoustics
import me.oblario.dango.platform.PlayerAction
import me.oblario.dango.platform.PlayerKeyBinding
import me.oblario.dango.platform.allowedPlayerKey
import me.oblario.dango.update.UpdateChecker

@ModuleMeta(category = Category.MUSIC, name = "NeteaseMusic")
class NeteaseMusicModule : Module() {

    @ModuleValue(name = "Music source", desc = "Select a music provider")
    private val musicSource = IntValue(0, 2, 0)
    @ModuleValue(name = "Volume", desc = "Playback volume")
    private val volume = FloatValue(0f, 1f, 0.2f, 2)
    @ModuleValue(name = "Language", desc = "Choose the player interface language")
    private val language = IntValue(-1, 1, -1)

    /** Stores the chosen source in the setting and makes it the active provider. */
    fun selectSource(source: MusicSource) {
        musicSource.value = source.ordinal
        MusicSources.selected = source
    }

    /** A negative language setting is replaced by the default for the game's language. */
    fun applyLanguage() {
        // If the platform reports no language code, this returns before I18n.language is set. The
        // value stays negative and is tried again on the next tick.
        if (language.value < 0) language.value = I18n.defaultLanguage(
            DangoMusic.instance.platform.languageCode ?: return,
        )
        I18n.language = language.value
    }

    @ModuleValue(name = "Shuffle", desc = "Play songs in random order")
    private val shuffle = BooleanValue(false)
    @ModuleValue(name = "Repeat one", desc = "Repeat the current song when it finishes")
    private val repeatOne = BooleanValue(false)
    @ModuleValue(name = "Open key", desc = "Key that opens the player")
    val openKey = IntValue(-100, 255, 50)

    @ModuleValue(name = "Play / Pause", desc = "Hotkey to play or pause")
    private val keyPause = IntValue(-100, 255, 0)
    @ModuleValue(name = "Previous", desc = "Hotkey for the previous song")
    private val keyPrev = IntValue(-100, 255, 0)
    @ModuleValue(name = "Next", desc = "Hotkey for the next song")
    private val keyNext = IntValue(-100, 255, 0)
    @ModuleValue(name = "Volume up", desc = "Hotkey to raise the volume by 5%")
    private val keyVolUp = IntValue(-100, 255, 0)
    @ModuleValue(name = "Volume down", desc = "Hotkey to lower the volume by 5%")
    private val keyVolDown = IntValue(-100, 255, 0)
    @ModuleValue(name = "Toggle lyrics", desc = "Hotkey to turn lyrics on or off")
    private val keyLyrics = IntValue(-100, 255, 0)
    /** Keep songs at a similar loudness. */
    @ModuleValue(name = "Volume normalization", desc = "Keep songs at a similar loudness")
    private val normalize = BooleanValue(true)
    /** Echo that follows the measured room, muffled underwater. */
    @ModuleValue(name = "Environment audio", desc = "Echo follows the room you are in (size and materials), muffled underwater")
    private val envAudio = BooleanValue(true)
    /** Ducks a little in rain and thunder. */
    @ModuleValue(name = "Rain", desc = "A little quieter in rain and thunder")
    private val envRain = BooleanValue(true)
    /** Scales the environment effects. */
    @ModuleValue(name = "Environment audio strength", desc = "How strong the environment effects are")
    private val envStrength = FloatValue(0f, 1f, 1f, 2)

    /** Debug drawing of the rays used to measure the room, plus the room numbers on the HUD. */
    @ModuleValue(name = "Show sound rays", desc = "Debug: draw the rays used to measure the room, and its numbers")
    private val envRays = BooleanValue(false)

    /** Check for a newer version once per launch. */
    @ModuleValue(name = "Check for updates", desc = "Look for a newer release on GitHub once per launch and remind you")
    val checkUpdates = BooleanValue(true)

    private val keyBindings: List<PlayerKeyBinding> by lazy {
        listOf(
            PlayerKeyBinding(PlayerAction.OPEN, openKey),
            PlayerKeyBinding(PlayerAction.PAUSE, keyPause),
            PlayerKeyBinding(PlayerAction.PREVIOUS, keyPrev),
            PlayerKeyBinding(PlayerAction.NEXT, keyNext),
            PlayerKeyBinding(PlayerAction.VOLUME_UP, keyVolUp),
            PlayerKeyBinding(PlayerAction.VOLUME_DOWN, keyVolDown),
            PlayerKeyBinding(PlayerAction.LYRICS, keyLyrics),
        )
    }

    fun resetKeyBinding(value: IntValue) {
        // Matched by identity, because the binding refers to this exact setting object.
        val binding = keyBindings.firstOrNull { it.value === value } ?: return
        value.value = binding.action.defaultKey
    }
    private var wasDown = false

    /**
     * Marks the open key as already held, so it does not open the screen again
     * until it has been released.
     */
    fun consumeOpenKey() {
        wasDown = true
    }

    // Global hotkeys and their actions. Each fires once per key press, edge-detected.
    private val hotkeyDown = HashMap<IntValue, Boolean>()
    private val hotkeys: List<Pair<IntValue, () -> Unit>> by lazy {
        listOf(
            keyPause to { MusicPlayer.togglePause() },
            keyPrev to { MusicPlayer.prev() },
            keyNext to { MusicPlayer.next() },
            keyVolUp to { changeVolume(0.05f) },
            keyVolDown to { changeVolume(-0.05f) },
            keyLyrics to { lyrics()?.toggleLyrics() },
        )
    }

    override fun onEnable() {
        // Make sure the cookie file exists.
        NeteaseApi.ensureCookieFile()
    }

    override fun onDisable() {
        // Only playback stops. onTick still applies language, source, key bindings and the update
        // check while disabled.
        MusicPlayer.stop()
    }

    fun setVolume(v: Float) { volume.value = v }

    private fun changeVolume(d: Float) {
        // Clamped to 0..1. For example, 0.98 + 0.05 becomes 1.0.
        volume.value = (volume.value + d).coerceIn(0f, 1f)
        MusicPlayer.volume = volume.value
    }

    fun toggleShuffle() { shuffle.toggle(); MusicPlayer.shuffle = shuffle.get() }
    fun toggleRepeatOne() { repeatOne.toggle(); MusicPlayer.repeatOne = repeatOne.get() }

    /**
     * Runs the player action bound to [keyCode], if the key is allowed and bound.
     * Returns whether an action was run.
     */
    fun handleHotkey(keyCode: Int): Boolean {
        // A result of 0 from allowedPlayerKey means the key may not drive player actions.
        if (allowedPlayerKey(keyCode) == 0) return false
        val hit = hotkeys.firstOrNull { it.first.value == keyCode } ?: return false
        hit.second()
        return true
    }

    /**
     * Any failure to look up LyricsModule is treated as the module being absent.
     */
    private fun lyrics(): LyricsModule? = try {
        DangoMusic.instance.moduleManager.get(LyricsModule::class.java)
    } catch (ex: Exception) {
        null
    }

    @EventHandler
    fun onWorldRender(e: WorldRenderEndEvent) {
        // Debug drawing of the rays RoomAcoustics traces.
        RoomAcoustics.debugRays = enabled && envAudio.get() && envRays.get()
        // This flag is written on every world render and also gates onHud, so turning off the
        // module, environment audio or rays hides both debug views.
        if (!RoomAcoustics.debugRays) return
        val segments = RoomAcoustics.rays
        if (segments.isEmpty()) return
        val gfx = DangoClient.gfx
        gfx.guarded {
            val world = gfx.world
            val pen = gfx.text
            world.begin()
            var i = 0
            // RoomAcoustics.rays is flat, seven floats per ray: start x, y, z, end x, y, z, then
            // the bounce index. The `i + 6` bound means a trailing group with fewer than seven
            // values is never read.
            while (i + 6 < segments.size) {
                val bounce = segments[i + 6].toInt()
                // Colour by bounce index; a ray that missed (bounce < 0) is
                // translucent grey.
                val argb = if (bounce < 0) 0x60A0A0A0
                    else RAY_COLORS[bounce.coerceAtMost(RAY_COLORS.size - 1)]
                val x1 = segments[i].toDouble(); val y1 = segments[i + 1].toDouble(); val z1 = segments[i + 2].toDouble()
                var x2 = segments[i + 3].toDouble(); var y2 = segments[i + 4].toDouble(); var z2 = segments[i + 5].toDouble()
                // Shorten missed rays to at most 6 blocks.
                if (bounce < 0) {
                    val len = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1))
                    // Example: a 12-block miss gives k = 0.5, so the drawn end lies 6 blocks from
                    // the start along the same direction.
                    if (len > 6.0) { val k = 6.0 / len; x2 = x1 + (x2 - x1) * k; y2 = y1 + (y2 - y1) * k; z2 = z1 + (z2 - z1) * k }
                }
                drawLine(world, pen, x1, y1, z1, x2, y2, z2, argb)
                // Mark the bounce point with an opaque '+'.
                if (bounce >= 0) drawMark(world, pen, x2, y2, z2, argb or 0xFF000000.toInt())
                i += 7
            }
        }
    }

    @EventHandler
    fun onHud(e: HudRenderEvent) {
        if (!RoomAcoustics.debugRays) return
        val room = RoomAcoustics.room ?: return
        val lines = listOf(
            "Room: enclosure %.2f".format(room.enclosure),
            "Decay %.2fs  early %.0fms".format(room.decaySeconds, room.earlyDelayMs),
            "Absorption %.2f  pan %+.2f".format(room.absorption, room.pan),
        )
        DangoClient.gfx.guarded {
            val hud = DangoClient.gfx.hud
            hud.begin()
            // Three lines at y = 60, 70 and 80.
            lines.forEachIndexed { i, line -> hud.text(line, 4f, 60f + i * 10f, 0xFFFFFFFF.toInt(), true) }
            hud.end()
        }
    }

    @EventHandler
    fun onTick(e: TickEvent) {
        applyLanguage()
        // Language, source, key bindings and the update check are applied even
        // while the module is disabled.
        MusicSources.selected = MusicSource.values()[musicSource.value]
        DangoMusic.instance.platform.syncKeyBindings(keyBindings)

        UpdateChecker.tick(checkUpdates.get())
        if (!enabled) return

        tickCount++
        if (tickCount > 5) lyrics()?.let { if (!it.enabled) it.enabled = true }

        MusicPlayer.volume = volume.value
        MusicPlayer.shuffle = shuffle.get()
        MusicPlayer.repeatOne = repeatOne.get()
        MusicPlayer.normalize = normalize.get()
        EnvironmentAudio.enabled = envAudio.get()
        EnvironmentAudio.rain = envRain.get()
        EnvironmentAudio.strength = envStrength.value

        // Measure the room while music plays, then apply it together with the
        // listener environment (null if it cannot be read).
        RoomAcoustics.tick(
            DangoMusic.instance.platform,
            envAudio.get() && MusicPlayer.state == MusicPlayer.State.PLAYING,
        )
        val environment = try {
            DangoMusic.instance.platform.environment
        } catch (ex: Exception) {
            null
        }
        EnvironmentAudio.update(
            environment,
            RoomAcoustics.room,
        )

        // Open the player screen on an open-key press, in game or in the main menu.
        val platform = DangoMusic.instance.platform
        val inGame = platform.inGame
        // A failed key read counts as not pressed.
        val down = try { platform.isKeyDown(openKey.value) } catch (ex: Exception) { false }
        // Fires only on the tick the key goes from up to down. wasDown is stored on every tick,
        // even when not in game or menu, and consumeOpenKey can preset it to swallow a press that
        // is still held.
        val open = down && !wasDown && (inGame || platform.inMainMenu)
        wasDown = down
        if (open) platform.openMusicScreen()

        // Global hotkeys, in game only, once per press. A key of 0 is unbound.
        hotkeys.forEach { (value, action) ->
            val code = value.value
            val pressed = code != 0 && try { platform.isKeyDown(code) } catch (ex: Exception) { false }
            // hotkeyDown is updated even outside the game, so a key already held when play resumes
            // does not fire until it is released and pressed again.
            if (pressed && hotkeyDown[value] != true && inGame) action()
            hotkeyDown[value] = pressed
        }
    }

    private var tickCount = 0

    // Yaw and pitch that turn a quad at offset (rx, ry, rz) from the camera to
    // face the camera.
    private fun drawFacing(rx: Double, ry: Double, rz: Double): FloatArray = floatArrayOf(
        Math.toDegrees(Math.atan2(-rx, rz)).toFloat(),
        Math.toDegrees(Math.atan2(-ry, Math.sqrt(rx * rx + rz * rz))).toFloat(),
    )

    private fun drawMark(
        world: WorldView,
        pen: TextCanvas,
        x: Double, y: Double, z: Double, argb: Int,
    ) {
        val rx = x - world.cameraX; val ry = y - world.cameraY; val rz = z - world.cameraZ
        val face = drawFacing(rx, ry, rz)
        // Scale grows with distance, clamped to a fixed range; '+' is centred on the point.
        world.push(rx, ry, rz, face[0], face[1],
            (0.0015 * Math.sqrt(rx * rx + ry * ry + rz * rz)).toFloat().coerceIn(0.004f, 0.03f))
        val glyph = "+"
        // Shifts the glyph left by half its width so the '+' sits on the point.
        pen.pixelText(glyph, -pen.pixelWidth(glyph) / 2f + 0.5f, -4f, argb, false)
        world.pop()
    }

    private fun drawLine(
        world: WorldView,
        pen: TextCanvas,
        x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double, argb: Int,
    ) {
        val mx = (x1 + x2) / 2 - world.cameraX; val my = (y1 + y2) / 2 - world.cameraY; val mz = (z1 + z2) / 2 - world.cameraZ
        val dist = Math.sqrt(mx * mx + my * my + mz * mz)
        // Skips the segment when the camera is at its midpoint, where the view direction cannot be
        // normalised.
        if (dist < 0.001) return
        // View direction from the camera to the segment's midpoint.
        val vx = mx / dist; val vy = my / dist; val vz = mz / dist
        // cross(world_up, view) = (-vz, 0, vx): the screen's right axis.
        val rX = -vz; val rZ = vx
        // The right axis has zero length when looking straight up or down. The floor avoids a
        // divide by zero.
        val rLen = Math.sqrt(rX * rX + rZ * rZ).coerceAtLeast(1e-6)
        val rx = rX / rLen; val rz = rZ / rLen
        // cross(right, view): the screen's up axis.
        val uX = -vy * rz; val uY = rz * vx - rx * vz; val uZ = rx * vy

        // Express the segment in the (right, up) screen axes.
        val dx = x2 - x1; val dy = y2 - y1; val dz = z2 - z1
        // The right axis has no y part, so dy adds nothing here.
        val along = dx * rx + dz * rz
        val across = -(dx * uX + dy * uY + dz * uZ)
        val length = Math.sqrt(along * along + across * across)
        if (length < 0.001) return

        val face = drawFacing(mx, my, mz)
        // A scale of 0.0625 puts 16 text units in one block.
        world.push(mx, my, mz, face[0], face[1], (0.0625f))
        pen.push()
        pen.rotate(Math.toDegrees(Math.atan2(across, along)).toFloat())
        // Stretch '-' over the segment length; its thickness grows slowly with distance.
        pen.scale(((length * 16) / 5).toFloat(), (0.4 + dist * 0.02).toFloat().coerceAtMost(1.5f))
        val glyph = "-"
        // The -2.5 offset centres the 5-unit glyph horizontally on the midpoint.
        pen.pixelText(glyph, -2.5f, -4.5f, argb, false)
        pen.pop()
        world.pop()
    }
}

/** Bounce index (0..n) to ARGB, green through red to purple. Missed rays (-1) are handled separately. */
private val RAY_COLORS = intArrayOf(
    0xC055FF55.toInt(), // bounce 0
    0xC0FFFF55.toInt(), // bounce 1
    0xC0FFAA33.toInt(), // bounce 2
    0xC0FF5555.toInt(), // bounce 3
    0xC0CC66FF.toInt(), // 4 and beyond
)
