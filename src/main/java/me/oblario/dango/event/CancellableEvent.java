package me.oblario.dango.event;

/**
 * An event a handler may cancel; handlers with ignoreCanceled are then skipped.
 */
public abstract class CancellableEvent implements Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
