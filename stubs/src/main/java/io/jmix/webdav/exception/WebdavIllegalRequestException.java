package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a malformed request.
 */
public class WebdavIllegalRequestException extends WebdavException {

    public WebdavIllegalRequestException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
