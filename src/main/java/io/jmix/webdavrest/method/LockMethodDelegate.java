package io.jmix.webdavrest.method;

import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdavrest.dto.LockInfoWithResourceUri;
import io.jmix.webdavrest.dto.LockRequestPredicate;
import io.jmix.webdavrest.dto.ResourceUri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/*
 * Lock method delegate class
 *
 */
@Component
public class LockMethodDelegate {

    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavLockSupport lockSupport;

    public LockMethodDelegate(WebdavDocumentsManagementService documentsManagementService, WebdavLockSupport lockSupport) {
        this.documentsManagementService = documentsManagementService;
        this.lockSupport = lockSupport;
    }

    public ResponseEntity<LockInfoWithResourceUri> processing(ResourceUri resourceUri, String headerIf,
                                                              LockRequestPredicate lockRequestPredicate) {
        final WebdavDocument webdavDocument = documentsManagementService
                .retrieveDocumentByWebdavDocumentUriNN(resourceUri.getUri());
        return processing(resourceUri, webdavDocument.getId(), headerIf, lockRequestPredicate);
    }

    /**
     * Takes the current user's exclusive write lock. A refresh, a request with no body and an If
     * header, gets back the lock the user already holds, since the documents service hands an
     * owner's lock back unchanged. The owner written is the body's, else the lock holder's name.
     */
    public ResponseEntity<LockInfoWithResourceUri> processing(ResourceUri resourceUri, UUID resourceId, String headerIf,
                                                              LockRequestPredicate lockRequestPredicate) {
        final WebdavDocument webdavDocument = documentsManagementService.lockDocumentByWebdavDocumentId(resourceId);
        final String owner = lockRequestPredicate != null && lockRequestPredicate.getOwner() != null
                ? lockRequestPredicate.getOwner()
                : webdavDocument.getLockOwner();

        return ResponseEntity.ok()
                .header("Lock-Token", "<" + webdavDocument.getLockToken() + ">")
                .contentType(new MediaType("application", "xml", StandardCharsets.UTF_8))
                .body(new LockInfoWithResourceUri(lockSupport.activeLock(webdavDocument, owner), resourceUri.getUri()));
    }
}
