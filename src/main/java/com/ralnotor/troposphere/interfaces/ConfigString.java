package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with the string at path under the controller's config address. A missing value
 * gives null with nullIfMissing, defaultValue when one is given, keeps the field as it is when
 * optional, and is an error otherwise.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigString {
    String path();
    boolean isOptional() default false;
    String defaultValue() default "";
    boolean nullIfMissing() default false;
}
