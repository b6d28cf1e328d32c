@file:JvmName("SpringKt")

package me.oblario.dango.musicui

import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.utils.Color

fun mixColor(
  a: Color,
  b: Color,
  t: Float,
): Color {
  val k: Float = t.coerceIn(0F, 1F)
  return Color(r = a.r + (b.r - a.r) * k, g = a.g + (b.g - a.g) * k,
      b = a.b + (b.b - a.b) * k, a = a.a + (b.a - a.a) * k)
}

/**
 * Scales about the centre: k = 0.5 on x = 0, width 100 gives x = 25, width 50.
 */
fun LayoutBounds.scaled(k: Float): LayoutBounds = LayoutBounds(x = x + width * (1F - k) / 2F,
    y = y + height * (1F - k) / 2F, width = width * k, height = height * k)
