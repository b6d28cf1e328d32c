/*
 * Annotation carrying a single required string value.
 */
package me.oblario.dango.shadow.annotations.intellij;

public @interface Subst {
    String value();
}
