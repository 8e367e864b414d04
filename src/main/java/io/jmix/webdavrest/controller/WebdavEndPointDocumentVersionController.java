/*
 * Serves read-only WebDAV requests on one concrete document version, addressed by version id and
 * an encoded file name. Model attributes build the ResourceUri from the request URL and the
 * ResourceName by decoding the name segment with WebdavTools. OPTIONS, PROPFIND and GET go through
 * the same delegates as the document controller, but look up the version by its own id instead of
 * taking the latest one. LOCK, UNLOCK and PUT throw WebdavResourceLockedException with
 * METHOD_IS_NOT_SUPPORTED on every call, so no version can be changed through this endpoint.
 */
package io.jmix.webdavrest.controller;

import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavResourceLockedException;
import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.annotation.LockMapping;
import io.jmix.webdavrest.annotation.OptionsMapping;
import io.jmix.webdavrest.annotation.PropFindMapping;
import io.jmix.webdavrest.annotation.UnLockMapping;
import io.jmix.webdavrest.dto.LockInfoWithResourceUri;
import io.jmix.webdavrest.dto.PropFindMultipleResponseObject;
import io.jmix.webdavrest.dto.PropFindPropertiesList;
import io.jmix.webdavrest.dto.ResourceName;
import io.jmix.webdavrest.dto.ResourceUri;
import io.jmix.webdavrest.method.GetMethodDelegate;
import io.jmix.webdavrest.method.OptionsMethodDelegate;
import io.jmix.webdavrest.method.PropFindMethodDelegate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
 * Controller is used to serve WebDAV version read only requests to a document resource.
 */
@Controller
@RequestMapping(path = {
        "/webdav/version/{versionId}/{resourceNameWithVer:.+}"
})
public class WebdavEndPointDocumentVersionController {

    protected WebApplicationContext webApplicationContext;
    protected WebdavDocumentVersionsManagementService documentVersionsService;
    // Used only to decode the file name segment.
    protected WebdavTools wt;

    public WebdavEndPointDocumentVersionController(WebApplicationContext webApplicationContext,
                                                   WebdavDocumentVersionsManagementService documentVersionsService,
                                                   WebdavTools wt) {
        this.webApplicationContext = webApplicationContext;
        this.documentVersionsService = documentVersionsService;
        this.wt = wt;
    }

    @ModelAttribute("resourceUri")
    public ResourceUri getResourceUri(HttpServletRequest request) {
        // Built the same way as in the document controller: the full request URL without its query
        // string.
        return new ResourceUri(URI.create(String.valueOf(request.getRequestURL())));
    }

    @ModelAttribute("resourceName")
    public ResourceName getResourceName(@PathVariable String resourceNameWithVer) {
        // The only mapped path carries the name segment, so it is always present; it is decoded
        // before wrapping and uses the single-argument ResourceName constructor.
        return new ResourceName(wt.decodeFileName(resourceNameWithVer));
    }

    @OptionsMapping
    public void retrieveOptions(@PathVariable UUID versionId, @ModelAttribute ResourceName resourceName, HttpServletResponse response) {

        // Passes the version id where the document controller passes a document id, paired with
        // the concrete-version lookup.
        withWebContextBean(OptionsMethodDelegate.class, b -> b.processing(versionId, resourceName, response,
                documentVersionsService::retrieveConcreteVersionByWebdavDocumentVersionIdNN)
        );
    }

    @PropFindMapping
    public ResponseEntity<PropFindMultipleResponseObject> retrieveMetadata(@ModelAttribute ResourceUri resourceUri,
                                                                           @PathVariable UUID versionId,
                                                                           @ModelAttribute ResourceName resourceName,
                                                                           @RequestBody PropFindPropertiesList requestProperties) {
        // The PROPFIND body is required, and metadata comes from the version that the version id
        // names.
        return withWebContextBean(PropFindMethodDelegate.class, b -> b.processing(resourceUri, versionId, resourceName, requestProperties,
                documentVersionsService::retrieveConcreteVersionByWebdavDocumentVersionIdNN)
        );
    }

    @GetMapping
    public ResponseEntity<Resource> retrieveResource(@PathVariable UUID versionId,
                                                     @RequestHeader(name = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatchHeader,
                                                     @ModelAttribute ResourceName resourceName) {
        // The If-None-Match value is forwarded as null when the header is absent.
        return withWebContextBean(GetMethodDelegate.class, b -> b.processing(
                versionId,
                ifNoneMatchHeader,
                resourceName,
                documentVersionsService::retrieveConcreteVersionByWebdavDocumentVersionIdNN
        ));
    }

    @LockMapping
    public ResponseEntity<LockInfoWithResourceUri> lockResource() {
        // The handler binds no parameters, so the request's headers and body are never read before
        // the exception.
        throw new WebdavResourceLockedException(WebdavCause.METHOD_IS_NOT_SUPPORTED);
    }

    @UnLockMapping
    public ResponseEntity<Void> unlockResource() {
        throw new WebdavResourceLockedException(WebdavCause.METHOD_IS_NOT_SUPPORTED);
    }

    // PUT is refused the same way, so uploads cannot target a version URL.
    @PutMapping
    public void updateResource() {
        throw new WebdavResourceLockedException(WebdavCause.METHOD_IS_NOT_SUPPORTED);
    }

    // getBean throws if the context holds no bean of the type, or more than one; the function's
    // result is returned unchanged.
    protected <T, R> R withWebContextBean(Class<T> beanClass, Function<? super T, ? extends R> applier) {
        T bean = webApplicationContext.getBean(beanClass);
        return applier.apply(bean);
    }
}
