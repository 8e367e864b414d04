/*
 * Builds PROPFIND multistatus answers. The path variant gets the resource from a uri lookup, or
 * builds the root collection through PropPatchMethodDelegate. It adds that resource's response
 * and, unless the depth is 0, one response per child document. The id variant answers a single
 * version supplied by a loader. In both, properties maps each property the resource can have to a
 * lazy builder and evaluates only the requested ones, and multiStatus wraps the result as a 207
 * XML answer.
 */
package io.jmix.webdavrest.method;

import io.jmix.webdav.dto.Depth;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdav.tools.WebdavResourceUriTools;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.dto.PropFindMultipleResponseObject;
import io.jmix.webdavrest.dto.PropFindPropertiesList;
import io.jmix.webdavrest.dto.ResourceName;
import io.jmix.webdavrest.dto.ResourceUri;
import io.vavr.collection.Stream;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/*
 * PropFind method delegate class
 *
 */
@Component
public class PropFindMethodDelegate {

    protected WebdavDocumentsManagementService documentsManagementService;
    protected WebdavDocumentVersionsManagementService documentVersionsManagementService;
    protected WebdavPreconditions wp;
    protected WebdavTools wt;
    /**
     * Supplies the supportedlock and activelock elements; LockMethodDelegate uses the same
     * activeLock, so PROPFIND and LOCK describe a lock alike.
     */
    protected WebdavLockSupport lockSupport;
    protected WebdavResourceUriTools uriTools;
    /**
     * Builds the root collection "/", as PROPPATCH answers it.
     */
    protected PropPatchMethodDelegate propPatchMethodDelegate;

    public PropFindMethodDelegate(WebdavDocumentsManagementService documentsManagementService,
                                  WebdavDocumentVersionsManagementService documentVersionsManagementService,
                                  WebdavPreconditions wp, WebdavTools wt, WebdavLockSupport lockSupport,
                                  WebdavResourceUriTools uriTools, PropPatchMethodDelegate propPatchMethodDelegate) {
        this.documentsManagementService = documentsManagementService;
        this.documentVersionsManagementService = documentVersionsManagementService;
        this.wp = wp;
        this.wt = wt;
        this.lockSupport = lockSupport;
        this.uriTools = uriTools;
        this.propPatchMethodDelegate = propPatchMethodDelegate;
    }

    /**
     * Depth 0 answers the resource alone; any other depth adds a collection's children.
     */
    public ResponseEntity<PropFindMultipleResponseObject> processing(ResourceUri resourceUri, String depth,
                                                                     @Nullable PropFindPropertiesList requestedProperties) {
        final URI resourcePath = resourceUri.getUri();
        // The root comes from createRootDocumentCollection instead of a lookup, matched on the
        // uri's string form.
        final WebdavDocument webdavDocument = "/".equals(String.valueOf(resourcePath))
                ? propPatchMethodDelegate.createRootDocumentCollection()
                : documentsManagementService.retrieveDocumentByWebdavDocumentUri(resourcePath, "webdavDocument-with-parent-and-childs");
        wp.checkDocumentExists(webdavDocument, resourcePath);

        final PropFindMultipleResponseObject responseObject = new PropFindMultipleResponseObject();
        addResponse(responseObject, webdavDocument, requestedProperties);
        // Only direct children are added, never their descendants, whatever the depth beyond 0; a
        // document that is not a collection ignores depth.
        if (webdavDocument.isCollection() && Depth.fromString(depth) != Depth.ZERO) {
            webdavDocument.getChildDocuments().forEach(child -> addResponse(responseObject, child, requestedProperties));
        }
        return multiStatus(responseObject);
    }

    /**
     * Answers the one version that the loader gives, under the request uri.
     */
    public ResponseEntity<PropFindMultipleResponseObject> processing(ResourceUri resourceUri, UUID resourceId,
                                                                     ResourceName resourceName,
                                                                     @Nullable PropFindPropertiesList requestedProperties,
                                                                     BiFunction<? super UUID, String, ? extends WebdavDocumentVersion> loader) {
        final WebdavDocumentVersion documentVersion = loader.apply(resourceId, "propfind-method-fetchPlan");
        wp.checkEntityNonNull(documentVersion);
        // The href is the request uri, not the document's full path, so the client sees the
        // address it asked for.
        return multiStatus(new PropFindMultipleResponseObject().addResponse(resourceUri.getUri(),
                properties(documentVersion.getWebdavDocument(), documentVersion, requestedProperties)));
    }

