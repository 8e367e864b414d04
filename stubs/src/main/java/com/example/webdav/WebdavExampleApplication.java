/*
 * Starts a Spring Boot host with the core, security and WebDAV configurations and two in-memory
 * users whose passwords are not encoded.
 */
package com.example.webdav;

import io.jmix.core.CoreConfiguration;
import io.jmix.core.security.UserRepository;
import io.jmix.security.SecurityConfiguration;
import io.jmix.webdav.WebdavConfiguration;
import io.jmix.webdavrest.WebdavRestConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

/**
 * Stand-in for the host application: imports the module with the framework and core module
 * stand-ins and declares its users. Settings are in application.properties.
 */
@SpringBootApplication
@Import({CoreConfiguration.class, SecurityConfiguration.class, WebdavConfiguration.class, WebdavRestConfiguration.class})
public class WebdavExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebdavExampleApplication.class, args);
    }

    @Bean
    public UserRepository userRepository() {
        return new InMemoryUserDetailsManager(
                User.withUsername("admin").password("{noop}admin").roles("ADMIN").build(),
                User.withUsername("user").password("{noop}user").roles("USER").build())::loadUserByUsername;
    }
}
