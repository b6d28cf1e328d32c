/*
 * Supplies an input stream for a named resource.
 */
package me.oblario.dango.shadow.javazoom.jl.decoder;

import java.io.InputStream;

public interface JavaLayerHook {
    InputStream getResourceAsStream(String name);
}
