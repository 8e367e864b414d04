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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * WebdavEndPointTokenDocumentController processes WebDAV requests to a document addressed by
 * a session token, a document id and optionally a document name:
 * /webdav/{sessionToken}/document/{resourceId}/{resourceName}
 *
 * Requests are routed to the respective WebDAV method delegates using the last version of the document.
 *
 */
@Controller
@RequestMapping({"/webdav/{sessionToken}/document/{resourceId}/{resourceName:.+}",
        "/webdav/{sessionToken}/document/{resourceId}"
})
public class WebdavEndPointTokenDocumentController {

    private static final Logger log = LoggerFactory.getLogger(WebdavEndPointTokenDocumentController.class);
    // Matches the shortest segment between "/webdav/" and "document/", trailing slash included,
    // which is the session token. Both sides are lookarounds, so removing the match keeps
    // "/webdav/" and "document/".
    private static final Pattern PATTERN = Pattern.compile("(?<=/webdav/)(.+?/)(?=document/)");

    protected WebApplicationContext webApplicationContext;
    protected WebdavDocumentVersionsManagementService documentVersionsService;

    public WebdavEndPointTokenDocumentController(WebApplicationContext webApplicationContext,
                                                 WebdavDocumentVersionsManagementService documentVersionsService) {
        this.webApplicationContext = webApplicationContext;
        this.documentVersionsService = documentVersionsService;
    }

    /**
     * remove a token from the uri path
     * @param request httpServletRequest object
     * @return document resource uri
     */
    @ModelAttribute("resourceUri")
    public ResourceUri getResourceUri(HttpServletRequest request) {
        String url = request.getRequestURL().toString();
        Matcher matcher = PATTERN.matcher(url);
        if (matcher.find()) {
            url = matcher.replaceFirst("");
        }
        return new ResourceUri(URI.create(url));
    }

    /**
     * Create a document name object
     * @param resourceName could be null if a document name is not specified in the uri
     * @return document name object
     */
    @ModelAttribute("resourceName")
    public ResourceName getResourceName(@PathVariable(required = false) String resourceName) {
        // The second argument is true exactly when the uri has no name segment.
        return new ResourceName(resourceName, resourceName == null);
    }

    /**
     * Process Options Webdav request
     * @param resourceId uuid id of document
     * @param resourceName name of document
     * @param response httpServletResponse object
     *
     */
    @OptionsMapping
    public void retrieveOptions(@PathVariable UUID resourceId,
                                @ModelAttribute ResourceName resourceName,
                                HttpServletResponse response) {
        // The delegates receive the version lookup as a function, so every handler here works on
        // the last version of the document.
        withWebContextBean(OptionsMethodDelegate.class, b ->
                b.processing(resourceId, resourceName, response,
                        documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN));
    }

    /**
     *
     * @param resourceUri document resource uri
     * @param resourceId uuid id of document
     * @param resourceName name of document
     * @param requestProperties request properties
     * @return response message
     */
    @PropFindMapping
    public ResponseEntity<PropFindMultipleResponseObject> retrieveMetadata(@ModelAttribute ResourceUri resourceUri,
                                                                           @PathVariable UUID resourceId,
                                                                           @ModelAttribute ResourceName resourceName,
                                                                           @RequestBody PropFindPropertiesList requestProperties) {
        // Unlike the files endpoint, a PROPFIND body is required here and Depth is not read.
        return withWebContextBean(PropFindMethodDelegate.class, b -> b.processing(resourceUri, resourceId, resourceName,
                requestProperties, documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN));
    }

    /**
     * Processes a get  Webdav request
     * @param resourceId uuid id of document
     * @param ifNoneMatchHeader if-none-match header
     * @param resourceName name of document
     * @return document content
     */
    @GetMapping
    public ResponseEntity<Resource> retrieveResource(@PathVariable UUID resourceId,
                                                     @RequestHeader(name = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatchHeader,
                                                     @ModelAttribute ResourceName resourceName) {
        // Spring's own GetMapping is used here, not the webdavrest annotation used by the other
        // handlers.
        return withWebContextBean(GetMethodDelegate.class, b -> b.processing(resourceId, ifNoneMatchHeader, resourceName,
                documentVersionsService::retrieveLastVersionByWebdavDocumentIdNN));
    }

    /**
     *
     * @param resourceUri document resource uri
     * @param resourceId uuid id of document
     * @param headerIf If request method header
     * @param lockRequestPredicate lock request body, may be absent
     * @return response message
     */
    @LockMapping
    public ResponseEntity<LockInfoWithResourceUri> lockResource(@ModelAttribute ResourceUri resourceUri,
                                                                @PathVariable UUID resourceId,
                                                                @RequestHeader(name = "If", required = false) String headerIf,
                                                                @RequestBody(required = false) LockRequestPredicate lockRequestPredicate) {
        // Locks are taken by document id; the resource uri, without its token, goes into the
        // response.
        return withWebContextBean(LockMethodDelegate.class, b -> b.processing(resourceUri, resourceId, headerIf, lockRequestPredicate));
    }

    /**
     * Webdav unlock method request processor
     * @param resourceId uuid id of document
     * @param lockTokenHeader lock token header
     * @return response message
     */

    @UnLockMapping
    public ResponseEntity<Void> unlockResource(@PathVariable UUID resourceId,
                                               @RequestHeader(name = "Lock-Token") String lockTokenHeader) {
        // Spring rejects the request before this point when the Lock-Token header is missing.
        return withWebContextBean(UnlockMethodDelegate.class, b -> b.processing(resourceId));
    }

    /**
     * Process a put Webdav request
     * @param resourceId uuid id of document
     * @param resourceName name of document
     * @param requestBody document data
     * @param response http servlet response object
     */
    @PutMapping
    public void updateResource(@PathVariable UUID resourceId,
                               @PathVariable String resourceName,
                               InputStream requestBody,
                               HttpServletResponse response) {
        // resourceName is a required path variable, so a PUT must use the mapping that includes
        // the name. The status is set to 201 only after the delegate returns.
        withWebContextBean(PutMethodDelegate.class, b -> b.processing(resourceId, resourceName, requestBody));
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Returns Spring bean from application context
     */
    protected <T, R> R withWebContextBean(Class<T> beanClass, Function<? super T, ? extends R> applier) {
        // getBean throws when no bean, or more than one bean, of the class exists.
        T bean = this.webApplicationContext.getBean(beanClass);
        return applier.apply(bean);
    }
}
