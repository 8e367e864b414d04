package io.jmix.core;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's metadata registry.
 */
@Component
public class Metadata {

    public MetaClass getClass(Class<?> javaClass) {
        return new MetaClass(javaClass);
    }
}
