/*
 * Contract for a holder that adds and removes items of type T.
 */
package me.oblario.dango.service

interface Registry<T> {

    fun register(item: T)

    fun unregister(item: T)

}
