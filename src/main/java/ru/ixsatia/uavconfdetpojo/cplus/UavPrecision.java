package ru.ixsatia.uavconfdetpojo.cplus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Number of decimal places the C++ generator keeps when it prints a floating-point field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UavPrecision {
    int value();
}
