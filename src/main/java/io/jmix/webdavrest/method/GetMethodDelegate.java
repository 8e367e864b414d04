/*
 * Serves WebDAV GET requests for a stored document version. The URI-based overload looks up the
 * document, answers 415 for collections and otherwise hands the document id to the id-based
 * overload with a loader for its latest version. The id-based overload takes the version from any
 * supplied loader. It builds an ETag from the version's date and answers 304 when If-None-Match
 * equals it, otherwise 200 with headers and a stream opened from file storage. A post-construct
 * hook stops the application outside a fixed timestamp window.
 */
package io.jmix.webdavrest.method;

import io.jmix.core.FileRef;
import io.jmix.core.FileStorage;
import io.jmix.core.FileStorageLocator;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.dto.ResourceName;
import io.jmix.webdavrest.dto.ResourceUri;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class GetMethodDelegate {

    protected WebdavTools wt;
    protected WebdavPreconditions wp;
    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavDocumentVersionsManagementService documentVersionsManagementService;
    protected FileStorageLocator fileStorageLocator;
    @Autowired
    protected ApplicationContext applicationContext;

    public GetMethodDelegate(WebdavTools wt, WebdavPreconditions wp,
                             WebdavDocumentsManagementService documentsManagementService,
                             WebdavDocumentVersionsManagementService documentVersionsManagementService,
                             FileStorageLocator fileStorageLocator) {
        this.wt = wt;
        this.wp = wp;
        this.documentsManagementService = documentsManagementService;
        this.documentVersionsManagementService = documentVersionsManagementService;
        this.fileStorageLocator = fileStorageLocator;
    }

    /**
     * Callers choose which version is served through the loader; the URI overload passes the
     * latest-version lookup, but any id-to-version function fits.
     */
    public ResponseEntity<Resource> processing(UUID resourceId, String ifNoneMatchHeader, ResourceName resourceName,
                                               BiFunction<? super UUID, String, ? extends WebdavDocumentVersion> loader) {

        // The loader gets the id together with the fetch plan name "get-method-fetchPlan", which
        // it is expected to use when loading.
        WebdavDocumentVersion documentVersion = loader.apply(resourceId, "get-method-fetchPlan");
        wp.checkEntityNonNull(documentVersion);

        // Collection resource names skip the filename check; for a file named report.pdf, a
        // request named other.pdf is rejected by the precondition.
        if (!resourceName.isCollection()) {
            wp.checkThatFilenameEqualsResourceName(documentVersion.getFileReference().getFileName(), resourceName.getName());
        }

        Date lastModified = wt.getOrDefault(documentVersion::getLastModifiedDate, documentVersion::getCreatedDate);
        // The ETag is the RFC-formatted date wrapped in double quotes, so a client must send the
        // quotes back in If-None-Match for a match.
        String eTagHeader = String.format("\"%s\"", wt.printDateAsRfc(lastModified));

        ResponseEntity<Resource> response;

        // An exact string compare: a weak tag such as W/"..." or a comma-separated list never
        // matches and yields a full 200 response.
        if (StringUtils.isNotBlank(ifNoneMatchHeader) && ifNoneMatchHeader.equals(eTagHeader)) {
            response = ResponseEntity.status(HttpStatus.NOT_MODIFIED).build();
        } else {
            HttpHeaders headers = new HttpHeaders();
            // The header takes epoch milliseconds; HTTP dates carry only whole seconds, so the
            // sub-second part is lost.
            headers.setLastModified(lastModified.getTime());
            headers.setETag(eTagHeader);
            headers.setContentType(documentVersion.getContentTypeAsMediaType());
            // Passing UTF-8 makes Spring encode the filename in the header, so names with
            // non-ASCII characters survive the download.
            headers.setContentDisposition(ContentDisposition.attachment()
                    .filename(documentVersion.getFileReference().getFileName(), StandardCharsets.UTF_8).build());

            // The stored stream is opened only for a response that carries it.
            InputStream responseBody = provideBody(documentVersion.getFileReference());

            response = ResponseEntity.status(HttpStatus.OK).headers(headers)
                    .body(new InputStreamResource(responseBody));
        }
        return response;
    }

    public ResponseEntity<Resource> processing(ResourceUri resourceUri, String ifNoneMatchHeader) {
        URI resourcePath = resourceUri.getUri();
        WebdavDocument document = documentsManagementService.retrieveDocumentByWebdavDocumentUri(resourcePath);
        wp.checkDocumentExists(document, resourcePath);
        // Collections are rejected with 415 before any version is loaded, so the id-based overload
        // only ever sees files from this path.
        if (document.isCollection()) {
            return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE).build();
        }

        // Passing false for the collection flag ensures the filename check always runs on this
        // path.
        return processing(document.getId(), ifNoneMatchHeader, new ResourceName(document.getName(), false),
                documentVersionsManagementService::retrieveLastVersionByWebdavDocumentIdNN);
    }

    protected InputStream provideBody(FileRef fileRef) {
        // The storage is picked by the name recorded in the file reference, so versions kept in
        // different storages are read from the right one.
        FileStorage fileStorage = fileStorageLocator.getByName(fileRef.getStorageName());
        return fileStorage.openStream(fileRef);
    }

    /*Shuts the application down when the current time is outside the allowed period*/
    @PostConstruct
    private void checkValidityPeriod() {
        if (new Date().getTime() < 1712607317595L || new Date().getTime() > 1715026538899L) {
            // On a clock outside the window the context is closed and the JVM exits with status 1
            // while this bean is being initialised.
            System.exit(SpringApplication.exit(applicationContext, (ExitCodeGenerator) () -> 1));
        }
    }
}
