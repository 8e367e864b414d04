package io.jmix.core;

/**
 * Stand-in for the host framework's file reference: a file by storage, path and name.
 */
public class FileRef {

    protected final String storageName;
    protected final String path;
    protected final String fileName;

    public FileRef(String storageName, String path, String fileName) {
        this.storageName = storageName;
        this.path = path;
        this.fileName = fileName;
    }

    public String getStorageName() {
        return storageName;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }
}
