package io.jmix.core;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's fetch plan registry: plans are known by name only.
 */
@Component
public class FetchPlanRepository {

    public FetchPlan getFetchPlan(Class<?> entityClass, String name) {
        return new FetchPlan(name);
    }
}
