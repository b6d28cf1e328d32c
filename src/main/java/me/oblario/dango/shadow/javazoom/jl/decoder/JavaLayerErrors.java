package me.oblario.dango.shadow.javazoom.jl.decoder;

/**
 * The <code>JavaLayerErrors</code> interface defines all
 * error and exception codes used JavaLayer.
 *
 */

public interface JavaLayerErrors {
	/**
	 * An error occurred in reading or parsing the MPEG audio bitstream.
	 */
	int BITSTREAM_ERROR = 0x0100;
	/**
	 * 0x0100 << 1 = 0x0200; DecoderErrors codes add small offsets to this base.
	 */
	int DECODER_ERROR = BITSTREAM_ERROR << 1;

}
