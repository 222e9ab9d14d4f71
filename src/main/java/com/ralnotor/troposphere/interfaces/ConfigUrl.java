package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills a field with the absolute URL at path under the controller's config address (a plain URL
 * or a set of alternatives, see Utils.getAlternativeResourceUrl).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigUrl {
    String path();
    boolean isOptional() default false;
}
