/*
 * Marks a Listener method for EventManager; runtime retention lets reflection find it when the
 * listener is registered.
 */
package me.oblario.dango.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    /**
     * When true, the handler is skipped once a CancellableEvent has been cancelled.
     */
    boolean ignoreCanceled() default true;

    /**
     * Handlers run in descending order, so higher values run first.
     */
    int priority() default 0;
}
