package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a missing document or version.
 */
public class WebdavDocumentNotFoundException extends WebdavException {

    public WebdavDocumentNotFoundException(WebdavCause webdavCause) {
        super(webdavCause);
    }

    public WebdavDocumentNotFoundException(WebdavCause webdavCause, String message) {
        super(webdavCause, message);
    }
}
