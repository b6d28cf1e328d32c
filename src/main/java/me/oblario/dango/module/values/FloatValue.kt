/*
 * Holds a float clamped to its range and rounded to decimals places on each write; normalize maps
 * it onto 0 to 1.
 */
package me.oblario.dango.module.values

import kotlin.math.pow
import kotlin.ranges.coerceIn

class FloatValue(
    val minRange: Float,
    val maxRange: Float,
    value: Float = minRange,
    val decimals: Int = 1,
) {

    var value: Float = minRange
        set(newValue) {
            if (newValue.isNaN()) return
            field = round(newValue.coerceIn(minRange, maxRange))
        }

    init {
        this.value = value
    }

    fun normalize(): Float = (value - minRange) / (maxRange - minRange)

    private fun round(value: Float): Float {
        val scale = 10.0.pow(decimals).toFloat()
        // Halves round to even: 0.25 at one decimal gives 0.2.
        return Math.rint((value * scale).toDouble()).toFloat() / scale
    }
}
