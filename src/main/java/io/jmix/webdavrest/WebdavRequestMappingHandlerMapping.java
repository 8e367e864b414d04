/*
 * Adds a WebDAV-method matching condition to Spring MVC's annotation-based request mapping.
 * Handler methods carrying WebdavRequestMapping get an extra WebdavMethodRequestCondition built
 * from its webdavMethod value.
 */
package io.jmix.webdavrest;

import io.jmix.webdavrest.annotation.WebdavRequestMapping;
import io.jmix.webdavrest.condition.WebdavMethodRequestCondition;

import java.lang.reflect.Method;
import java.util.Optional;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class WebdavRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    @Override
    protected RequestCondition<?> getCustomMethodCondition(Method method) {
        WebdavRequestMapping webdavRequestMapping =
                AnnotationUtils.findAnnotation(method, WebdavRequestMapping.class);

        // Without the annotation this returns null, which tells Spring to add no custom condition.
        // Such methods are then mapped exactly as plain RequestMapping methods.
        return Optional.ofNullable(webdavRequestMapping)
                .map(WebdavRequestMapping::webdavMethod)
                .map(WebdavMethodRequestCondition::new)
                .orElse(null);
    }
}
