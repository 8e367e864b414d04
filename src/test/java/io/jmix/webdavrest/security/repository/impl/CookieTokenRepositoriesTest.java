/*
 * Tests the two token stores directly, without HTTP: the JPA-backed cookie token repository, built
 * over the host DataManager, and the in-memory URL token repository. Cookie tokens are saved,
 * read, replaced, expired and removed. The stored helper counts the rows behind a value by JPQL to
 * show that saving twice keeps one row.
 */
package io.jmix.webdavrest.security.repository.impl;

import io.jmix.core.DataManager;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdav.entity.WebdavCookieAuthToken;
import io.jmix.webdavrest.WebdavTestContexts;
import io.jmix.webdavrest.dto.CookieAuthTokenObject;
import io.jmix.webdavrest.dto.CookieAuthUrlTokenObject;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

/**
 * Job 16, the repositories: cookie tokens stored through JPA and URL tokens kept in memory.
 */
class CookieTokenRepositoriesTest {

    static final DataManager dataManager = WebdavTestContexts.hostBean(DataManager.class);
    static final JpaCookieAuthTokenObjectRepository tokens =
            new JpaCookieAuthTokenObjectRepository(dataManager, WebdavTestContexts.hostBean(WebdavProperties.class));

    /**
     * A new in-memory repository is made per test instance, so URL tokens never carry over between
     * tests.
     */
    final InMemoryCookieAuthUrlTokenObjectRepository urlTokens = new InMemoryCookieAuthUrlTokenObjectRepository();

    @Test
    void saveReadUpdateAndRemoveCookieToken() {
        String value = UUID.randomUUID().toString();
        tokens.saveToken(cookieToken(value, "alice", 3600));
        CookieAuthTokenObject read = tokens.getToken(value);
        assertThat(read.getUsername()).isEqualTo("alice");
        assertThat(read.getMaxAge()).isEqualTo(3600);
        assertThat(read.getJmixSessionId()).isEqualTo("session-" + value);

        // Saving the same value again replaces the username, and stored shows one row, not two.
        tokens.saveToken(cookieToken(value, "bob", 3600));
        assertThat(tokens.getToken(value).getUsername()).isEqualTo("bob");
        assertThat(stored(value)).isEqualTo(1);

        tokens.removeToken(value);
        assertThat(tokens.getToken(value)).isNull();
    }

    @Test
    void removeExpiredTokensPurgesOnlyExpired() {
        String expired = UUID.randomUUID().toString();
        String alive = UUID.randomUUID().toString();
        // A max age of 0 is already expired when removeExpiredTokens runs; a max age of 3600 is
        // not.
        tokens.saveToken(cookieToken(expired, "alice", 0));
        tokens.saveToken(cookieToken(alive, "alice", 3600));

        tokens.removeExpiredTokens();

        assertThat(tokens.getToken(expired)).isNull();
        assertThat(tokens.getToken(alive)).isNotNull();
    }

    @Test
    void cookieTokenLookupRefusesEmptyValue() {
        assertThatIllegalArgumentException().isThrownBy(() -> tokens.getToken(""));
    }

    @Test
    void saveFindAndRemoveUrlToken() {
        urlTokens.saveToken(new CookieAuthUrlTokenObject("t1", "alice", "s1"));
        assertThat(urlTokens.getToken("t1").getUsername()).isEqualTo("alice");
        // An unknown token gives null rather than an exception.
        assertThat(urlTokens.getToken("t2")).isNull();

        urlTokens.removeToken("t1");
        assertThat(urlTokens.getToken("t1")).isNull();
    }

    @Test
    void urlTokenRepositoryRefusesIncompleteInput() {
        // A null object, a blank token, a blank username and a blank lookup are all refused with
        // IllegalArgumentException.
        assertThatIllegalArgumentException().isThrownBy(() -> urlTokens.saveToken(null));
        assertThatIllegalArgumentException()
                .isThrownBy(() -> urlTokens.saveToken(new CookieAuthUrlTokenObject(" ", "alice", "s1")));
        assertThatIllegalArgumentException()
                .isThrownBy(() -> urlTokens.saveToken(new CookieAuthUrlTokenObject("t1", " ", "s1")));
        assertThatIllegalArgumentException().isThrownBy(() -> urlTokens.getToken(" "));
    }

    /**
     * Builds a token whose session id comes from its value, so a read can be matched to its save.
     */
    static CookieAuthTokenObject cookieToken(String value, String username, int maxAge) {
        return CookieAuthTokenObject.builder(value, username)
                .setMaxAge(maxAge)
                .setJmixSessionId("session-" + value)
                .build();
    }

    /**
     * Counts the rows for a value straight through JPQL, bypassing the repository.
     */
    static int stored(String value) {
        return dataManager.load(WebdavCookieAuthToken.class)
                .query("select e from webdav_WebdavCookieAuthToken e where e.token = :value")
                .parameter("value", value)
                .list().size();
    }
}
