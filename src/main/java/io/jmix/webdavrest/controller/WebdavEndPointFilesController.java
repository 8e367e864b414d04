package io.jmix.webdavrest.controller;

import io.jmix.core.annotation.Experimental;
import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavIllegalResourcePathException;
import io.jmix.webdav.exception.WebdavParentDocumentCollectionNotFoundException;
import io.jmix.webdavrest.annotation.CopyMapping;
import io.jmix.webdavrest.annotation.GetMapping;
import io.jmix.webdavrest.annotation.LockMapping;
import io.jmix.webdavrest.annotation.MkcolMapping;
import io.jmix.webdavrest.annotation.MoveMapping;
import io.jmix.webdavrest.annotation.OptionsMapping;
import io.jmix.webdavrest.annotation.PropFindMapping;
import io.jmix.webdavrest.annotation.PropPatchMapping;
import io.jmix.webdavrest.annotation.PutMapping;
import io.jmix.webdavrest.annotation.UnLockMapping;
import io.jmix.webdavrest.annotation.WebdavRequestMethod;
import io.jmix.webdavrest.dto.LockInfoWithResourceUri;
import io.jmix.webdavrest.dto.LockRequestPredicate;
import io.jmix.webdavrest.dto.PropFindMultipleResponseObject;
import io.jmix.webdavrest.dto.PropFindPropertiesList;
import io.jmix.webdavrest.dto.PropPatchPropertiesList;
import io.jmix.webdavrest.dto.PropPatchResponseObject;
import io.jmix.webdavrest.dto.ResourceUri;
import io.jmix.webdavrest.method.CopyMethodDelegate;
import io.jmix.webdavrest.method.DeleteMethodDelegate;
import io.jmix.webdavrest.method.GetMethodDelegate;
import io.jmix.webdavrest.method.LockMethodDelegate;
import io.jmix.webdavrest.method.MkcolMethodDelegate;
import io.jmix.webdavrest.method.MoveMethodDelegate;
import io.jmix.webdavrest.method.OptionsMethodDelegate;
import io.jmix.webdavrest.method.PropFindMethodDelegate;
import io.jmix.webdavrest.method.PropPatchMethodDelegate;
import io.jmix.webdavrest.method.PutMethodDelegate;
import io.jmix.webdavrest.method.UnlockMethodDelegate;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Function;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.HandlerMapping;

/**
 * WebdavEndPointFilesController processes WebDAV requests to resources under {@code /webdav/files}
 * and routes them to the respective WebDAV method delegates obtained from the web application context.
 */
@RestController("webdav_WebdavEndPointFilesController")
@RequestMapping("/webdav/files/**")
@Experimental
public class WebdavEndPointFilesController {

    /**
     * Header names shared by the request mappings below. COPY, MOVE and PROPFIND read Depth, COPY
     * and MOVE read Destination and Overwrite, and UNLOCK reads Lock-Token.
     */
    public static final String DEPTH = "Depth";
    public static final String DESTINATION = "Destination";
    public static final String OVERWRITE = "Overwrite";
    public static final String LOCK_TOKEN = "Lock-Token";

    /**
     * Delegates are looked up in this context on every request rather than injected.
     */
    protected WebApplicationContext webApplicationContext;

    public WebdavEndPointFilesController(WebApplicationContext webApplicationContext) {
        this.webApplicationContext = webApplicationContext;
    }

    /**
     *
     * @param request current servlet request
     * @return object describing resource uri of the requested resource
     */
    @ModelAttribute("resourceUri")
    public ResourceUri getResourceUri(HttpServletRequest request) {
        // Spring sets this attribute to the whole path the handler matched, for example
        // "/webdav/files/docs/a.txt".
        String pathWithinHandlerMapping = (String) request.getAttribute(
                HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);

        // Turns the matched path into a uri relative to the files endpoint, so
        // "/webdav/files/docs/a.txt" becomes "/docs/a.txt".
        return new ResourceUri(extractRequestedResourcePath(pathWithinHandlerMapping, request));
    }

    /**
     * Intercepts MKCOL Webdav Requests
     * MKCOL request is used to create a new collection at the location specified by the Request-URI.
     * A request with a body that has not been fully read is rejected with 415 (Unsupported Media Type);
     * otherwise the collection is created and 201 (Created) is returned.
     * @param resourceUri resource uri
     * @param response httpServletResponse object
     * @param requestBody request body
     * @throws IOException in a case of read/write problem
     *
     */

