/*
 * All three methods are empty, so adding or removing controls has no effect.
 */
package me.oblario.dango.shadow.javazoom.jl.decoder;

public class Manager {
    public void addControl(Control control) {
    }

    public void removeControl(Control control) {
    }

    public void removeAll() {
    }
}
