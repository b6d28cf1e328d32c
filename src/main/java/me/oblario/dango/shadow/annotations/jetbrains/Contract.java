/*
 * Method annotation kept in class files but not visible by reflection; it holds a contract string
 * and a pure flag.
 */
package me.oblario.dango.shadow.annotations.jetbrains;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Contract {
    String value() default "";

    boolean pure() default false;
}
