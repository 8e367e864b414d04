package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's base failure, carrying its cause.
 */
public class WebdavException extends RuntimeException {

    private final WebdavCause webdavCause;

    public WebdavException(WebdavCause webdavCause) {
        this(webdavCause, null, null);
    }

    public WebdavException(WebdavCause webdavCause, String message) {
        this(webdavCause, message, null);
    }

    public WebdavException(WebdavCause webdavCause, Throwable cause) {
        this(webdavCause, null, cause);
    }

    protected WebdavException(WebdavCause webdavCause, String message, Throwable cause) {
        super(message != null || webdavCause == null ? message : webdavCause.getDescription(), cause);
        this.webdavCause = webdavCause;
    }

    public WebdavCause getWebdavCause() {
        return webdavCause;
    }
}
