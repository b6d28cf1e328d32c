// Stand-in for Minecraft's Minecraft: only the members this mod calls, plus the loop, the level switch and the sound device.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public class Minecraft {
    public static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final User user;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker timer = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private ClientPacketListener connection;
    private int fps;
    private long soundDevice, soundContext;

    /** Opens the window (GL context current) and the sound device (OpenAL context current). */
    public Minecraft(File gameDirectory, String userName) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = new User(userName);
        this.options = new Options(this, gameDirectory);
        window = new Window(1280, 720, "Minecraft* (stand-in)");
        mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
        keyboardHandler.setup(window.getWindow());
        mouseHandler.setup(window.getWindow());
        GLFW.glfwSetFramebufferSizeCallback(window.getWindow(), (w, width, height) -> resizeDisplay(width, height));
        openSound();
    }

    public static Minecraft getInstance() { return instance; }
    /**
     * This always gives null, because no loading overlay exists here; the game returns its loading
     * overlay while resources load.
     */
    public Overlay getOverlay() { return null; }
    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public DeltaTracker getTimer() { return timer; }
    public TextureManager getTextureManager() { return textureManager; }
    public User getUser() { return user; }
    public int getFps() { return fps; }
    public ClientPacketListener getConnection() { return connection; }

    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        // As in the game, a null screen outside a level becomes the title screen. The game also
        // shows the death screen for a dead player and grabs or releases the mouse, and this stub
        // does neither.
        if (newScreen == null && level == null) newScreen = new TitleScreen();
        screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void enterLevel() {
        level = new ClientLevel(user.getName());
        player = level.players().get(0);
        connection = new ClientPacketListener(player);
        setScreen(null);
    }

    public void leaveLevel() {
        level = null;
        player = null;
        connection = null;
        setScreen(null);
    }

    private void resizeDisplay(int width, int height) {
        window.resized(width, height);
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Ticks 20 times a second and draws frames (at most 60 a second) until the window closes. */
    public void run() {
        long last = System.nanoTime(), second = last;
        float ticks = 0;
        int frames = 0;
        while (!GLFW.glfwWindowShouldClose(window.getWindow())) {
            long now = System.nanoTime();
            timer.realtimeDeltaTicks = (now - last) / 50_000_000f;
            last = now;
            ticks += timer.realtimeDeltaTicks;
            for (int i = 0; i < Math.min(10, (int) ticks); i++) tick();
            ticks -= (int) ticks;
            timer.partialTick = ticks;
            gameRenderer.render(timer);
            GLFW.glfwSwapBuffers(window.getWindow());
            GLFW.glfwPollEvents();
            frames++;
            if (now - second >= 1_000_000_000L) {
                fps = frames;
                frames = 0;
                second = now;
            }
            // The frame cap is fixed near 60 a second, whereas the game takes its limit from the
            // framerate option. The sleep truncates to whole milliseconds, so a frame can end up
            // to 1 ms short of 16.67 ms.
            long wait = 16_666_667L - (System.nanoTime() - now);
            if (wait > 0) try { Thread.sleep(wait / 1_000_000L); } catch (InterruptedException e) { break; }
        }
    }

    /** One game tick: the mod's ClientTickEvent.Pre, key mappings, the screen and (unless paused) the level. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        while (options.keyChat.consumeClick()) if (screen == null && level != null) setScreen(new ChatScreen(""));
        if (level != null && (screen == null || !screen.isPauseScreen())) {
            // Movement reads GLFW keys directly instead of the game's movement key mappings, so
            // rebinding those keys in the options changes nothing here.
            if (screen == null) movePlayer();
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** WASD walks (inside the room), arrow keys turn. */
    private void movePlayer() {
        long w = window.getWindow();
        float turn = (key(w, GLFW.GLFW_KEY_RIGHT) - key(w, GLFW.GLFW_KEY_LEFT)) * 5f;
        player.setYRot(player.getYRot() + turn);
        player.setXRot(player.getXRot() + (key(w, GLFW.GLFW_KEY_DOWN) - key(w, GLFW.GLFW_KEY_UP)) * 5f);
        float forward = key(w, GLFW.GLFW_KEY_W) - key(w, GLFW.GLFW_KEY_S), strafe = key(w, GLFW.GLFW_KEY_A) - key(w, GLFW.GLFW_KEY_D);
        double yaw = Math.toRadians(player.getYRot());
        double dx = (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * 0.2, dz = (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * 0.2;
        double max = ClientLevel.SIZE - 1.3;
        player.setPos(Math.max(1.3, Math.min(max, player.getX() + dx)), player.getY(), Math.max(1.3, Math.min(max, player.getZ() + dz)));
    }

    private static int key(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS ? 1 : 0;
    }

    /** The game's sound engine opens the default OpenAL device and makes its context current. */
    private void openSound() {
        soundDevice = ALC10.alcOpenDevice((ByteBuffer) null);
        if (soundDevice == 0) {
            LOGGER.warn("No OpenAL device; the game runs without sound");
            return;
        }
        ALCCapabilities caps = ALC.createCapabilities(soundDevice);
        soundContext = ALC10.alcCreateContext(soundDevice, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(soundContext);
        AL.createCapabilities(caps);
        LOGGER.info("OpenAL device: {}", ALC10.alcGetString(soundDevice, ALC10.ALC_DEVICE_SPECIFIER));
    }

    public void destroy() {
        if (soundContext != 0) {
            ALC10.alcMakeContextCurrent(0);
            ALC10.alcDestroyContext(soundContext);
        }
        if (soundDevice != 0) ALC10.alcCloseDevice(soundDevice);
        GLFW.glfwDestroyWindow(window.getWindow());
        GLFW.glfwTerminate();
    }
}
