package io.jmix.webdav.service;

import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.tools.WebdavPreconditions;

import java.util.UUID;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the WebDAV core module's version service, over the documents service's documents.
 */
@Service
public class WebdavDocumentVersionsManagementService {

    protected WebdavDocumentsManagementService documentsService;
    protected WebdavPreconditions wp;

    public WebdavDocumentVersionsManagementService(WebdavDocumentsManagementService documentsService,
                                                   WebdavPreconditions wp) {
        this.documentsService = documentsService;
        this.wp = wp;
    }

    /**
     * The fetch plan name goes unused in this stub, while the module's service loads the version
     * with it.
     */
    @Nullable
    public WebdavDocumentVersion retrieveLastVersionByWebdavDocumentId(UUID documentId, String fetchPlanName) {
        WebdavDocument document = documentsService.retrieveDocumentByWebdavDocumentId(documentId);
        return document == null || document.getVersions().isEmpty()
                ? null
                : document.getVersions().get(document.getVersions().size() - 1);
    }

    public WebdavDocumentVersion retrieveLastVersionByWebdavDocumentIdNN(UUID documentId, String fetchPlanName) {
        WebdavDocumentVersion version = retrieveLastVersionByWebdavDocumentId(documentId, fetchPlanName);
        wp.checkEntityNonNull(version);
        return version;
    }

    @Nullable
    public WebdavDocumentVersion retrieveConcreteVersionByWebdavDocumentVersionId(UUID versionId) {
        return documentsService.documents.values().stream()
                .flatMap(document -> document.getVersions().stream())
                .filter(version -> version.getId().equals(versionId))
                .findFirst()
                .orElse(null);
    }

    public WebdavDocumentVersion retrieveConcreteVersionByWebdavDocumentVersionIdNN(UUID versionId, String fetchPlanName) {
        WebdavDocumentVersion version = retrieveConcreteVersionByWebdavDocumentVersionId(versionId);
        wp.checkEntityNonNull(version);
        return version;
    }
}
