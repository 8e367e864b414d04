/*
 * Builds the /webdav security chain used when the authentication method property is "digest". A
 * DigestAuthenticationFilter checks the Digest header against users from WebdavUserDetailsService.
 * The shared entry point issues challenges for requests that fail or carry no credentials, and
 * beans with the 'webdav-rest-digest' qualifier can adjust the chain before it is built.
 */
package io.jmix.webdavrest;

import io.jmix.security.SecurityConfigurers;
import io.jmix.webdav.service.WebdavUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.DigestAuthenticationFilter;

/**
 * Defines a security filter chain with HTTP Digest authentication for the /webdav path in a Web application.
 * Use {@code SecurityConfigurer} with 'webdav-rest-digest' bean qualifier to change the web-dav specific
 * configuration.
 */
@Configuration
@ConditionalOnProperty(prefix = "jmix.webdav", name = "authentication-method", havingValue = "digest")
public class WebdavRestDigestAuthConfiguration extends WebdavRestSecurityConfiguration {

    public static final String SECURITY_CONFIGURER_QUALIFIER = "webdav-rest-digest";

    @Autowired
    protected WebdavUserDetailsService webdavUserDetailsService;

    @Bean("webdav_RestDigestSecurityFilterChain")
    @Order(180)
    public SecurityFilterChain securityFilterChain(HttpSecurity http, DigestAuthenticationEntryPoint digestEntryPoint)
            throws Exception {
        // The same entry point instance serves both the filter and exception handling. Nonces
        // issued in a challenge are therefore checked with the same key and realm.
        http.securityMatcher("/webdav/**")
                .addFilter(digestAuthenticationFilter(digestEntryPoint))
                .exceptionHandling(exception -> exception.authenticationEntryPoint(digestEntryPoint))
                .csrf().disable()
                .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated());

        SecurityConfigurers.applySecurityConfigurersWithQualifier(http, SECURITY_CONFIGURER_QUALIFIER);

        return http.build();
    }

    @Bean
    public DigestAuthenticationEntryPoint digestEntryPoint() {
        DigestAuthenticationEntryPoint digestAuthenticationEntryPoint = new DigestAuthenticationEntryPoint();

        // The entry point uses this key to sign the nonces it issues, and the filter checks
        // incoming nonces with the same key.
        digestAuthenticationEntryPoint.setKey("acegi");
        digestAuthenticationEntryPoint.setRealmName("webdav");
        // A nonce older than 300 seconds is marked stale, and the client must retry with a fresh
        // challenge.
        digestAuthenticationEntryPoint.setNonceValiditySeconds(300);

        return digestAuthenticationEntryPoint;
    }

    /**
     * This is not a bean, so the filter is created inside securityFilterChain and is not
     * registered with the container on its own.
     */
    public DigestAuthenticationFilter digestAuthenticationFilter(DigestAuthenticationEntryPoint digestAuthenticationEntryPoint) {
        DigestAuthenticationFilter digestAuthenticationFilter = new DigestAuthenticationFilter();

        digestAuthenticationFilter.setAuthenticationEntryPoint(digestAuthenticationEntryPoint);
        // With this flag the user details service must return the password already hashed in
        // digest form, not as plain text.
        digestAuthenticationFilter.setPasswordAlreadyEncoded(true);
        // The filter puts an authenticated token straight into the security context once the
        // digest matches. No AuthenticationManager is involved.
        digestAuthenticationFilter.setCreateAuthenticatedToken(true);
        digestAuthenticationFilter.setUserDetailsService(webdavUserDetailsService);

        return digestAuthenticationFilter;
    }
}
