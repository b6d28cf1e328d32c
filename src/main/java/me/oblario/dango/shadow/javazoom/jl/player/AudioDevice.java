package me.oblario.dango.shadow.javazoom.jl.player;

import me.oblario.dango.shadow.javazoom.jl.decoder.Decoder;
import me.oblario.dango.shadow.javazoom.jl.decoder.JavaLayerException;

/**
 * The <code>AudioDevice</code> interface is to be implemented
 * for all audio output devices supported by JLayer.
 *
 */

public interface AudioDevice
{
	void open(Decoder decoder) throws JavaLayerException;
	
	boolean isOpen();
	
	/**
	 * Samples are taken from offs through offs + len - 1, e.g. offs 4, len 3 uses indexes 4 to 6.
	 */
	void write(short[] samples, int offs, int len) throws JavaLayerException;
	
	
	void close();
	/**
	 * Blocks until all pending audio data has played.
	 */
	
	void flush();
	
	int getPosition();
	
}
