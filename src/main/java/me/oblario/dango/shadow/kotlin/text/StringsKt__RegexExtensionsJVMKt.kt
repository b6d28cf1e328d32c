/*
 * Wraps a compiled java.util.regex.Pattern in a Regex through a private inline extension.
 */
package me.oblario.dango.shadow.kotlin.text

import java.util.regex.Pattern

import me.oblario.dango.shadow.kotlin.internal.InlineOnly

internal open class StringsKt__RegexExtensionsJVMKt : StringsKt__IndentKt() {
    @InlineOnly
    private inline fun Pattern.toRegex(): Regex {
        return Regex(this)
    }
}
