/*
 * The regex requires a valid Java identifier start followed by identifier parts.
 */
package me.oblario.dango.shadow.annotations.intellij;

@Pattern("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*")
public @interface Identifier {}
