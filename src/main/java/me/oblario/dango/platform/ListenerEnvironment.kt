package me.oblario.dango.platform

/**
 * 듣는 사람 주변 상태: 물속인지, 비의 세기(0..1).
 */
data class ListenerEnvironment(val underwater: Boolean, val rain: Float)
