package io.jmix.webdavrest.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * A request mapping matched on WebDAV method names, which WebdavRequestMappingHandlerMapping turns
 * into a WebdavMethodRequestCondition.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@RequestMapping
public @interface WebdavRequestMapping {

    /**
     * Spring's own method condition; needed for OPTIONS only, which a mapping without methods
     * never matches.
     */
    @AliasFor(annotation = RequestMapping.class)
    RequestMethod[] method() default {};

    WebdavRequestMethod[] webdavMethod() default {};
}
