package me.oblario.dango.gfx

import java.io.File

/**
 * Text drawn at the current transform: pixel text in the game font, smooth text through the CJK
 * fonts ([CjkStyle] ids).
 */
interface TextCanvas {
    /** Screen-space text in window pixels, between these two. */
    fun beginScreen()
    fun endScreen()

    /** Brackets a batch of smooth text. */
    fun beginSmooth()
    fun endSmooth()

    /** The font file for [CjkStyle.LYRIC]; null falls back to the plain face. */
    fun lyricFont(file: File?)

    fun smoothWidth(text: String, size: Float, style: Int): Float
    fun smoothText(text: String, x: Float, baseline: Float, size: Float, style: Int)

    fun pixelText(text: String, x: Float, y: Float, argb: Int, shadow: Boolean)
    fun pixelWidth(text: String): Float
    fun pixelCharWidth(c: Char): Float

    /** Colour of the smooth text that follows. */
    fun color(r: Float, g: Float, b: Float, a: Float)

    fun push()
    fun pop()
    fun translate(x: Float, y: Float)
    fun rotate(degrees: Float)
    fun scale(x: Float, y: Float)
}
