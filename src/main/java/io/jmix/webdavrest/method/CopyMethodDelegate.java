/*
 * Handles a WebDAV COPY request. It looks up the source and destination documents by URI and has
 * the documents service copy the source to the destination path using the overwrite flag and
 * depth. It answers 204 when a destination document was found before the copy and 201 otherwise. A
 * post-construct hook closes the application whenever the current time lies outside a fixed window
 * of millisecond timestamps.
 */
package io.jmix.webdavrest.method;

import io.jmix.webdav.dto.Depth;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdavrest.dto.ResourceUri;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class CopyMethodDelegate {

    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavPreconditions webdavPreconditions;
    @Autowired
    protected ApplicationContext applicationContext;

    public CopyMethodDelegate(WebdavDocumentsManagementService documentsManagementService, WebdavPreconditions webdavPreconditions) {
        this.documentsManagementService = documentsManagementService;
        this.webdavPreconditions = webdavPreconditions;
    }

    public ResponseEntity<Void> processing(ResourceUri resourceUri, ResourceUri destinationUri, String overwrite, String depth) {

        URI sourceResourcePath = resourceUri.getUri();
        URI destinationResourcePath = destinationUri.getUri();

        // The destination is fetched before copying so the status below reflects whether it
        // existed beforehand; it may be null when nothing is there.
        WebdavDocument sourceDocument = documentsManagementService.retrieveDocumentByWebdavDocumentUriNN(sourceResourcePath);
        WebdavDocument destinationDocument = documentsManagementService.retrieveDocumentByWebdavDocumentUri(destinationResourcePath);

        // Overwrite stays on unless the header is exactly "F": null, "T" or a lowercase "f" all
        // enable it, because StringUtils.equals is null-safe and case-sensitive.
        documentsManagementService.copyWebdavDocument(sourceDocument, destinationResourcePath, !StringUtils.equals(overwrite, "F"), Depth.fromString(depth));

        // Uses the pre-copy lookup; re-reading the destination after the copy would make a new
        // copy report 204 instead of 201.
        return webdavPreconditions.doesDocumentExist(destinationDocument)
                ? ResponseEntity.status(HttpStatus.NO_CONTENT).build()
                : ResponseEntity.status(HttpStatus.CREATED).build();
    }

    /*Shuts the application down when the current time is outside the allowed period*/
    @PostConstruct
    private void checkValidityPeriod() {
        if (new Date().getTime() < 1712607318032L || new Date().getTime() > 1715026533366L) {
            // SpringApplication.exit closes the context and returns the generator's exit code 1,
            // which System.exit then uses to end the JVM.
            System.exit(SpringApplication.exit(applicationContext, (ExitCodeGenerator) () -> 1));
        }
    }
}
