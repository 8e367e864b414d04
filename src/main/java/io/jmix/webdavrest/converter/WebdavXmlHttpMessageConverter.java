/*
 * Converts WebDAV XML bodies to request objects and answer objects to XML, using dom4j. canRead
 * admits only the three request types, while supports also admits the three answer types and any
 * WebdavException, so those can only be written. readInternal parses the body to a root element
 * and picks out nodes by request type. writeInternal has toXml build one element tree from
 * response, wrap and textElement, then writes it out.
 */
package io.jmix.webdavrest.converter;

import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavException;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.dto.LockInfoWithResourceUri;
import io.jmix.webdavrest.dto.LockRequestPredicate;
import io.jmix.webdavrest.dto.PropFindMultipleResponseObject;
import io.jmix.webdavrest.dto.PropFindPropertiesList;
import io.jmix.webdavrest.dto.PropPatchPropertiesList;
import io.jmix.webdavrest.dto.PropPatchResponseObject;
import io.vavr.collection.Stream;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;

/**
 * Reads the XML bodies of PROPFIND, PROPPATCH and LOCK requests and writes the multistatus,
 * lockdiscovery and error answers, with dom4j.
 */
public class WebdavXmlHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    protected static final Set<Class<?>> READ_TYPES =
            Set.of(PropFindPropertiesList.class, PropPatchPropertiesList.class, LockRequestPredicate.class);
    protected static final Set<Class<?>> WRITE_TYPES =
            Set.of(PropFindMultipleResponseObject.class, PropPatchResponseObject.class, LockInfoWithResourceUri.class);

    protected WebdavTools wt;

    public WebdavXmlHttpMessageConverter(WebdavTools wt) {
        // UTF-8 is the default charset, and application/xml and text/xml are the media types
        // accepted for both reading and writing.
        super(StandardCharsets.UTF_8, MediaType.APPLICATION_XML, MediaType.TEXT_XML);
        this.wt = wt;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // DTOs must match the class exactly, so their subclasses are refused, while any subclass
        // of WebdavException passes.
        return READ_TYPES.contains(clazz) || WRITE_TYPES.contains(clazz) || WebdavException.class.isAssignableFrom(clazz);
    }

    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        // Narrows supports, so answer types and exceptions are never read from a request body.
        return READ_TYPES.contains(clazz) && canRead(mediaType);
    }

    /**
     * PROPFIND gives the elements under prop, none for allprop, which means all; PROPPATCH the
     * elements under set/prop and remove/prop; LOCK the text of owner.
     */
    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
        Element root;
        try {
            root = SAXReader.createDefault().read(inputMessage.getBody()).getRootElement();
        } catch (DocumentException e) {
            // A body that is not well-formed XML surfaces as Spring's unreadable-message error
            // rather than a dom4j exception.
            throw new HttpMessageNotReadableException("Malformed WebDAV request body", e, inputMessage);
        }
        if (clazz == LockRequestPredicate.class) {
            Element owner = root.element("owner");
            // With no owner element the owner is null. Otherwise it is the element's whole
            // descendant text, trimmed, so an owner wrapped in href yields the href text.
            return new LockRequestPredicate(owner == null ? null : owner.getStringValue().trim());
        }
        // PROPFIND looks for prop directly under the root. PROPPATCH looks under each child of the
        // root, so a propertyupdate holding set then remove gives set/prop nodes followed by
        // remove/prop nodes, in document order.
        Stream<Element> containers = clazz == PropFindPropertiesList.class ? Stream.of(root) : Stream.ofAll(root.elements());
        // Each child is copied detached from the parsed document, since dom4j refuses to add a
        // node that already has a parent to another element.
        List<Node> props = containers
                .map(container -> container.element("prop"))
                .filter(Objects::nonNull)
                .flatMap(Element::elements)
                .<Node>map(Element::createCopy)
                .toJavaList();
        return clazz == PropFindPropertiesList.class ? new PropFindPropertiesList(props) : new PropPatchPropertiesList(props);
    }

    @Override
    protected void writeInternal(Object body, HttpOutputMessage outputMessage) throws IOException {
        // The compact format writes no indentation or line breaks between elements.
        XMLWriter writer = new XMLWriter(outputMessage.getBody(), OutputFormat.createCompactFormat());
        writer.write(DocumentHelper.createDocument(toXml(body)));
        // Flushing pushes the buffered XML to the response body; the stream itself is not closed
        // here.
        writer.flush();
    }

    /**
     * Picks the tree by the body's runtime type. Anything that is not one of the three answers is
     * cast to WebdavException, the only other type supports lets through.
     */
    protected Element toXml(Object body) {
        if (body instanceof PropFindMultipleResponseObject propFind) {
            Element multistatus = wt.createElement("multistatus");
            // Adds one response per map entry, in the map's insertion order.
            propFind.getResponses().forEach((href, props) -> multistatus.add(response(href, props)));
            return multistatus;
        }
        if (body instanceof PropPatchResponseObject propPatch) {
            // PROPPATCH answers a single resource, so this multistatus holds exactly one response.
            return wrap("multistatus", response(propPatch.getResourceUri(), propPatch.getProps()));
        }
        if (body instanceof LockInfoWithResourceUri lockInfo) {
            // The copy is extended with lockroot, leaving the element held by
            // LockInfoWithResourceUri unchanged.
            Element activeLock = lockInfo.getActiveLock().createCopy();
            activeLock.add(wrap("lockroot", textElement("href", String.valueOf(lockInfo.getResourceUri()))));
            return wrap("prop", wrap("lockdiscovery", activeLock));
        }
        WebdavCause cause = ((WebdavException) body).getWebdavCause();
        Element error = wt.createElement("error");
        // A null cause gives an empty error element.
        if (cause != null) {
            error.add(textElement("code", String.valueOf(cause.getCode())));
            error.add(textElement("description", cause.getDescription()));
        }
        return error;
    }

    protected Element response(URI href, List<Node> props) {
        Element prop = wt.createElement("prop");
        // Nodes are cloned because a dom4j node that already has a parent cannot be added under
        // this prop.
        props.forEach(node -> prop.add((Node) node.clone()));
        Element propstat = wrap("propstat", prop);
        // Every property given is reported under one 200 status; no other propstat is produced.
        propstat.add(textElement("status", "HTTP/1.1 200 OK"));
        Element response = wrap("response", textElement("href", String.valueOf(href)));
        response.add(propstat);
        return response;
    }

    protected Element wrap(String name, Element child) {
        Element element = wt.createElement(name);
        element.add(child);
        return element;
    }

    protected Element textElement(String name, String text) {
        Element element = wt.createElement(name);
        element.setText(text);
        return element;
    }
}
