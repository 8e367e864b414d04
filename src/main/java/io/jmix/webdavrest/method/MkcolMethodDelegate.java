package io.jmix.webdavrest.method;

import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdavrest.dto.ResourceUri;

import org.springframework.stereotype.Component;

/*
 * Mkcol method delegate class
 *
 */
@Component
public class MkcolMethodDelegate {

    protected WebdavDocumentsManagementService documentsManagementService;

    public MkcolMethodDelegate(WebdavDocumentsManagementService documentsManagementService) {
        this.documentsManagementService = documentsManagementService;
    }

    /**
     * Creates the collection; the documents service refuses a taken path (405) and a missing
     * parent (409).
     */
    public WebdavDocument processing(ResourceUri resourceUri) {
        return documentsManagementService.createDocumentCollectionByWebdavDocumentUri(resourceUri.getUri());
    }
}
