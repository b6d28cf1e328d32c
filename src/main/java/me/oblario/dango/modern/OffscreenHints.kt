/*
 * Holds one shared mutable flag, exposed as a plain Java field.
 */
package me.oblario.dango.modern

import kotlin.jvm.JvmField

internal object OffscreenHints {
    @JvmField
    var glassUsed: Boolean = false
}
