package io.jmix.webdavrest.dto;

import java.net.URI;

/**
 * The uri of the requested resource.
 */
public class ResourceUri {

    protected final URI uri;

    public ResourceUri(URI uri) {
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }
}
