package io.jmix.webdav.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.OffsetDateTime;
import java.util.UUID;

/**
 * Stand-in for the WebDAV core module's stored cookie sign-in token.
 */
@Entity(name = "webdav_WebdavCookieAuthToken")
public class WebdavCookieAuthToken {

    @Id
    private UUID id = UUID.randomUUID();

    private String token;

    private String username;

    private String jmixSessionId;

    private Integer maxAge;

    private OffsetDateTime expiredAt;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getJmixSessionId() {
        return jmixSessionId;
    }

    public void setJmixSessionId(String jmixSessionId) {
        this.jmixSessionId = jmixSessionId;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public void setExpiredAt(OffsetDateTime expiredAt) {
        this.expiredAt = expiredAt;
    }
}
