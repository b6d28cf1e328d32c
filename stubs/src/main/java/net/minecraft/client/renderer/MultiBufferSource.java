// Stand-in for Minecraft's MultiBufferSource: queued draws, run when the batch ends.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {
    /**
     * The game's interface hands out vertex buffers by render type instead.
     */
    void queue(Runnable draw);

    class BufferSource implements MultiBufferSource {
        private final List<Runnable> pending = new ArrayList<>();

        @Override
        public void queue(Runnable draw) {
            pending.add(draw);
        }

        public void endBatch() {
            List<Runnable> draws = new ArrayList<>(pending);
            pending.clear();
            draws.forEach(Runnable::run);
        }
    }
}
