// Stand-in for Minecraft's GameRenderer: draws the frame plainly and posts the render events the mod listens to.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

public class GameRenderer {
    /** The six faces: outward normal, then four corners of the unit cube. */
    private static final int[][] FACES = {
        {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}, {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}, {-1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, 0},
        {0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1}, {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0}};
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() { return mainCamera; }

    public void render(DeltaTracker timer) {
        Window window = minecraft.getWindow();
        ClientLevel level = minecraft.level;
        minecraft.getMainRenderTarget().bindWrite(true);
        float rain = level == null ? 0 : level.getRainLevel(1f);
        // A flat sky colour that only rain darkens; the game's sky also follows biome and time of
        // day.
        GL11.glClearColor(0.47f - rain * 0.2f, 0.65f - rain * 0.3f, 1f - rain * 0.5f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (level != null) renderLevel(level, window);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0, 1000, 21000), VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushMatrix().translation(0, 0, -11000);
        RenderSystem.applyModelViewMatrix();
        GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        float partialTick = timer.getGameTimeDeltaPartialTick(true);
        if (level != null) {
            // Only the Pre GUI event is posted here; NeoForge also posts RenderGuiEvent.Post after
            // the HUD.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics));
            if (level.underwater) graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0x50103080);
            String hint = "Stand-in level: R rain, U underwater, T chat, Esc title, WASD/arrows move";
            graphics.drawString(minecraft.font, hint, 2, window.getGuiScaledHeight() - 10, 0xA0A0A0);
            graphics.flush();
            // Only this one layer's Post event is posted; NeoForge posts Pre and Post around every
            // GUI layer.
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(VanillaGuiLayers.CAMERA_OVERLAYS, graphics));
            graphics.flush();
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getWidth());
            int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getHeight());
            screen.render(graphics, mouseX, mouseY, partialTick);
            graphics.flush();
            // No ScreenEvent.Render.Pre comes before the screen draws, unlike NeoForge, which
            // posts both.
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
            graphics.flush();
        }
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Blocks as shaded cubes and living entities as boxes, camera-relative, then AFTER_LEVEL. */
    private void renderLevel(ClientLevel level, Window window) {
        mainCamera.setup(minecraft.player);
        Vec3 cam = mainCamera.getPosition();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(minecraft.options.fov().get()),
            window.getWidth() / (float) window.getHeight(), 0.05f, 256f);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix().mul(mainCamera.viewRotation());
        RenderSystem.applyModelViewMatrix();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        PoseStack poseStack = new PoseStack();
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        // Blocks are untextured shaded cubes, not the game's textured, lit chunk meshes.
        drawBlocks(level, poseStack.last().pose());
        for (Entity entity : level.entitiesForRendering()) {
            // The local player is never drawn here, while the game draws it in third-person view.
            if (entity instanceof LivingEntity living && entity != minecraft.player) renderLiving(living, poseStack, cam);
        }
        // Only the AFTER_LEVEL stage is posted; NeoForge posts this event at many stages of the
        // level pass.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL));
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
    }

    /** Opaque blocks first, then glass (translucent, not writing depth) over them. */
    private void drawBlocks(ClientLevel level, Matrix4f pose) {
        for (boolean glass : new boolean[] {false, true}) {
            float[] quads = new float[level.blocks().size() * 6 * 4 * Tesselator.STRIDE];
            int o = 0;
            for (Map.Entry<BlockPos, BlockState> block : level.blocks().entrySet()) {
                if ((block.getValue().getSoundType() == SoundType.GLASS) != glass) continue;
                BlockPos p = block.getKey();
                for (int[] f : FACES) {
                    if (!level.getBlockState(new BlockPos(p.getX() + f[0], p.getY() + f[1], p.getZ() + f[2])).isAir()) continue;
                    o = face(quads, o, f, p.getX(), p.getY(), p.getZ(), 1f, 1f, block.getValue().color(), glass ? 0x60 : 0xFF);
                }
            }
            GL11.glDepthMask(!glass);
            Tesselator.drawQuads(pose, quads, o, 0);
        }
        GL11.glDepthMask(true);
    }

    /** A 0.9-block box around the entity's feet, posted between RenderLivingEvent.Pre and Post. */
    private void renderLiving(LivingEntity entity, PoseStack poseStack, Vec3 cam) {
        poseStack.pushPose();
        poseStack.translate(entity.getX(), entity.getY(), entity.getZ());
        if (!NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, poseStack)).isCanceled()) {
            poseStack.pushPose();
            poseStack.last().pose().rotateY((float) Math.toRadians(180f - entity.yBodyRot));
            float[] quads = new float[6 * 4 * Tesselator.STRIDE];
            int o = 0;
            // Every living entity is the same tinted box instead of its own model.
            for (int[] f : FACES) o = face(quads, o, f, -0.45f, 0, -0.45f, 0.9f, 0.9f, f[2] == -1 ? 0x303030 : 0xF0A0A0, 0xFF);
            Tesselator.drawQuads(poseStack.last().pose(), quads, o, 0);
            poseStack.popPose();
            NeoForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, poseStack));
        }
        poseStack.popPose();
    }

    /** One cube face, shaded by its direction as the game's flat lighting does (top 1.0, sides 0.8/0.6, bottom 0.5). */
    private static int face(float[] out, int o, int[] f, float x, float y, float z, float w, float h, int rgb, int alpha) {
        float shade = f[1] == 1 ? 1f : f[1] == -1 ? 0.5f : f[0] != 0 ? 0.6f : 0.8f;
        int argb = alpha << 24 | (int) ((rgb >> 16 & 0xFF) * shade) << 16 | (int) ((rgb >> 8 & 0xFF) * shade) << 8 | (int) ((rgb & 0xFF) * shade);
        for (int c = 3; c < 15; c += 3) o = Tesselator.vertex(out, o, x + f[c] * w, y + f[c + 1] * h, z + f[c + 2] * w, argb, 0, 0);
        return o;
    }
}
