/*
 * Hands each call straight to a JPA EntityManager; unlike the framework's DataManager, it applies
 * no access constraints, and create only runs the no-argument constructor.
 */
package io.jmix.core;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the host framework's DataManager: hands every call on to JPA.
 */
@Component
public class DataManager {

    @PersistenceContext
    protected EntityManager entityManager;

    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public <E> E load(LoadContext<E> loadContext) {
        return (E) entityManager.find(loadContext.getMetaClass().getJavaClass(), loadContext.getId());
    }

    public <E> FluentLoader<E> load(Class<E> entityClass) {
        return new FluentLoader<>(entityClass);
    }

    public <E> E create(Class<E> entityClass) {
        return BeanUtils.instantiateClass(entityClass);
    }

    @Transactional
    public <E> E save(E entity) {
        return entityManager.merge(entity);
    }

    @Transactional
    public void remove(Object... entities) {
        for (Object entity : entities) {
            entityManager.remove(entityManager.contains(entity) ? entity : entityManager.merge(entity));
        }
    }

    /**
     * Loads entities of one class by a JPQL query. The fetch plan name is kept for the caller's
     * sake only: JPA loads the basic attributes in any case.
     */
    public class FluentLoader<E> {

        protected final Class<E> entityClass;
        protected final Map<String, Object> parameters = new LinkedHashMap<>();
        protected String queryString;

        protected FluentLoader(Class<E> entityClass) {
            this.entityClass = entityClass;
        }

        public FluentLoader<E> query(String queryString) {
            this.queryString = queryString;
            return this;
        }

        public FluentLoader<E> parameter(String name, Object value) {
            parameters.put(name, value);
            return this;
        }

        public FluentLoader<E> fetchPlan(String fetchPlanName) {
            return this;
        }

        public List<E> list() {
            TypedQuery<E> query = entityManager.createQuery(queryString, entityClass);
            parameters.forEach(query::setParameter);
            return query.getResultList();
        }

        public Optional<E> optional() {
            return list().stream().findFirst();
        }
    }
}
