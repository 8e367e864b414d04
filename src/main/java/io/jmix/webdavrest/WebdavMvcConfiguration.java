/*
 * Plugs WebDAV handling into Spring MVC. Spring Boot takes the handler mapping from
 * getRequestMappingHandlerMapping, and extendMessageConverters puts the XML converter at the head
 * of the converter list. The injected WebdavTools is shared with that converter.
 */
package io.jmix.webdavrest;

import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.converter.WebdavXmlHttpMessageConverter;

import java.util.List;

import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Has the application map requests with WebdavRequestMappingHandlerMapping and read and write the
 * WebDAV XML bodies with WebdavXmlHttpMessageConverter, ahead of the other converters.
 */
@Configuration
public class WebdavMvcConfiguration implements WebMvcConfigurer, WebMvcRegistrations {

    protected WebdavTools wt;

    public WebdavMvcConfiguration(WebdavTools wt) {
        this.wt = wt;
    }

    @Override
    public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
        return new WebdavRequestMappingHandlerMapping();
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Index 0 puts this converter ahead of every other registered converter. Spring uses the
        // first converter that accepts a type, so WebDAV DTOs and WebdavException bodies are read
        // and written here.
        converters.add(0, new WebdavXmlHttpMessageConverter(wt));
    }
}
