package io.jmix.webdav.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the WebDAV core module's stored link: the entity it points to and a context map,
 * kept as JSON.
 */
@Entity(name = "webdav_WebdavLink")
public class WebdavLink {

    @Id
    private UUID id = UUID.randomUUID();

    private String entityType;

    private UUID entityId;

    @Column(length = 4000)
    private String context = "{}";

    public UUID getId() {
        return id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Map<String, Object> getContextAsMap() {
        try {
            return new ObjectMapper().readValue(context, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Link context is not a JSON object", e);
        }
    }
}
