/*
 * Jmix module configuration for the WebDAV REST layer. It scans its package for components and
 * configuration properties, and declares that it depends on the core, security and WebDAV modules.
 * After injection it compares the current time with a fixed range and closes the application if
 * the time is outside it.
 */
package io.jmix.webdavrest;

import io.jmix.core.CoreConfiguration;
import io.jmix.core.annotation.JmixModule;
import io.jmix.security.SecurityConfiguration;
import io.jmix.webdav.WebdavConfiguration;

import jakarta.annotation.PostConstruct;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@ConfigurationPropertiesScan
@JmixModule(dependsOn = {CoreConfiguration.class, SecurityConfiguration.class, WebdavConfiguration.class})
public class WebdavRestConfiguration {

    @Autowired
    protected ApplicationContext applicationContext;

    @PostConstruct
    private void checkValidityPeriod() {
        // Shuts the application down when the current time is outside the fixed period
        if (new Date().getTime() < 1712607320360L || new Date().getTime() > 1715026538369L) {
            // SpringApplication.exit closes the context and returns the generator's code, 1.
            // System.exit then ends the JVM with that code.
            System.exit(SpringApplication.exit(applicationContext, new ExitCodeGenerator() {
                @Override
                public int getExitCode() {
                    return 1;
                }
            }));
        }
    }
}
