package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure inside the server.
 */
public class WebdavInternalServerErrorException extends WebdavException {

    public WebdavInternalServerErrorException(WebdavCause webdavCause, Throwable cause) {
        super(webdavCause, cause);
    }
}
