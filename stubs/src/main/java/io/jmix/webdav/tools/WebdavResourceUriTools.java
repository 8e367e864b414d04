package io.jmix.webdav.tools;

import java.net.URI;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the WebDAV core module's uri helpers.
 */
@Component
public class WebdavResourceUriTools {

    public URI addTrailingSlashToUri(URI uri) {
        return uri.toString().endsWith("/") ? uri : URI.create(uri + "/");
    }
}
