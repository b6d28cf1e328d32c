package me.oblario.dango.shadow.javazoom.jl.decoder;

/**
 * Various constants for the management of Decoder errors.
 */

public interface DecoderErrors extends JavaLayerErrors {
    /**
     * An unknown error has occurred while decoding an MPEG audio frame.
     */
    int UNKNOWN_ERROR = DECODER_ERROR + 0x0000;

    /**
     * Layer Error
     */
    int UNSUPPORTED_LAYER = DECODER_ERROR + 0x0001;

    /**
     * An attempt to set up more subband allocation data that we have storage.
     */
    int ILLEGAL_SUBBAND_ALLOCATION = DECODER_ERROR + 0x0002;

}
