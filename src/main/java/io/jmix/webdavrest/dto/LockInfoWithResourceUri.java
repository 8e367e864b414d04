package io.jmix.webdavrest.dto;

import java.net.URI;

import org.dom4j.Element;

/**
 * The answer to a LOCK request: the activelock element and the uri of the locked resource, which
 * is written as its lockroot.
 */
public class LockInfoWithResourceUri {

    protected final Element activeLock;
    protected final URI resourceUri;

    public LockInfoWithResourceUri(Element activeLock, URI resourceUri) {
        this.activeLock = activeLock;
        this.resourceUri = resourceUri;
    }

    public Element getActiveLock() {
        return activeLock;
    }

    public URI getResourceUri() {
        return resourceUri;
    }
}
