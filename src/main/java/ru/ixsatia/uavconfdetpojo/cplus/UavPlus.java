package ru.ixsatia.uavconfdetpojo.cplus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hint for the C++ generator, read by reflection. On an instance field: comma-separated fully
 * qualified classes to parse and include (element types of lists and maps); on a static field: the
 * C++ initializer; on a Map-returning method: "Key,Value" classes; on a constructor: its parameter
 * names, comma-separated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UavPlus {
    String value();
}
