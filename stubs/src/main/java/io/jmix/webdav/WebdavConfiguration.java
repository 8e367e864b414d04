package io.jmix.webdav;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the WebDAV core module configuration: its services, tools, settings and entities.
 */
@Configuration
@ComponentScan
@EntityScan("io.jmix.webdav.entity")
@EnableConfigurationProperties(WebdavProperties.class)
public class WebdavConfiguration {
}
