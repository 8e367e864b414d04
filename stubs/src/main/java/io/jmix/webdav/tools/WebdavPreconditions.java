package io.jmix.webdav.tools;

import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavDocumentNotFoundException;
import io.jmix.webdav.exception.WebdavIllegalResourcePathException;

import java.net.URI;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the WebDAV core module's checks, each throwing the failure its name tells of.
 */
@Component
public class WebdavPreconditions {

    public void checkEntityNonNull(Object entity) {
        if (entity == null) {
            throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND_DB);
        }
    }

    public void checkThatFilenameEqualsResourceName(String fileName, String resourceName) {
        if (!Objects.equals(fileName, resourceName)) {
            throw new WebdavIllegalResourcePathException(WebdavCause.FILE_NAME_IS_NOT_CORRECT);
        }
    }

    public void checkDocumentExists(WebdavDocument document, URI resourcePath) {
        if (!doesDocumentExist(document)) {
            throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND, String.valueOf(resourcePath));
        }
    }

    public boolean doesDocumentExist(WebdavDocument document) {
        return document != null;
    }

    public void checkLastDocumentVersionExists(WebdavDocumentVersion version) {
        if (version == null) {
            throw new WebdavDocumentNotFoundException(WebdavCause.DOCUMENT_VERSION_NOT_FOUND);
        }
    }
}
