package io.jmix.webdav.service;

import io.jmix.webdav.dto.WebdavUrl;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;

import java.util.UUID;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stand-in for the WebDAV core module's url service: /webdav/document/{id}/{name} and
 * /webdav/version/{versionId}/{name} on the current request's base url; null for an unknown id.
 */
@Service
public class WebdavUrlManagementService {

    protected WebdavDocumentsManagementService documentsService;
    protected WebdavDocumentVersionsManagementService versionsService;

    public WebdavUrlManagementService(WebdavDocumentsManagementService documentsService,
                                      WebdavDocumentVersionsManagementService versionsService) {
        this.documentsService = documentsService;
        this.versionsService = versionsService;
    }

    @Nullable
    public WebdavUrl retrieveDocumentUrlByWebdavDocumentId(UUID documentId) {
        WebdavDocument document = documentsService.retrieveDocumentByWebdavDocumentId(documentId);
        return document == null ? null : createUrl("document", documentId, document.getName());
    }

    @Nullable
    public WebdavUrl retrieveLastVersionUrlByWebdavDocumentId(UUID documentId) {
        return createVersionUrl(versionsService.retrieveLastVersionByWebdavDocumentId(documentId, "_base"));
    }

    @Nullable
    public WebdavUrl retrieveConcreteVersionUrlByWebdavDocumentVersionId(UUID versionId) {
        return createVersionUrl(versionsService.retrieveConcreteVersionByWebdavDocumentVersionId(versionId));
    }

    @Nullable
    protected WebdavUrl createVersionUrl(@Nullable WebdavDocumentVersion version) {
        return version == null ? null : createUrl("version", version.getId(), version.getFileReference().getFileName());
    }

    protected WebdavUrl createUrl(String endpoint, UUID id, String name) {
        return new WebdavUrl(ServletUriComponentsBuilder.fromCurrentContextPath()
                .pathSegment("webdav", endpoint, id.toString(), name)
                .toUriString());
    }
}
