package me.oblario.dango.module

/**
 * Groups the modules; ModuleManager keeps one list per category.
 */
enum class Category {
    MUSIC,
}
