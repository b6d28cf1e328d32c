/*
 * Looks up a Charset by name through Charset.forName and returns it.
 */
package me.oblario.dango.shadow.kotlin.text

import java.nio.charset.Charset

import me.oblario.dango.shadow.kotlin.internal.InlineOnly

@InlineOnly
private inline fun charset(charsetName: String): Charset {
    val charset = Charset.forName(charsetName)
    return charset
}
