package io.jmix.webdav.dto;

/**
 * Stand-in for the WebDAV core module's Depth header value.
 */
public enum Depth {
    ZERO,
    ONE,
    INFINITY;

    /**
     * "0" and "1" give ZERO and ONE; no header, "infinity" or anything else gives INFINITY.
     */
    public static Depth fromString(String depth) {
        if ("0".equals(depth)) {
            return ZERO;
        }
        return "1".equals(depth) ? ONE : INFINITY;
    }
}
