/*
 * Random-access byte input; length returns LENGTH_UNKNOWN, -1, when the size is not known.
 */
package me.oblario.dango.shadow.javazoom.jl.decoder;

import java.io.IOException;

public interface Source {
    long LENGTH_UNKNOWN = -1L;

    int read(byte[] buf, int off, int len) throws IOException;

    boolean willReadBlock();

    boolean isSeekable();

    long length();

    long tell();

    long seek(long offset);
}
