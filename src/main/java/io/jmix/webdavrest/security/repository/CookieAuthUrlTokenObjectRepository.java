package io.jmix.webdavrest.security.repository;

import io.jmix.webdavrest.dto.CookieAuthUrlTokenObject;

import org.springframework.lang.Nullable;

/**
 * Interface for implementing classes which deals with WebDAV URL token storages.
 */
public interface CookieAuthUrlTokenObjectRepository {

    /**
     * Saves a WebDAV token in the storage
     *
     * @param tokenObject token object to save
     */
    void saveToken(CookieAuthUrlTokenObject tokenObject);

    /**
     * Loads token dto by token value from the storage
     *
     * @param tokenValue WebDAV URL token value
     * @return token object or null if not found
     */
    @Nullable
    CookieAuthUrlTokenObject getToken(String tokenValue);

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
    void removeToken(CookieAuthUrlTokenObject tokenObject);
}
