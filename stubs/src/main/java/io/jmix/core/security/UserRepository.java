package io.jmix.core.security;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Stand-in for the host framework's user store; the application declares the bean.
 */
public interface UserRepository extends UserDetailsService {
}
