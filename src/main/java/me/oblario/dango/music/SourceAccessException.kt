package me.oblario.dango.music

/** A source failure whose message is meant for the user. */
class SourceAccessException(message: String) : RuntimeException(message)
