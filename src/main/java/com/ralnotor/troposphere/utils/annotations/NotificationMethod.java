package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method, with no parameter or one NotificationCenter.AppMessage, that NotificationCenter
 * calls for each of the named messages.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotificationMethod {
    String[] value() default {};
    String[] messages() default {};
}
