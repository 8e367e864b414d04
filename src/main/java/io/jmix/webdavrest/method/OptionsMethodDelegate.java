/*
 * Answers OPTIONS by setting the Dav, MS-Author-Via and Allow headers and returning the Allow
 * value. The path variant picks the collection or document list. The id variant first checks the
 * loaded version and always offers DOCUMENT_BY_ID_METHODS. Both end in writeHeaders, so every
 * answer carries the same three headers.
 */
package io.jmix.webdavrest.method;

import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdavrest.dto.ResourceName;
import io.jmix.webdavrest.dto.ResourceUri;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.UUID;
import java.util.function.BiFunction;

import org.springframework.stereotype.Component;

/*
 * Options method delegate class
 *
 */
@Component
public class OptionsMethodDelegate {

    /**
     * Collections leave out GET, HEAD, PUT, LOCK and UNLOCK, which only apply to document content.
     */
    protected static final String COLLECTION_METHODS = "OPTIONS,PROPFIND,PROPPATCH,MKCOL,COPY,MOVE,DELETE";
    protected static final String DOCUMENT_METHODS = "OPTIONS,GET,HEAD,PUT,DELETE,COPY,MOVE,PROPFIND,PROPPATCH,LOCK,UNLOCK";
    /**
     * The methods that the document, version and token-document endpoints map.
     */
    protected static final String DOCUMENT_BY_ID_METHODS = "OPTIONS,GET,HEAD,PUT,PROPFIND,LOCK,UNLOCK";

    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavPreconditions wp;

    public OptionsMethodDelegate(WebdavDocumentsManagementService documentsManagementService, WebdavPreconditions wp) {
        this.documentsManagementService = documentsManagementService;
        this.wp = wp;
    }

    /**
     * The root "/" is a collection; any other path must name a document. Returns the Allow list.
     */
    public String processing(ResourceUri resourceUri, HttpServletResponse response) {
        final URI resourcePath = resourceUri.getUri();
        // The root is matched on the uri's string form, so it needs no stored document and no
        // lookup.
        final boolean collection = "/".equals(String.valueOf(resourcePath))
                || documentsManagementService.retrieveDocumentByWebdavDocumentUriNN(resourcePath).isCollection();
        return writeHeaders(response, collection ? COLLECTION_METHODS : DOCUMENT_METHODS);
    }

    /**
     * The loader's version must exist and, for a request with a name, carry that file name.
     */
    public String processing(UUID resourceId, ResourceName resourceName, HttpServletResponse response,
                             BiFunction<? super UUID, String, ? extends WebdavDocumentVersion> loader) {
        final WebdavDocumentVersion documentVersion = loader.apply(resourceId, "options-method-fetchPlan");
        wp.checkEntityNonNull(documentVersion);
        // A request without a name skips the file name check, so any file name on the version
        // passes.
        if (!resourceName.isCollection()) {
            wp.checkThatFilenameEqualsResourceName(documentVersion.getFileReference().getFileName(), resourceName.getName());
        }
        return writeHeaders(response, DOCUMENT_BY_ID_METHODS);
    }

    protected String writeHeaders(HttpServletResponse response, String allowedMethods) {
        // Dav 1,2 advertises class 1 and class 2 compliance; class 2 is the one covering LOCK and
        // UNLOCK.
        response.addHeader("Dav", "1,2");
        response.addHeader("MS-Author-Via", "DAV");
        response.addHeader("Allow", allowedMethods);
        // Callers get back the same value that the Allow header carries.
        return allowedMethods;
    }
}
