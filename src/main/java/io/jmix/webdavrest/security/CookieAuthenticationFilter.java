/*
 * Takes a token from the request path or from the configured cookie and exchanges it through the
 * AuthenticationManager for an authenticated user. That user is placed in a new security context
 * before the request continues down the chain. A path token wins over a cookie, and only a path
 * token leads to a new cookie being set. On failure the context is emptied and the entry point
 * writes the answer, so the chain is not called.
 */
package io.jmix.webdavrest.security;

import io.jmix.webdav.WebdavProperties;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * Signs in a request that carries a URL token in its path (/webdav/{token}/document/...) or the
 * cookie token. For a URL token the answer sets the cookie. A token that resolves to no one goes to
 * the entry point; a request with neither goes on to the next sign-in.
 */
public class CookieAuthenticationFilter extends OncePerRequestFilter {

    /**
     * URL tokens are UUIDs, so a files path such as /webdav/files/document/... carries none.
     */
    protected static final Pattern URL_TOKEN_PATTERN = Pattern.compile("^/webdav/([0-9a-fA-F-]{36})/document/");

    protected AuthenticationManager authenticationManager;
    protected AuthenticationEntryPoint authenticationEntryPoint;
    protected WebdavProperties webdavProperties;

    public CookieAuthenticationFilter(AuthenticationManager authenticationManager,
                                      AuthenticationEntryPoint authenticationEntryPoint,
                                      WebdavProperties webdavProperties) {
        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.webdavProperties = webdavProperties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The context path is removed first so the pattern, anchored at /webdav, fits any
        // deployment: with context /app, the URI /app/webdav/<36-char token>/document/x becomes
        // /webdav/<token>/document/x. With the ^ anchor, find() only matches at the start.
        Matcher matcher = URL_TOKEN_PATTERN.matcher(request.getRequestURI().substring(request.getContextPath().length()));
        String urlToken = matcher.find() ? matcher.group(1) : null;
        Cookie cookie = WebUtils.getCookie(request, webdavProperties.getCookieName());
        // When a request has both, the path token is used and the cookie is ignored.
        String token = urlToken != null ? urlToken : cookie != null ? cookie.getValue() : null;
        if (token == null) {
            chain.doFilter(request, response);
            return;
        }

        Authentication authentication;
        try {
            // The token is given as both principal and credentials; CookieAuthenticationProvider
            // reads it from the credentials.
            authentication = authenticationManager.authenticate(new PreAuthenticatedAuthenticationToken(token, token));
        } catch (AuthenticationException e) {
            // Clearing makes sure no earlier authentication stays on the thread while the entry
            // point answers.
            SecurityContextHolder.clearContext();
            authenticationEntryPoint.commence(request, response, e);
            return;
        }
        // A new context is built instead of changing the current one, which other threads may
        // share.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);

        if (urlToken != null) {
            // The cookie holds the credentials of the returned authentication, not the URL token.
            // With CookieAuthenticationProvider these are the value of the cookie token the
            // registry has just issued. The cast relies on the credentials being a String.
            Cookie tokenCookie = new Cookie(webdavProperties.getCookieName(), (String) authentication.getCredentials());
            // The cookie is scoped to this application's /webdav path, so the browser sends it
            // only with WebDAV requests.
            tokenCookie.setPath(request.getContextPath() + "/webdav");
            tokenCookie.setMaxAge(webdavProperties.getCookieMaxAge());
            tokenCookie.setHttpOnly(true);
            response.addCookie(tokenCookie);
        }
        chain.doFilter(request, response);
    }
}
