package io.jmix.webdavrest;

import io.jmix.security.SecurityConfigurers;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Defines a security filter chain with HTTP Basic authentication for the /webdav path in a Web application.
 * Use {@code SecurityConfigurer} with 'webdav-rest-basic' bean qualifier to change the web-dav specific
 * configuration.
 */
@Configuration
@ConditionalOnProperty(prefix = "jmix.webdav", name = "authentication-method", havingValue = "basic", matchIfMissing = true)
public class WebdavRestBasicAuthConfiguration extends WebdavRestSecurityConfiguration {

    public static final String SECURITY_CONFIGURER_QUALIFIER = "webdav-rest-basic";

    @Bean("webdav_RestBasicSecurityFilterChain")
    @Order(180)
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // CSRF protection is off, so state-changing WebDAV methods need no token. Every /webdav
        // request must be authenticated.
        http.securityMatcher("/webdav/**")
                .csrf(csrf -> csrf.disable())
                .httpBasic(httpBasic -> httpBasic
                        .realmName("webdav"))
                .authorizeHttpRequests(authorizeRequests -> authorizeRequests.anyRequest().authenticated());

        // Qualified configurers run after the defaults above, so they can override them before the
        // chain is built.
        SecurityConfigurers.applySecurityConfigurersWithQualifier(http, SECURITY_CONFIGURER_QUALIFIER);

        return http.build();
    }
}
