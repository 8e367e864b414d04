/*
 * Holds an immutable cookie auth token record: the token value and username, plus an optional
 * session ID and maximum age. Instances can only be made through the nested Builder. Its build()
 * checks the two required strings, stamps the creation time and derives the expiry from it.
 * Callers therefore never supply initDate or expiredAt themselves.
 */
package io.jmix.webdavrest.dto;

import io.jmix.core.common.util.Preconditions;

import java.time.OffsetDateTime;

public class CookieAuthTokenObject {

    /*Value of cookie auth value*/
    private final String tokenValue;

    /*Username of request authenticated with jmixSessionId*/
    private final String username;

    /*Jmix session ID that was used for token generation*/
    private final String jmixSessionId;

    /*Maximum age of cookie auth value*/
    private final Integer maxAge;

    /*Date and time of record creation*/
    private final OffsetDateTime initDate;

    /*Date and time of record expired*/
    private final OffsetDateTime expiredAt;

    /**
     * Private, so every instance passes through Builder.build(), which is the only place initDate
     * and expiredAt get their values.
     */
    private CookieAuthTokenObject(Builder builder) {
        tokenValue = builder.tokenValue;
        username = builder.username;
        maxAge = builder.maxAge;
        jmixSessionId = builder.jmixSessionId;
        initDate = builder.initDate;
        expiredAt = builder.expiredAt;
    }

    /**
     * Shortcut for the public Builder constructor; the two arguments are the ones build() will
     * insist on.
     */
    public static Builder builder(String tokenValue, String username) {
        return new Builder(tokenValue, username);
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public String getUsername() {
        return username;
    }

    public String getJmixSessionId() {
        return jmixSessionId;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public OffsetDateTime getInitDate() {
        return initDate;
    }

    public OffsetDateTime getExpiredAt() {
        return expiredAt;
    }

    public static class Builder {

        private final String tokenValue;
        private final String username;
        private String jmixSessionId;
        private Integer maxAge;
        private OffsetDateTime initDate;
        private OffsetDateTime expiredAt;

        public Builder(String tokenValue, String username) {
            this.tokenValue = tokenValue;
            this.username = username;
        }

        public Builder setJmixSessionId(String jmixSessionId) {
            this.jmixSessionId = jmixSessionId;
            return this;
        }

        public Builder setMaxAge(Integer maxAge) {
            this.maxAge = maxAge;
            return this;
        }

        public CookieAuthTokenObject build() {
            // Both required strings are checked before any timestamp is taken, so a rejected
            // builder leaves its dates untouched.
            Preconditions.checkNotEmptyString(tokenValue, "Token value is required");
            Preconditions.checkNotEmptyString(username, "Username is required");
            // The creation time is read at build time, so calling build() twice on one builder
            // gives two objects with different initDate values.
            this.initDate = OffsetDateTime.now();
            if (maxAge != null) {
                // Expiry is initDate plus maxAge seconds; with maxAge 3600 it falls one hour after
                // build(), and a null maxAge leaves expiredAt null.
                this.expiredAt = initDate.plusSeconds(maxAge);
            }
            return new CookieAuthTokenObject(this);
        }
    }
}
