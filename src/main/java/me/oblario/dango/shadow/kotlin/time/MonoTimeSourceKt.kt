/*
 * Declares an experimental alias giving Long the name ValueTimeMarkReading.
 */
package me.oblario.dango.shadow.kotlin.time

@ExperimentalTime
public typealias ValueTimeMarkReading = Long
