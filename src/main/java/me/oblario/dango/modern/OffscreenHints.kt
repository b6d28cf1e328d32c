package me.oblario.dango.modern

import me.oblario.dango.shadow.kotlin.jvm.JvmField

internal object OffscreenHints {
    @JvmField
    var glassUsed: Boolean = false
}
