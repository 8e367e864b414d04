package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a resource locked by another user.
 */
public class WebdavResourceLockedException extends WebdavException {

    public WebdavResourceLockedException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
