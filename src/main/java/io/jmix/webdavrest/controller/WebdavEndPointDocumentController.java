/*
 * Serves WebDAV requests on a document addressed by its id, optionally followed by a file name
 * segment. Before each handler, two @ModelAttribute methods build the ResourceUri from the request
 * URL and the ResourceName from the optional name segment. Each handler fetches its delegate bean
 * from the web application context through withWebContextBean and hands it the bound request data.
 * The OPTIONS, PROPFIND and GET handlers also pass a lookup of the document's last version by id,
 * while LOCK, UNLOCK and PUT pass only identifiers, headers or the body.
 */
package io.jmix.webdavrest.controller;

import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdavrest.annotation.LockMapping;
import io.jmix.webdavrest.annotation.OptionsMapping;
import io.jmix.webdavrest.annotation.PropFindMapping;
import io.jmix.webdavrest.annotation.UnLockMapping;
import io.jmix.webdavrest.dto.LockInfoWithResourceUri;
import io.jmix.webdavrest.dto.LockRequestPredicate;
import io.jmix.webdavrest.dto.PropFindMultipleResponseObject;
import io.jmix.webdavrest.dto.PropFindPropertiesList;
import io.jmix.webdavrest.dto.ResourceName;
import io.jmix.webdavrest.dto.ResourceUri;
import io.jmix.webdavrest.method.GetMethodDelegate;
import io.jmix.webdavrest.method.LockMethodDelegate;
import io.jmix.webdavrest.method.OptionsMethodDelegate;
import io.jmix.webdavrest.method.PropFindMethodDelegate;
import io.jmix.webdavrest.method.PutMethodDelegate;
import io.jmix.webdavrest.method.UnlockMethodDelegate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URI;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;

/**
 * Controller is used to serve WebDAV requests to a document resource.
 */
@Controller
@RequestMapping(path = {
        "/webdav/document/{resourceId}/{resourceName:.+}",
        "/webdav/document/{resourceId}"
})
public class WebdavEndPointDocumentController {

    // Source of the delegate beans, queried again on every request.
    protected WebApplicationContext webApplicationContext;
    // Provides the last-version lookup passed to the read handlers.
    protected WebdavDocumentVersionsManagementService documentVersionsService;

    public WebdavEndPointDocumentController(WebApplicationContext webApplicationContext,
                                            WebdavDocumentVersionsManagementService documentVersionsService) {
        this.webApplicationContext = webApplicationContext;
        this.documentVersionsService = documentVersionsService;
    }

    @ModelAttribute("resourceUri")
    public ResourceUri getResourceUri(HttpServletRequest request) {
        // getRequestURL gives scheme, host, port and path without the query string; URI.create
        // throws IllegalArgumentException if that text is not a valid URI.
        return new ResourceUri(URI.create(String.valueOf(request.getRequestURL())));
    }

    @ModelAttribute("resourceName")
    public ResourceName getResourceName(@PathVariable(required = false) String resourceName) {
        // The flag is true exactly when the request used the id-only path, because only then is
        // the name variable absent and null.
        return new ResourceName(resourceName, resourceName == null);
    }

    @OptionsMapping
    public void retrieveOptions(@PathVariable UUID resourceId,
                                @ModelAttribute ResourceName resourceName,
                                HttpServletResponse response) {
        // The delegate receives the response object directly, and the value the lambda yields is
        // discarded.
        withWebContextBean(OptionsMethodDelegate.class, b -> b
                .processing(resourceId, resourceName, response,
                        documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN)
        );
    }

    @PropFindMapping
    public ResponseEntity<PropFindMultipleResponseObject> retrieveMetadata(@ModelAttribute ResourceUri resourceUri,
                                                                           @PathVariable UUID resourceId,
                                                                           @ModelAttribute ResourceName resourceName,
                                                                           @RequestBody PropFindPropertiesList requestProperties) {
        // The PROPFIND body is required, so Spring rejects a request that has none before this
        // handler runs.
        return withWebContextBean(PropFindMethodDelegate.class, b -> b.processing(
                resourceUri, resourceId, resourceName, requestProperties,
                documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN)
        );
    }

    @GetMapping
    public ResponseEntity<Resource> retrieveResource(@PathVariable UUID resourceId,
                                                     @RequestHeader(name = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatchHeader,
                                                     @ModelAttribute ResourceName resourceName) {
        // The If-None-Match value is null when the header is absent and is forwarded unchanged.
        return withWebContextBean(GetMethodDelegate.class, b -> b.processing(
                resourceId,
                ifNoneMatchHeader,
                resourceName,
                documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN
        ));
    }

    @LockMapping
    public ResponseEntity<LockInfoWithResourceUri> lockResource(@ModelAttribute ResourceUri resourceUri,
                                                                @PathVariable UUID resourceId,
                                                                @RequestHeader(name = "If", required = false) String headerIf,
                                                                @RequestBody(required = false) LockRequestPredicate lockRequestPredicate) {
        // Both the If header and the lock body are optional and arrive as null when missing, and
        // no version lookup is passed here.
        return withWebContextBean(LockMethodDelegate.class, b -> b.processing(resourceUri, resourceId, headerIf, lockRequestPredicate));
    }

    @UnLockMapping
    public ResponseEntity<Void> unlockResource(@PathVariable UUID resourceId,
                                               @RequestHeader(name = "Lock-Token") String lockTokenHeader) {
        // The required Lock-Token header makes Spring reject a request without it, yet only the
        // resource id reaches the delegate.
        return withWebContextBean(UnlockMethodDelegate.class, b -> b.processing(resourceId));
    }

    // The name is bound as a required raw path variable rather than through the ResourceName model
    // attribute.
    @PutMapping
    public void updateResource(@PathVariable UUID resourceId,
                               @PathVariable String resourceName,
                               InputStream requestBody,
                               HttpServletResponse response) {
        withWebContextBean(PutMethodDelegate.class, b -> b.processing(resourceId, resourceName, requestBody));
        // The 201 status is set only after the delegate returns normally; an exception from it
        // skips this line.
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    // getBean throws if the context holds no bean of the type, or more than one; the function's
    // result is returned unchanged.
    protected <T, R> R withWebContextBean(Class<T> beanClass, Function<? super T, ? extends R> applier) {
        T bean = webApplicationContext.getBean(beanClass);
        return applier.apply(bean);
    }
}
