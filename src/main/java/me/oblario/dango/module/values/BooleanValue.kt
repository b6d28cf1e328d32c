package me.oblario.dango.module.values

class BooleanValue(default: Boolean) {

    private var value: Boolean = default

    fun get(): Boolean = value

    fun set(value: Boolean) {
        this.value = value
    }

    fun toggle() {
        value = !value
    }
}
