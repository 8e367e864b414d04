package io.jmix.webdavrest.method;

import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdavrest.dto.ResourceUri;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/*
 * Move method delegate class
 *
 */
@Component
public class MoveMethodDelegate {

    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavPreconditions webdavPreconditions;

    public MoveMethodDelegate(WebdavDocumentsManagementService documentsManagementService, WebdavPreconditions webdavPreconditions) {
        this.documentsManagementService = documentsManagementService;
        this.webdavPreconditions = webdavPreconditions;
    }

    /**
     * As a copy does: 204 when the destination existed before and 201 when it did not, overwrite
     * unless the header is exactly "F". A move always takes everything a collection holds, so the
     * depth is not read.
     */
    public ResponseEntity<Void> processing(ResourceUri resourceUri, ResourceUri destinationUri, String overwrite, String depth) {
        URI destinationResourcePath = destinationUri.getUri();

        WebdavDocument sourceDocument = documentsManagementService.retrieveDocumentByWebdavDocumentUriNN(resourceUri.getUri());
        WebdavDocument destinationDocument = documentsManagementService.retrieveDocumentByWebdavDocumentUri(destinationResourcePath);

        documentsManagementService.moveWebdavDocument(sourceDocument, destinationResourcePath, !StringUtils.equals(overwrite, "F"));

        return webdavPreconditions.doesDocumentExist(destinationDocument)
                ? ResponseEntity.status(HttpStatus.NO_CONTENT).build()
                : ResponseEntity.status(HttpStatus.CREATED).build();
    }
}
