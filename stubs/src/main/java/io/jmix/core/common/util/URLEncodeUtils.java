package io.jmix.core.common.util;

import java.nio.charset.StandardCharsets;

import org.springframework.web.util.UriUtils;

/**
 * Stand-in for the host framework's URL encoding helpers.
 */
public final class URLEncodeUtils {

    private URLEncodeUtils() {
    }

    public static String decodeUtf8(String encoded) {
        return UriUtils.decode(encoded, StandardCharsets.UTF_8);
    }
}
