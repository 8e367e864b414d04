package io.jmix.core;

/**
 * Stand-in for the host framework's entity metadata: the Java class of an entity.
 */
public class MetaClass {

    protected final Class<?> javaClass;

    public MetaClass(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }
}
