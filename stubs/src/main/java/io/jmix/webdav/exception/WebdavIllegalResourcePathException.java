package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a path that names no resource.
 */
public class WebdavIllegalResourcePathException extends WebdavException {

    public WebdavIllegalResourcePathException(WebdavCause webdavCause) {
        super(webdavCause);
    }

    public WebdavIllegalResourcePathException(WebdavCause webdavCause, Throwable cause) {
        super(webdavCause, cause);
    }
}
