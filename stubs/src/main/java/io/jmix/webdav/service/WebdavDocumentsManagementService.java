package io.jmix.webdav.service;

import io.jmix.core.FetchPlan;
import io.jmix.core.FileRef;
import io.jmix.core.FileStorageLocator;
import io.jmix.core.TimeSource;
import io.jmix.core.UuidProvider;
import io.jmix.webdav.dto.Depth;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavDocumentVersion;
import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavInternalServerErrorException;
import io.jmix.webdav.exception.WebdavParentDocumentCollectionNotFoundException;
import io.jmix.webdav.exception.WebdavResourceLockedException;
import io.jmix.webdav.exception.WebdavResourceNotLockedException;
import io.jmix.webdav.exception.WebdavResourceURIMappedException;
import io.jmix.webdav.exception.WebdavResourceUnLockException;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdav.tools.WebdavTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.lang.Nullable;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriUtils;

/**
 * Stand-in for the WebDAV core module's document service: a tree of collections and documents kept
 * in memory and addressed by path, whose versions keep their content in the file storage. Paths
 * are compared decoded.
 */
@Service
public class WebdavDocumentsManagementService {

    protected final Map<UUID, WebdavDocument> documents = new ConcurrentHashMap<>();

    protected FileStorageLocator fileStorageLocator;
    protected TimeSource timeSource;
    protected WebdavTools wt;
    protected WebdavPreconditions wp;

    public WebdavDocumentsManagementService(FileStorageLocator fileStorageLocator, TimeSource timeSource,
                                            WebdavTools wt, WebdavPreconditions wp) {
        this.fileStorageLocator = fileStorageLocator;
        this.timeSource = timeSource;
        this.wt = wt;
        this.wp = wp;
    }

    @Nullable
    public WebdavDocument retrieveDocumentByWebdavDocumentUri(URI resourcePath) {
        return findByPath(resourcePath.getPath());
    }

    /**
     * The fetch plan name is ignored here because documents are plain objects in memory, while the
     * module's service loads the document with it.
     */
    @Nullable
    public WebdavDocument retrieveDocumentByWebdavDocumentUri(URI resourcePath, String fetchPlanName) {
        return retrieveDocumentByWebdavDocumentUri(resourcePath);
    }

    public WebdavDocument retrieveDocumentByWebdavDocumentUriNN(URI resourcePath) {
        WebdavDocument document = retrieveDocumentByWebdavDocumentUri(resourcePath);
        wp.checkDocumentExists(document, resourcePath);
        return document;
    }

    @Nullable
    public WebdavDocument retrieveDocumentByWebdavDocumentId(UUID documentId) {
        return documents.get(documentId);
    }

    /**
     * The fetch plan argument is ignored in this stub.
     */
    public List<WebdavDocument> retrieveRootDocuments(FetchPlan fetchPlan) {
        return documents.values().stream()
                .filter(document -> document.getParent() == null)
                .sorted(Comparator.comparing(WebdavDocument::getName))
                .toList();
    }

    /**
     * A taken path fails with DOCUMENT_COLLECTION_ALREADY_EXISTS, a missing parent with
     * WebdavParentDocumentCollectionNotFoundException.
     */
    public WebdavDocument createDocumentCollectionByWebdavDocumentUri(URI resourcePath) {
        if (retrieveDocumentByWebdavDocumentUri(resourcePath) != null) {
            throw new WebdavResourceURIMappedException(WebdavCause.DOCUMENT_COLLECTION_ALREADY_EXISTS);
        }
        WebdavDocument collection = new WebdavDocument();
        collection.setCollection(true);
        return add(collection, retrieveParentCollection(resourcePath.getPath()), nameOf(resourcePath.getPath()));
    }

    public WebdavDocument createVersioningDocumentByFileRef(FileRef fileRef, @Nullable WebdavDocument parent) {
        return createDocument(fileRef, parent, true);
    }

