package me.oblario.dango.module

/**
 * Required on every concrete module class: its category and the name it is saved under in the
 * config.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleMeta(val category: Category, val name: String)
