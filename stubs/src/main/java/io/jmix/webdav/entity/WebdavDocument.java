package io.jmix.webdav.entity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the WebDAV core module's document: a collection or a file with its versions, kept
 * in memory by the documents service.
 */
public class WebdavDocument {

    private UUID id;
    private String name;
    private URI fullPath;
    private boolean collection;
    private boolean versioning;
    private WebdavDocument parent;
    private List<WebdavDocument> childDocuments = new ArrayList<>();
    private final List<WebdavDocumentVersion> versions = new ArrayList<>();
    private Date createdDate;
    private String lockOwner;
    private String lockToken;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public URI getFullPath() {
        return fullPath;
    }

    public void setFullPath(URI fullPath) {
        this.fullPath = fullPath;
    }

    public boolean isCollection() {
        return collection;
    }

    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    public boolean isVersioning() {
        return versioning;
    }

    public void setVersioning(boolean versioning) {
        this.versioning = versioning;
    }

    public WebdavDocument getParent() {
        return parent;
    }

    public void setParent(WebdavDocument parent) {
        this.parent = parent;
    }

    public List<WebdavDocument> getChildDocuments() {
        return childDocuments;
    }

    public void setChildDocuments(List<WebdavDocument> childDocuments) {
        this.childDocuments = childDocuments;
    }

    public List<WebdavDocumentVersion> getVersions() {
        return versions;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    public void setLockOwner(String lockOwner) {
        this.lockOwner = lockOwner;
    }

    public String getLockToken() {
        return lockToken;
    }

    public void setLockToken(String lockToken) {
        this.lockToken = lockToken;
    }
}
