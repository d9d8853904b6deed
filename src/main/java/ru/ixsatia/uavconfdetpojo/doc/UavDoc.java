/*
 * Runtime-visible label for message classes and their fields: value holds the description, and
 * unit holds an optional unit that defaults to empty.
 */
package ru.ixsatia.uavconfdetpojo.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для поля или сообщения
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface UavDoc {
    String value();
    String unit() default "";
}