    public WebdavDocument createNonVersioningDocumentByFileRef(FileRef fileRef, @Nullable WebdavDocument parent) {
        return createDocument(fileRef, parent, false);
    }

    /**
     * A versioning document gains a version; any other has its only version replaced.
     */
    public WebdavDocument updateDocumentByWebdavDocumentVersion(WebdavDocumentVersion lastVersion, FileRef fileRef) {
        WebdavDocument document = lastVersion.getWebdavDocument();
        if (document.isVersioning()) {
            document.getVersions().add(createVersion(document, fileRef));
        } else {
            fillVersion(lastVersion, fileRef);
            lastVersion.setLastModifiedDate(timeSource.currentTimestamp());
        }
        return document;
    }

    /**
     * Copies the document to the destination path; a collection takes its children along unless
     * the depth is 0.
     */
    public void copyWebdavDocument(WebdavDocument source, URI destination, boolean overwrite, Depth depth) {
        WebdavDocument parent = prepareDestination(destination, overwrite);
        copy(source, parent, nameOf(destination.getPath()), depth);
    }

    /**
     * Moves the document with all it holds to the destination path; it keeps its id.
     */
    public void moveWebdavDocument(WebdavDocument source, URI destination, boolean overwrite) {
        WebdavDocument parent = prepareDestination(destination, overwrite);
        place(source, parent, nameOf(destination.getPath()));
    }

    public void removeDocumentByWebdavDocumentUri(URI resourcePath) {
        remove(retrieveDocumentByWebdavDocumentUriNN(resourcePath));
    }

    public WebdavDocument lockDocumentByWebdavDocumentId(UUID documentId) {
        WebdavDocument document = retrieveDocumentByWebdavDocumentId(documentId);
        wp.checkEntityNonNull(document);
        return lockDocumentByWebdavDocument(document);
    }

    /**
     * Takes the current user's exclusive lock, or gives back the lock that user already holds.
     */
    public synchronized WebdavDocument lockDocumentByWebdavDocument(WebdavDocument document) {
        String username = currentUsername();
        if (document.getLockOwner() == null) {
            document.setLockOwner(username);
            document.setLockToken("opaquelocktoken:" + UuidProvider.createUuid());
        } else if (!document.getLockOwner().equals(username)) {
            throw new WebdavResourceLockedException(WebdavCause.RESOURCE_IS_LOCKED);
        }
        return document;
    }

    public synchronized void unlockDocumentByWebdavDocumentId(UUID documentId) {
        WebdavDocument document = retrieveDocumentByWebdavDocumentId(documentId);
        wp.checkEntityNonNull(document);
        if (document.getLockOwner() == null) {
            throw new WebdavResourceNotLockedException(WebdavCause.RESOURCE_IS_NOT_LOCKED);
        }
        if (!document.getLockOwner().equals(currentUsername())) {
            throw new WebdavResourceUnLockException(WebdavCause.RESOURCE_IS_LOCKED_BY_ANOTHER_USER);
        }
        document.setLockOwner(null);
        document.setLockToken(null);
    }

    protected WebdavDocument createDocument(FileRef fileRef, @Nullable WebdavDocument parent, boolean versioning) {
        WebdavDocument document = new WebdavDocument();
        document.setVersioning(versioning);
        document.getVersions().add(createVersion(document, fileRef));
        return add(document, parent, fileRef.getFileName());
    }

    protected WebdavDocumentVersion createVersion(WebdavDocument document, FileRef fileRef) {
        WebdavDocumentVersion version = new WebdavDocumentVersion();
        version.setId(UuidProvider.createUuid());
        version.setWebdavDocument(document);
        version.setCreatedDate(timeSource.currentTimestamp());
        fillVersion(version, fileRef);
        return version;
    }

