package io.jmix.core;

/**
 * Stand-in for the host framework's fetch plan, known by its name only.
 */
public class FetchPlan {

    protected final String name;

    public FetchPlan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
