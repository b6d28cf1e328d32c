package me.oblario.dango.module.values

/**
 * Marks a module's setting field: the config saves it under the field name and the settings page
 * shows [name] and [desc]. Only on the field itself, since both read it through Java reflection.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleValue(val name: String = "", val desc: String = "")
