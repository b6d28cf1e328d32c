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

/**
 * A damped spring: [x] is pulled toward the target with [stiffness] and slowed by [damping]. Steps
 * are semi-implicit Euler (velocity first), at most 1/240 s each, so stiff springs stay stable.
 */
class Spring(private val stiffness: Float, private val damping: Float, initial: Float = 0f) {
    var x = initial
    var v = 0f
    private var lastNanos = 0L

    /** Advances [dt] seconds toward [target]. */
    fun step(target: Float, dt: Float) {
        var left = dt
        while (left > 0f) {
            val h = minOf(left, 1f / 240f); left -= h
            v += ((target - x) * stiffness - v * damping) * h
            x += v * h
        }
    }

    /**
     * Advances by the time since this spring's last tick and returns [x]. The first tick counts as
     * 16 ms, and a gap is clamped to 50 ms so a spring not drawn for a while does not jump.
     */
    fun tick(target: Float): Float {
        val now = System.nanoTime()
        val dt = if (lastNanos == 0L) 0.016f else ((now - lastNanos) / 1e9f).coerceIn(0f, 0.05f)
        lastNanos = now
        step(target, dt)
        return x
    }
}