    @MkcolMapping
    public void createDocumentCollection(@ModelAttribute ResourceUri resourceUri,
                                         HttpServletResponse response,
                                         InputStream requestBody) throws IOException {
        // The cast assumes the container passes a ServletInputStream. A body that is not yet fully
        // read stops the request before any collection is created.
        if (!((ServletInputStream) requestBody).isFinished()) {
            response.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }

        // 201 is set only after the delegate returns. An exception from the delegate leaves the
        // status to error handling.
        withWebContextBean(MkcolMethodDelegate.class, b -> b.processing(resourceUri));
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Intercepts PUT Webdav Requests
     * The PUT method requests that the enclosed entity be stored under the supplied Request-URI.
     * Responds with 201 (Created) after processing.
     * @param resourceUri resource uri
     * @param versioning optional versioning flag
     * @param response httpServletResponse object
     * @param requestBody document data
     *
     */
    @PutMapping
    public void uploadOrUpdateDocument(@ModelAttribute ResourceUri resourceUri,
                                       @RequestParam(required = false) Boolean versioning,
                                       HttpServletResponse response,
                                       InputStream requestBody) {
        // versioning is null when the query parameter is absent and is passed on unchanged.
        withWebContextBean(PutMethodDelegate.class, b -> b.processing(resourceUri, requestBody, versioning));
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Intercepts COPY Webdav Request
     * The COPY method requests that the resource identified by the Request-URI be copied to the location
     * specified by the URI in the Destination header. The Request-URI identifies the source resource to be copied.
     * An absolute Destination is converted to a resource uri relative to the files endpoint.
     * @param request httpServletRequest object
     * @param resourceUri resource uri
     * @param destination destination header
     * @param overwrite overwrite header
     * @param depth depth header
     * @return response message
     */

    @CopyMapping
    public ResponseEntity<Void> copyDocument(HttpServletRequest request,
                                             @ModelAttribute ResourceUri resourceUri,
                                             @RequestHeader(name = DESTINATION) String destination,
                                             @RequestHeader(name = OVERWRITE, required = false) String overwrite,
                                             @RequestHeader(name = DEPTH, required = false) String depth) {

        // URI.create throws IllegalArgumentException on a malformed Destination header. Only an
        // absolute Destination, one with a scheme, is rewritten; a relative one is used as given.
        URI destinationUri = URI.create(destination);
        if (destinationUri.isAbsolute())
            destinationUri = convertDestinationToResourceUri(destination, request);
        ResourceUri destinationResourceUri = new ResourceUri(destinationUri);

        // The delegate builds the whole response, status included.
        return withWebContextBean(CopyMethodDelegate.class, b -> b.processing(resourceUri, destinationResourceUri, overwrite, depth));
    }

    /**
     * Intercepts MOVE Webdav Request
     * The MOVE method requests that the resource identified by the Request-URI be moved to the location
     * specified by the URI in the Destination header. The Request-URI identifies the source resource to be moved.
     * An absolute Destination is converted to a resource uri relative to the files endpoint.
     * @param request httpServletRequest object
     * @param resourceUri resource uri
     * @param destination destination header
     * @param overwrite overwrite header
     * @param depth depth header
     * @return response message
     */
    @MoveMapping
    public ResponseEntity<Void> moveDocument(HttpServletRequest request,
                                             @ModelAttribute ResourceUri resourceUri,
                                             @RequestHeader(name = DESTINATION) String destination,
                                             @RequestHeader(name = OVERWRITE, required = false) String overwrite,
                                             @RequestHeader(name = DEPTH, required = false) String depth) {

        // Same Destination handling as COPY: an absolute uri is made relative to the files
        // endpoint.
        URI destinationUri = URI.create(destination);
        if (destinationUri.isAbsolute())
            destinationUri = convertDestinationToResourceUri(destination, request);
        ResourceUri destinationResourceUri = new ResourceUri(destinationUri);

        return withWebContextBean(MoveMethodDelegate.class, b -> b.processing(resourceUri, destinationResourceUri, overwrite, depth));
    }

    /**
     * Intercepts GET Webdav Requests
     * @param resourceUri resource uri
     * @param ifNoneMatchHeader if-none-match header
     * @return document content
     */
    @GetMapping
    public ResponseEntity<Resource> retrieveDocument(@ModelAttribute ResourceUri resourceUri,
                                                     @RequestHeader(name = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatchHeader) {
        // ifNoneMatchHeader is null when the client sends no If-None-Match.
        return withWebContextBean(GetMethodDelegate.class, b -> b.processing(resourceUri, ifNoneMatchHeader));
    }

    /**
     * Intercepts OPTIONS Webdav Request
     * @param resourceUri  resource uri
     * @param response server response
     */
    @OptionsMapping
    public void retrieveOptions(@ModelAttribute ResourceUri resourceUri, HttpServletResponse response) {
        // The delegate writes its headers straight into the servlet response.
        withWebContextBean(OptionsMethodDelegate.class, b -> b.processing(resourceUri, response));
    }

    /**
     * Processes DELETE request
     * @param resourceUri resource uri
     * @return response message
     */
    @DeleteMapping
    public ResponseEntity<Void> removeDocument(@ModelAttribute ResourceUri resourceUri) {
        return withWebContextBean(DeleteMethodDelegate.class, b -> b.processing(resourceUri));
    }

    /**
     * Processes LOCK request.
     * The LOCK method is used to control concurrent modification of resources.
     * @param resourceUri resource uri
     * @param headerIf If request method header
     * @param lockRequestPredicate lock request body, may be absent
     * @return response message
     */
    @LockMapping
    public ResponseEntity<LockInfoWithResourceUri> lockResource(@ModelAttribute ResourceUri resourceUri,
                                                                @RequestHeader(name = "If", required = false) String headerIf,
                                                                @RequestBody(required = false) LockRequestPredicate lockRequestPredicate) {
        return withWebContextBean(LockMethodDelegate.class, b -> b.processing(resourceUri, headerIf, lockRequestPredicate));
    }

    /**
     * Processes UNLOCK request
     */
    @UnLockMapping
    public ResponseEntity<Void> unlockResource(@ModelAttribute ResourceUri resourceUri,
                                               @RequestHeader(name = LOCK_TOKEN) String lockTokenHeader) {
        // Spring rejects the request before this point when the Lock-Token header is missing.
        return withWebContextBean(UnlockMethodDelegate.class, b -> b.processing(resourceUri));
    }

    /**
     * Processes PROPFIND Webdav request
     */
    @PropFindMapping
    public ResponseEntity<PropFindMultipleResponseObject> retrieveMetadata(@ModelAttribute ResourceUri resourceUri,
                                                                   @RequestHeader(name = DEPTH) String depth,
                                                                   @RequestBody(required = false) PropFindPropertiesList requestProperties) {
        // Depth is required here, unlike COPY and MOVE. An empty body reaches the delegate as a
        // null property list.
        return withWebContextBean(PropFindMethodDelegate.class, b -> b.processing(resourceUri, depth, requestProperties));
    }

    /**
     * Processes the PROPPATCH request
     */
    @PropPatchMapping
    public ResponseEntity<PropPatchResponseObject> updateMetadata(@ModelAttribute ResourceUri resourceUri,
                                                                  @RequestBody(required = false) PropPatchPropertiesList requestProperties) {
        // requestProperties is null when the request has no body.
        return withWebContextBean(PropPatchMethodDelegate.class, b -> b.processing(resourceUri, requestProperties));
    }

    private URI convertDestinationToResourceUri(String destination, HttpServletRequest request) {
        int pathSegmentIndex = destination.indexOf("/webdav/files/");
        return extractRequestedResourcePath(destination.substring(pathSegmentIndex), request);
    }

    protected URI extractRequestedResourcePath(String pathWithinHandlerMapping, HttpServletRequest request) {
        String bestMatchPattern = (String) request.getAttribute(
                HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        // The extracted part has no leading slash, so one is added. "docs/a.txt" becomes
        // "/docs/a.txt", and the endpoint root becomes "/".
        String fullPath = '/' + new AntPathMatcher().extractPathWithinPattern(bestMatchPattern, pathWithinHandlerMapping);

        // A trailing slash is dropped, so "/docs/" and "/docs" name the same resource.
        if (fullPath.endsWith("/")) {
            if (fullPath.length() > 1) {
                fullPath = fullPath.substring(0, fullPath.length() - 1);
            } else if (!WebdavRequestMethod.PROPFIND.name().equals(request.getMethod())
                    && !WebdavRequestMethod.OPTIONS.name().equals(request.getMethod())
                    && !WebdavRequestMethod.HEAD.name().equals(request.getMethod())) {
                // The bare root "/" is accepted only for PROPFIND, OPTIONS and HEAD. Every other
                // method on the root fails here.
                throw new WebdavParentDocumentCollectionNotFoundException(WebdavCause.PATH_IS_NOT_PRESENTED);
            }
        }

        // new URI rejects raw spaces, so they are encoded first. Other illegal characters still
        // fail and are reported below.
        fullPath = fullPath.replace(" ", "%20");
        try {
            return new URI(fullPath);
        } catch (URISyntaxException e) {
            throw new WebdavIllegalResourcePathException(WebdavCause.PATH_IS_NOT_PRESENTED, e);
        }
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
