package io.jmix.webdavrest.dto;

/**
 * The resource name from the request path. A request without a name addresses the resource as a
 * collection, so no file name is checked against it.
 */
public class ResourceName {

    protected final String name;
    protected final boolean collection;

    public ResourceName(String name) {
        this(name, false);
    }

    public ResourceName(String name, boolean collection) {
        this.name = name;
        this.collection = collection;
    }

    public String getName() {
        return name;
    }

    public boolean isCollection() {
        return collection;
    }
}
