package me.oblario.dango.shadow.javazoom.jl.decoder;

/**
 * The <code>FrameDecoder</code> interface defines a contract
 * to decode MPEG audio frames.
 *
 */

public interface FrameDecoder
{
	/**
	 * Decodes one frame of MPEG audio.
	 * @throws DecoderException
	 */
	
	void decodeFrame() throws DecoderException;
	
}
