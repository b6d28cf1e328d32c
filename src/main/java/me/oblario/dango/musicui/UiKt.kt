@file:JvmName("UiKt")

package me.oblario.dango.musicui

import me.oblario.dango.utils.Color

val RED: Color = Color.fromHex("#FF375F")

fun fmtTime(ms: Long): String {
  // Negative times show as 0:00, and 125000 ms shows as 2:05.
  val s: Long = maxOf(0, ms / 1000)
  return "${s / 60}:${"%02d".format(s % 60)}"
}

fun caretVisible(): Boolean = System.currentTimeMillis() / 500 % 2 == 0L
