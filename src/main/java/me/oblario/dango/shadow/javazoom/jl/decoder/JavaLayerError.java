package me.oblario.dango.shadow.javazoom.jl.decoder;

/**
 * The <code>JavaLayerError</code> represents the base class
 * for all errors that may occur in the JavaLayer decoder.
 */
public class JavaLayerError extends Error {

}
