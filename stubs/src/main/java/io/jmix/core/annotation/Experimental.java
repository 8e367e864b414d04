package io.jmix.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host framework's marker of an API that may still change.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Experimental {
}
