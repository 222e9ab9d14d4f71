package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with a new object of its type whose own config fields are filled in turn. Their
 * paths are full paths under the controller's address; an optional struct whose path is missing
 * stays null.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigStruct {
    String path() default "";
    boolean isOptional() default false;
}
