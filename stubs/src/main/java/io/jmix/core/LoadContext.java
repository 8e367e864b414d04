package io.jmix.core;

/**
 * Stand-in for the host framework's LoadContext: what to load, by entity class and id.
 */
public class LoadContext<E> {

    protected final MetaClass metaClass;
    protected Object id;

    public LoadContext(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public LoadContext<E> setId(Object id) {
        this.id = id;
        return this;
    }

    public Object getId() {
        return id;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }
}
