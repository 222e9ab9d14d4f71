package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller. Controllers with a mime type show the pages of that content type; the others
 * are app-wide services.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TroposphereController {
    String mimeType() default "";
    String[] mimeTypes() default {};
    boolean cacheEnabled() default false;
    boolean isModal() default false;
    String preferences() default "";
}
