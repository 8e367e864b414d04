package io.jmix.webdav.dto;

/**
 * Stand-in for the WebDAV core module's url of a document or version.
 */
public class WebdavUrl {

    protected final String url;

    public WebdavUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
