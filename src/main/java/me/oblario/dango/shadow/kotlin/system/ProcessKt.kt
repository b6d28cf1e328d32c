/*
 * Halts the JVM with a status code; the trailing throw satisfies the Nothing return type.
 */
package me.oblario.dango.shadow.kotlin.system

import me.oblario.dango.shadow.kotlin.internal.InlineOnly

@InlineOnly
private inline fun exitProcess(status: Int): Nothing {
    System.exit(status)
    throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
}
