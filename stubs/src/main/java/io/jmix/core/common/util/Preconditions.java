package io.jmix.core.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the host framework's argument checks.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkNotNullArgument(Object argument, String message) {
        if (argument == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotEmptyString(String string, String message) {
        if (StringUtils.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
    }
}
