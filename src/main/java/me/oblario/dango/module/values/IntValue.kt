/*
 * Holds an int clamped to its range on every write, the constructor's included via init; normalize
 * maps it onto 0 to 1.
 */
package me.oblario.dango.module.values

import kotlin.ranges.coerceIn

class IntValue(
    val minRange: Int,
    val maxRange: Int,
    value: Int = minRange,
) {

    var value: Int = minRange
        set(value) {
            field = value.coerceIn(minRange, maxRange)
        }

    init {
        this.value = value
    }

    fun normalize(): Float = (value - minRange).toFloat() / (maxRange - minRange)
}
