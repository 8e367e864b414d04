/*
 * Builds the /webdav security chain used when the authentication method property is "cookie". It
 * accepts both a cookie and HTTP Basic. A dedicated ProviderManager holds the application's
 * existing providers plus the cookie provider. The cookie filter uses that manager and a Basic
 * entry point, and is placed ahead of the Basic filter. Beans with the 'webdav-rest-cookie'
 * qualifier can then adjust the chain before it is built.
 */
package io.jmix.webdavrest;

import io.jmix.core.security.UserRepository;
import io.jmix.security.SecurityConfigurers;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdavrest.security.CookieAuthenticationFilter;
import io.jmix.webdavrest.security.CookieAuthenticationProvider;
import io.jmix.webdavrest.security.CookieAuthenticationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * Defines a security filter chain with cookie and HTTP Basic authentication for the /webdav path in a Web
 * application. Use {@code SecurityConfigurer} with 'webdav-rest-cookie' bean qualifier to change the web-dav
 * specific configuration.
 */
@Configuration
@ConditionalOnProperty(prefix = "jmix.webdav", name = "authentication-method", havingValue = "cookie")
public class WebdavRestCookieAuthConfiguration extends WebdavRestSecurityConfiguration {

    public static final String SECURITY_CONFIGURER_QUALIFIER = "webdav-rest-cookie";

    @Bean("webdav_RestCookieSecurityFilterChain")
    @Order(180)
    public SecurityFilterChain securityFilterChain(HttpSecurity http, CookieAuthenticationProvider authProvider,
                                                   AuthenticationManager authenticationManager, WebdavProperties webdavProperties) throws Exception {
        // Assumes the injected AuthenticationManager is a ProviderManager; any other type makes
        // this cast throw. The providers are copied into a new list, so the shared manager is left
        // unchanged.
        List<AuthenticationProvider> providers = ((ProviderManager) authenticationManager).getProviders();
        ArrayList<AuthenticationProvider> extendedProviders = new ArrayList<>(providers);
        // ProviderManager tries providers in list order, so the cookie provider is asked only
        // after every existing provider.
        extendedProviders.add(authProvider);
        ProviderManager providerManager = new ProviderManager(extendedProviders);

        // Used by the cookie filter to send a Basic challenge with realm "webdav" when
        // authentication fails, matching the realm of the Basic configuration below.
        BasicAuthenticationEntryPoint authenticationEntryPoint = new BasicAuthenticationEntryPoint();
        authenticationEntryPoint.setRealmName("webdav");

        CookieAuthenticationFilter cookieAuthenticationFilter = new CookieAuthenticationFilter(providerManager, authenticationEntryPoint, webdavProperties);

        // Registering the extended manager here makes HTTP Basic use the same providers as the
        // cookie filter. Putting the cookie filter before BasicAuthenticationFilter means the
        // cookie is checked first for each request.
        http.securityMatcher("/webdav/**")
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated())
                .authenticationManager(providerManager)
                .httpBasic(httpBasic -> httpBasic
                        .realmName("webdav"))
                .addFilterBefore(cookieAuthenticationFilter, BasicAuthenticationFilter.class);

        // Runs after the defaults above and before build, so the qualified configurers can
        // override them.
        SecurityConfigurers.applySecurityConfigurersWithQualifier(http, SECURITY_CONFIGURER_QUALIFIER);

        return http.build();
    }

    /**
     * Builds the provider from the cookie registry and the user repository. The chain above
     * receives it as the authProvider parameter.
     */
    @Bean("webdav_CookieAuthenticationProvider")
    public CookieAuthenticationProvider cookieAuthenticationProvider(CookieAuthenticationRegistry cookieAuthenticationRegistry, UserRepository userRepository) {
        return new CookieAuthenticationProvider(cookieAuthenticationRegistry, userRepository);
    }
}
