package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for unlocking a resource that is not locked.
 */
public class WebdavResourceNotLockedException extends WebdavException {

    public WebdavResourceNotLockedException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
