/*
 * Client-only NeoForge entry point that connects the game to ModernDango. The constructor
 * registers key mappings on the mod bus, calls ModernDango.start, and then adds game-bus listeners
 * that forward ticks, level, screen, GUI and HUD-layer rendering. The living-render Pre and Post
 * pair applies the current Dance pose: Pre adds a yaw spin to the entity's rotations and pushes a
 * squashed pose, and Post undoes both. The static fields carry that state from Pre to Post; the
 * LOWEST priority lets these run after other listeners.
 */
package me.oblario.dango.neoforge;

import me.oblario.dango.modern.DanceRender;
import me.oblario.dango.modern.ModernDango;
import me.oblario.dango.modern.ModernKeyBindings;
import me.oblario.dango.music.Dance;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "dangomusic", dist = Dist.CLIENT)
public class DangoMusicNeoForge {
    /**
     * The entity whose render Pre changed rotations and pushed a pose; null when no Post is
     * pending.
     */
    private static LivingEntity dancing;
    /**
     * The yaw offset added in Pre and subtracted again in Post.
     */
    private static float danceSpin;

    public DangoMusicNeoForge(IEventBus modBus) {
        modBus.addListener(
                (RegisterKeyMappingsEvent event) -> ModernKeyBindings.register(
                        event::register
                )
        );

        ModernDango.start();
        NeoForge.EVENT_BUS.addListener(DangoMusicNeoForge::onClientTick);
        NeoForge.EVENT_BUS.addListener(DangoMusicNeoForge::onRenderLevel);
        NeoForge.EVENT_BUS.addListener(DangoMusicNeoForge::onMenuDraw);
        NeoForge.EVENT_BUS.addListener(DangoMusicNeoForge::onLayerDrawn);
        NeoForge.EVENT_BUS.addListener(DangoMusicNeoForge::onGuiDraw);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                DangoMusicNeoForge::onRenderLivingPre
        );
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                DangoMusicNeoForge::onRenderLivingPost
        );
    }

    private static void onMenuDraw(ScreenEvent.Render.Post event) {
        ModernDango.mainMenuRender(event.getGuiGraphics());
    }

    private static void onGuiDraw(RenderGuiEvent.Pre event) {
        ModernDango.beforeGui();
    }

    /**
     * Only the camera-overlays layer triggers the HUD overlay, so it is drawn once per GUI frame.
     */
    private static void onLayerDrawn(RenderGuiLayerEvent.Post event) {
        if (event.getName()
                .equals(VanillaGuiLayers.CAMERA_OVERLAYS)) {
            ModernDango.hudOverlay(event.getGuiGraphics());
        }
    }

    private static void onClientTick(ClientTickEvent.Pre event) {
        ModernDango.tick();
    }

    private static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires for several stages; only the after-level stage is forwarded.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            ModernDango.worldRenderEnd();
        }
    }

    private static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        // A null pose means no dance is active, and rendering is left unchanged; pose[0] is the
        // yaw spin and pose[1] the squash amount.
        float[] pose = Dance.INSTANCE.pose();
        if (pose == null) {
            return;
        }
        LivingEntity e = event.getEntity();
        danceSpin = pose[0];
        // Both the current and the ...O rotations are shifted, so interpolation between them keeps
        // the same offset.
        e.yBodyRot += danceSpin;
        e.yBodyRotO += danceSpin;
        e.yHeadRot += danceSpin;
        e.yHeadRotO += danceSpin;
        // This push is balanced by the pop in onRenderLivingPost.
        event.getPoseStack()
                .pushPose();
        DanceRender.squash(
                event.getPoseStack(),
                pose[1]
        );
        // Remembered so that Post restores only the entity it changed.
        dancing = e;
    }

    private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity e = dancing;
        // A Post without a matching Pre does nothing, which keeps pushes and pops paired and stops
        // rotations from being undone twice.
        if (e == null || e != event.getEntity()) {
            return;
        }
        dancing = null;
        // A spin of 30 added in Pre is taken off here, so the stored rotations go back to their
        // values before rendering.
        e.yBodyRot -= danceSpin;
        e.yBodyRotO -= danceSpin;
        e.yHeadRot -= danceSpin;
        e.yHeadRotO -= danceSpin;
        event.getPoseStack()
                .popPose();
    }
}