    protected void fillVersion(WebdavDocumentVersion version, FileRef fileRef) {
        try (InputStream inputStream = fileStorageLocator.getByName(fileRef.getStorageName()).openStream(fileRef)) {
            byte[] content = inputStream.readAllBytes();
            version.setFileReference(fileRef);
            version.setSize(content.length);
            version.setSha1sum(wt.calculateSha1Hex(content, ByteArrayInputStream::new));
        } catch (IOException e) {
            throw new WebdavInternalServerErrorException(WebdavCause.FILE_STORAGE_EXCEPTION, e);
        }
    }

    protected WebdavDocument add(WebdavDocument document, @Nullable WebdavDocument parent, String name) {
        document.setId(UuidProvider.createUuid());
        document.setCreatedDate(timeSource.currentTimestamp());
        place(document, parent, name);
        documents.put(document.getId(), document);
        return document;
    }

    /**
     * Puts the document under the parent with the name; its versions' files take the name too.
     */
    protected void place(WebdavDocument document, @Nullable WebdavDocument parent, String name) {
        if (document.getParent() != null) {
            document.getParent().getChildDocuments().remove(document);
        }
        if (parent != null) {
            parent.getChildDocuments().add(document);
        }
        document.setParent(parent);
        document.setName(name);
        document.getVersions().forEach(version -> version.setFileReference(new FileRef(
                version.getFileReference().getStorageName(), version.getFileReference().getPath(), name)));
        updatePath(document);
    }

    protected void updatePath(WebdavDocument document) {
        String parentPath = document.getParent() == null ? "" : document.getParent().getFullPath().toString();
        document.setFullPath(URI.create(parentPath + "/" + UriUtils.encodePathSegment(document.getName(), StandardCharsets.UTF_8)));
        document.getChildDocuments().forEach(this::updatePath);
    }

    protected void copy(WebdavDocument source, @Nullable WebdavDocument parent, String name, Depth depth) {
        WebdavDocument copy = new WebdavDocument();
        copy.setCollection(source.isCollection());
        copy.setVersioning(source.isVersioning());
        source.getVersions().forEach(version -> copy.getVersions().add(createVersion(copy, version.getFileReference())));
        add(copy, parent, name);
        if (depth != Depth.ZERO) {
            List.copyOf(source.getChildDocuments()).forEach(child -> copy(child, copy, child.getName(), Depth.INFINITY));
        }
    }

    /**
     * Frees the destination path, when overwrite allows it, and returns its parent collection.
     */
    @Nullable
    protected WebdavDocument prepareDestination(URI destination, boolean overwrite) {
        WebdavDocument existing = retrieveDocumentByWebdavDocumentUri(destination);
        if (existing != null) {
            if (!overwrite) {
                throw new WebdavResourceURIMappedException(WebdavCause.DOCUMENT_ALREADY_EXISTS);
            }
            remove(existing);
        }
        return retrieveParentCollection(destination.getPath());
    }

    protected void remove(WebdavDocument document) {
        List.copyOf(document.getChildDocuments()).forEach(this::remove);
        if (document.getParent() != null) {
            document.getParent().getChildDocuments().remove(document);
        }
        documents.remove(document.getId());
    }

    @Nullable
    protected WebdavDocument findByPath(String path) {
        return documents.values().stream()
                .filter(document -> document.getFullPath().getPath().equals(path))
                .findFirst()
                .orElse(null);
    }

    /**
     * Null for a top-level path; a parent that is missing or no collection fails.
     */
    @Nullable
    protected WebdavDocument retrieveParentCollection(String path) {
        int lastSlashIndex = path.lastIndexOf('/');
        if (lastSlashIndex <= 0) {
            return null;
        }
        WebdavDocument parent = findByPath(path.substring(0, lastSlashIndex));
        if (parent == null || !parent.isCollection()) {
            throw new WebdavParentDocumentCollectionNotFoundException(WebdavCause.DOCUMENT_COLLECTION_DOESNT_EXIST);
        }
        return parent;
    }

    protected String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    protected String currentUsername() {
        return SecurityContextHolder.getContext().getAuthentication().getName();
    }
}
