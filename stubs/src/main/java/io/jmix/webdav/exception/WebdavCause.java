package io.jmix.webdav.exception;

/**
 * Stand-in for the WebDAV core module's failure causes, each with a code and a description.
 */
public enum WebdavCause {
    RESOURCE_NOT_FOUND(1, "Resource is not found"),
    RESOURCE_NOT_FOUND_DB(2, "Resource is not found in the database"),
    DOCUMENT_VERSION_NOT_FOUND(3, "Document has no version"),
    FILE_NAME_IS_NOT_CORRECT(4, "File name does not match the resource name"),
    PATH_IS_NOT_PRESENTED(5, "Resource path is not presented"),
    DOCUMENT_ALREADY_EXISTS(6, "Document already exists"),
    DOCUMENT_COLLECTION_ALREADY_EXISTS(7, "Document collection already exists"),
    DOCUMENT_COLLECTION_DOESNT_EXIST(8, "Parent document collection doesn't exist"),
    RESOURCE_IS_LOCKED(9, "Resource is locked by another user"),
    RESOURCE_IS_NOT_LOCKED(10, "Resource is not locked"),
    RESOURCE_IS_LOCKED_BY_ANOTHER_USER(11, "Resource lock belongs to another user"),
    METHOD_IS_NOT_SUPPORTED(12, "Method is not supported for this resource"),
    PROPPATCH_REQUEST_IS_NOT_CORRECT(13, "PROPPATCH request is not correct"),
    FILE_STORAGE_EXCEPTION(14, "File storage failure");

    private final int code;
    private final String description;

    WebdavCause(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
