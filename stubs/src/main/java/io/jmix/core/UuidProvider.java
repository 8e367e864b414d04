package io.jmix.core;

import java.util.UUID;

/**
 * Stand-in for the host framework's id generator.
 */
public final class UuidProvider {

    private UuidProvider() {
    }

    public static UUID createUuid() {
        return UUID.randomUUID();
    }
}
