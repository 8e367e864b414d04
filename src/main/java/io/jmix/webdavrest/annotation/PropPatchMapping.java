package io.jmix.webdavrest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps WebDAV PROPPATCH requests onto a handler method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@WebdavRequestMapping(webdavMethod = WebdavRequestMethod.PROPPATCH)
public @interface PropPatchMapping {
}