    protected void addResponse(PropFindMultipleResponseObject responseObject, WebdavDocument document,
                               @Nullable PropFindPropertiesList requestedProperties) {
        // Collection hrefs go through addTrailingSlashToUri; document hrefs keep their full path
        // unchanged.
        final URI href = document.isCollection()
                ? uriTools.addTrailingSlashToUri(document.getFullPath())
                : document.getFullPath();
        // No version is looked up for a collection, and the resulting null version leaves out its
        // content properties.
        final WebdavDocumentVersion lastVersion = document.isCollection()
                ? null
                : documentVersionsManagementService.retrieveLastVersionByWebdavDocumentId(document.getId(), "propfind-method-fetchPlan");
        responseObject.addResponse(href, properties(document, lastVersion, requestedProperties));
    }

    /**
     * The requested properties that the resource has, all of them when none is named. A
     * collection has no content properties.
     */
    protected PropFindPropertiesList properties(WebdavDocument document, @Nullable WebdavDocumentVersion version,
                                                @Nullable PropFindPropertiesList requestedProperties) {
        // Insertion order fixes the allprop output order: displayname, resourcetype, creationdate,
        // the content properties, then supportedlock and lockdiscovery.
        final Map<String, Supplier<Node>> available = new LinkedHashMap<>();
        // Suppliers defer building each element until it is asked for, so unrequested properties
        // are never built and lockDiscovery only runs when needed.
        available.put("displayname", () -> wt.createElement("displayname").addText(document.getName()));
        available.put("resourcetype", () -> resourceType(document));
        available.put("creationdate", () -> wt.createElement("creationdate")
                .addText(DateTimeFormatter.ISO_INSTANT.format(document.getCreatedDate().toInstant())));
        // For a collection the version is null, so the four content properties are never offered
        // and any request for them is dropped.
        if (version != null) {
            // The same date and ETag as GET sends.
            final Date lastModified = wt.getOrDefault(version::getLastModifiedDate, version::getCreatedDate);
            available.put("getlastmodified", () -> wt.createElement("getlastmodified").addText(wt.printDateAsRfc(lastModified)));
            available.put("getcontentlength", () -> wt.createElement("getcontentlength").addText(String.valueOf(version.getSize())));
            available.put("getcontenttype", () -> wt.createElement("getcontenttype").addText(version.getContentTypeAsMediaType().toString()));
            // The ETag is the quoted RFC date of lastModified, so it changes exactly when the
            // modification date shown by getlastmodified changes.
            available.put("getetag", () -> wt.createElement("getetag")
                    .addText(String.format("\"%s\"", wt.printDateAsRfc(lastModified))));
        }
        available.put("supportedlock", lockSupport::supportedLockBlock);
        available.put("lockdiscovery", () -> lockDiscovery(document));

        // A null or empty request list means allprop. Otherwise names come from the requested
        // elements in request order, using dom4j's local name, so the namespace is ignored when
        // matching.
        final Stream<String> names = requestedProperties == null || requestedProperties.isEmpty()
                ? Stream.ofAll(available.keySet())
                : Stream.ofAll(requestedProperties).map(Node::getName);
        // Unknown names are dropped without any entry, so a request for displayname and an unknown
        // property yields displayname alone.
        return names.filter(available::containsKey)
                .map(name -> available.get(name).get())
                .foldLeft(new PropFindPropertiesList(), PropFindPropertiesList::addFluently);
    }

    protected Element resourceType(WebdavDocument document) {
        final Element resourcetype = wt.createElement("resourcetype");
        // A non-collection gets an empty resourcetype element.
        if (document.isCollection()) {
            resourcetype.add(wt.createElement("collection"));
        }
        return resourcetype;
    }

    protected Element lockDiscovery(WebdavDocument document) {
        final Element lockdiscovery = wt.createElement("lockdiscovery");
        // Without a lock token, lockdiscovery stays empty; with one, the activelock shows the
        // document's lock owner.
        if (document.getLockToken() != null) {
            lockdiscovery.add(lockSupport.activeLock(document, document.getLockOwner()));
        }
        return lockdiscovery;
    }

    /**
     * Always status 207 with a UTF-8 application/xml type, so WebdavXmlHttpMessageConverter writes
     * the body.
     */
    protected ResponseEntity<PropFindMultipleResponseObject> multiStatus(PropFindMultipleResponseObject responseObject) {
        return ResponseEntity
                .status(HttpStatus.MULTI_STATUS)
                .contentType(new MediaType("application", "xml", StandardCharsets.UTF_8))
                .body(responseObject);
    }
}
