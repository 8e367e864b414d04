package io.jmix.webdavrest.annotation;

import java.util.Arrays;
import java.util.Optional;

/**
 * HTTP and WebDAV methods served under /webdav; the same list the firewall lets through.
 */
public enum WebdavRequestMethod {
    HEAD, DELETE, POST, GET, OPTIONS, PATCH, PUT, PROPFIND, LOCK, UNLOCK, MKCOL, COPY, MOVE, PROPPATCH;

    /**
     * The method of that name, or empty for null or an unknown name.
     */
    public static Optional<WebdavRequestMethod> resolve(String method) {
        return Arrays.stream(values()).filter(m -> m.name().equals(method)).findFirst();
    }

    public static String[] names() {
        return Arrays.stream(values()).map(Enum::name).toArray(String[]::new);
    }
}
