package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a request without the right to a resource.
 */
public class WebdavSecurityException extends WebdavException {

    public WebdavSecurityException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
