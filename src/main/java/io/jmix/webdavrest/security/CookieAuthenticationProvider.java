/*
 * Resolves the token string carried as credentials through the registry and loads the user the
 * token names. It returns an authenticated token that holds that user's authorities, with the
 * resolved token value as credentials. An unknown token raises BadCredentialsException, which the
 * filter turns into an entry point answer.
 */
package io.jmix.webdavrest.security;

import io.jmix.core.security.UserRepository;
import io.jmix.webdavrest.dto.CookieAuthTokenObject;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Authenticates the token that CookieAuthenticationFilter hands on as the user the registry
 * resolves it to. The authenticated token's credentials are the cookie token value.
 */
public class CookieAuthenticationProvider implements AuthenticationProvider {

    protected CookieAuthenticationRegistry cookieAuthenticationRegistry;
    protected UserRepository userRepository;

    public CookieAuthenticationProvider(CookieAuthenticationRegistry cookieAuthenticationRegistry, UserRepository userRepository) {
        this.cookieAuthenticationRegistry = cookieAuthenticationRegistry;
        this.userRepository = userRepository;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        // A URL token is resolved to a newly stored cookie token, so the credentials returned
        // below differ from the input. A cookie token resolves to itself.
        CookieAuthTokenObject token = cookieAuthenticationRegistry.resolveToken((String) authentication.getCredentials());
        if (token == null) {
            throw new BadCredentialsException("Unknown or expired WebDAV token");
        }
        UserDetails user = userRepository.loadUserByUsername(token.getUsername());
        // The three-argument constructor marks the token as authenticated.
        return new PreAuthenticatedAuthenticationToken(user, token.getTokenValue(), user.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Any PreAuthenticatedAuthenticationToken or subclass is accepted, which covers the tokens
        // the filter builds.
        return PreAuthenticatedAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
