package io.jmix.webdav;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Stand-in for the WebDAV core module settings, bound to jmix.webdav.*.
 */
@ConfigurationProperties(prefix = "jmix.webdav")
public class WebdavProperties {

    /**
     * Sign-in of the /webdav chain: basic, digest or cookie.
     */
    private String authenticationMethod = "basic";

    /**
     * Whether a document uploaded without the versioning parameter keeps its versions.
     */
    private boolean versioningEnabled = true;

    /**
     * Name of the file storage for uploads; the default storage when empty.
     */
    private String fileStorage;

    /**
     * Name of the cookie that carries the cookie sign-in token.
     */
    private String cookieName = "WEBDAV_TOKEN";

    /**
     * Lifetime of a cookie sign-in token, in seconds.
     */
    private Integer cookieMaxAge = 3600;

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    public boolean isVersioningEnabled() {
        return versioningEnabled;
    }

    public void setVersioningEnabled(boolean versioningEnabled) {
        this.versioningEnabled = versioningEnabled;
    }

    public String getFileStorage() {
        return fileStorage;
    }

    public void setFileStorage(String fileStorage) {
        this.fileStorage = fileStorage;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public Integer getCookieMaxAge() {
        return cookieMaxAge;
    }

    public void setCookieMaxAge(Integer cookieMaxAge) {
        this.cookieMaxAge = cookieMaxAge;
    }
}
