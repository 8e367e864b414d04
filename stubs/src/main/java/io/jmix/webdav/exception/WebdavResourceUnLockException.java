package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for unlocking another user's lock.
 */
public class WebdavResourceUnLockException extends WebdavException {

    public WebdavResourceUnLockException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
