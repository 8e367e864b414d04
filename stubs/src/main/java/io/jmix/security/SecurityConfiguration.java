package io.jmix.security;

import io.jmix.core.security.UserRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

/**
 * Stand-in for the host framework's security module: web security and the shared
 * AuthenticationManager over the application's users.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfiguration {

    @Bean
    public AuthenticationManager authenticationManager(UserRepository userRepository) {
        return new ProviderManager(new DaoAuthenticationProvider(userRepository));
    }
}
