/*
 * Holds a mutable string, starting from default, with no checks on writes.
 */
package me.oblario.dango.module.values

class TextValue(default: String = "") {

    var value: String = default
}
