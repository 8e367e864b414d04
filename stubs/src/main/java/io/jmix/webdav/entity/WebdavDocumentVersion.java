package io.jmix.webdav.entity;

import io.jmix.core.FileRef;

import java.util.Date;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;

/**
 * Stand-in for the WebDAV core module's document version: its content in the file storage, with
 * the content's SHA-1 and size.
 */
public class WebdavDocumentVersion {

    private UUID id;
    private WebdavDocument webdavDocument;
    private FileRef fileReference;
    private String sha1sum;
    private long size;
    private Date createdDate;
    private Date lastModifiedDate;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public WebdavDocument getWebdavDocument() {
        return webdavDocument;
    }

    public void setWebdavDocument(WebdavDocument webdavDocument) {
        this.webdavDocument = webdavDocument;
    }

    public FileRef getFileReference() {
        return fileReference;
    }

    public void setFileReference(FileRef fileReference) {
        this.fileReference = fileReference;
    }

    public String getSha1sum() {
        return sha1sum;
    }

    public void setSha1sum(String sha1sum) {
        this.sha1sum = sha1sum;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * The content type that the file name's extension gives, else application/octet-stream.
     */
    public MediaType getContentTypeAsMediaType() {
        return MediaTypeFactory.getMediaType(fileReference.getFileName()).orElse(MediaType.APPLICATION_OCTET_STREAM);
    }
}
