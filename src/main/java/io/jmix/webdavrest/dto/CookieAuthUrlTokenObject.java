package io.jmix.webdavrest.dto;

/**
 * Immutable holder of a URL token. Unlike CookieAuthTokenObject it checks nothing, so any of the
 * three values may be null or empty.
 */
public class CookieAuthUrlTokenObject {

    /*Value of cookie auth value*/
    private final String tokenValue;

    /*Username of request authenticated with jmixSessionId*/
    private final String username;

    /*Jmix session ID that was used for token generation*/
    private final String jmixSessionId;

    public CookieAuthUrlTokenObject(String tokenValue, String username, String jmixSessionId) {
        this.tokenValue = tokenValue;
        this.username = username;
        this.jmixSessionId = jmixSessionId;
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

}
