// Stand-in for NeoForge's RenderLevelStageEvent: only the members this mod calls (the matrices are in RenderSystem).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() { return stage; }

    public static final class Stage {
        public static final Stage AFTER_LEVEL = new Stage();

        private Stage() {}
    }
}
