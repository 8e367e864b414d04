package io.jmix.core;

/**
 * Stand-in for the host framework's fetch plan: a named plan of an entity class.
 */
public class FetchPlan {

    protected final Class<?> entityClass;
    protected final String name;

    public FetchPlan(Class<?> entityClass, String name) {
        this.entityClass = entityClass;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
