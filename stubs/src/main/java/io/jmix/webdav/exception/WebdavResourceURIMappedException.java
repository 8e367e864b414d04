package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a path that is already taken.
 */
public class WebdavResourceURIMappedException extends WebdavException {

    public WebdavResourceURIMappedException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
