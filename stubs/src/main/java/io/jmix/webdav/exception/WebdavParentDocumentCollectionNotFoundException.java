package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure for a missing parent collection.
 */
public class WebdavParentDocumentCollectionNotFoundException extends WebdavException {

    public WebdavParentDocumentCollectionNotFoundException(WebdavCause webdavCause) {
        super(webdavCause);
    }
}
