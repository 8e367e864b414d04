/*
 * Marks a class as Spring controller advice. Both attributes pass straight through to
 * ControllerAdvice, so they narrow which controllers the advice covers in the same way.
 */
package io.jmix.webdavrest.annotation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.ControllerAdvice;

/**
 * A controller advice for the WebDAV controllers.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ControllerAdvice
public @interface WebdavControllerAdvice {

    /**
     * With both attributes left empty, ControllerAdvice applies the advice to every controller.
     */
    @AliasFor(annotation = ControllerAdvice.class)
    String[] basePackages() default {};

    @AliasFor(annotation = ControllerAdvice.class)
    Class<? extends Annotation>[] annotations() default {};
}
