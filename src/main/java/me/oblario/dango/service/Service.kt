package me.oblario.dango.service

/**
 * A part of the client that is loaded once at start and unloaded on shutdown.
 */
interface Service {

    fun load()

    fun unload()

}
