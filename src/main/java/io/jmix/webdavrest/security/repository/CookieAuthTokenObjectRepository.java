package io.jmix.webdavrest.security.repository;

import io.jmix.webdavrest.dto.CookieAuthTokenObject;

import org.springframework.lang.Nullable;

/**
 * Interface for implementing classes which deals with WebDAV token storages.
 */
public interface CookieAuthTokenObjectRepository {

    /**
     * Saves a WebDAV token in the storage
     *
     * @param tokenObject token object to save
     */
    void saveToken(CookieAuthTokenObject tokenObject);

    /**
     * Loads token dto by token value from the storage
     *
     * @param tokenValue WebDAV token value
     * @return token object or null
     */
    @Nullable
    CookieAuthTokenObject getToken(String tokenValue);

    /**
     * Removes token from storage
     *
     * @param tokenValue WebDAV token value
     */
    void removeToken(String tokenValue);

    /**
     * Removes token from storage
     *
     * @param tokenObject token object of which value should be removed
     */
    void removeToken(CookieAuthTokenObject tokenObject);

    /**
     * Deletes every stored token whose expiry moment has passed. The URL token repository has no
     * such method, so its tokens are only dropped by explicit removal.
     */
    void removeExpiredTokens();
}
