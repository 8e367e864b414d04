package io.jmix.webdavrest.security;

import io.jmix.core.UuidProvider;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdavrest.dto.CookieAuthTokenObject;
import io.jmix.webdavrest.dto.CookieAuthUrlTokenObject;
import io.jmix.webdavrest.security.repository.CookieAuthTokenObjectRepository;
import io.jmix.webdavrest.security.repository.CookieAuthUrlTokenObjectRepository;

import org.springframework.lang.Nullable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Issues and resolves the tokens of the cookie sign-in: a URL token, put into a redirect url for
 * the current user, is exchanged for a cookie token that lasts the configured max age.
 */
@Component("webdav_CookieAuthenticationRegistry")
public class CookieAuthenticationRegistry {

    protected CookieAuthTokenObjectRepository tokenRepository;
    protected CookieAuthUrlTokenObjectRepository urlTokenRepository;
    protected WebdavProperties webdavProperties;

    public CookieAuthenticationRegistry(CookieAuthTokenObjectRepository tokenRepository,
                                        CookieAuthUrlTokenObjectRepository urlTokenRepository,
                                        WebdavProperties webdavProperties) {
        this.tokenRepository = tokenRepository;
        this.urlTokenRepository = urlTokenRepository;
        this.webdavProperties = webdavProperties;
    }

    /**
     * Stores a URL token for the current user and HTTP session and returns its value.
     */
    public String generateUrlToken() {
        CookieAuthUrlTokenObject urlToken = new CookieAuthUrlTokenObject(UuidProvider.createUuid().toString(),
                SecurityContextHolder.getContext().getAuthentication().getName(),
                RequestContextHolder.currentRequestAttributes().getSessionId());
        urlTokenRepository.saveToken(urlToken);
        return urlToken.getTokenValue();
    }

    /**
     * A URL token gives a new cookie token of its user; a cookie token that has not expired gives
     * itself; any other value gives null.
     */
    @Nullable
    public CookieAuthTokenObject resolveToken(String tokenValue) {
        CookieAuthUrlTokenObject urlToken = urlTokenRepository.getToken(tokenValue);
        if (urlToken != null) {
            CookieAuthTokenObject cookieToken = CookieAuthTokenObject
                    .builder(UuidProvider.createUuid().toString(), urlToken.getUsername())
                    .setJmixSessionId(urlToken.getJmixSessionId())
                    .setMaxAge(webdavProperties.getCookieMaxAge())
                    .build();
            tokenRepository.saveToken(cookieToken);
            return cookieToken;
        }
        tokenRepository.removeExpiredTokens();
        return tokenRepository.getToken(tokenValue);
    }
}
