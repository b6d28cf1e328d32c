/*
 * A pair of float coordinates, used as ShadowStyle's offset.
 */
package me.oblario.dango.ui

data class Vec2(val x: Float, val y: Float)
