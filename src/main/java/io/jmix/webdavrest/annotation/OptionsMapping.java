package io.jmix.webdavrest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Maps WebDAV OPTIONS requests onto a handler method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@WebdavRequestMapping(method = RequestMethod.OPTIONS, webdavMethod = WebdavRequestMethod.OPTIONS)
public @interface OptionsMapping {
}
