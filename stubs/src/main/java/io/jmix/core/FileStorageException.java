package io.jmix.core;

/**
 * Stand-in for the host framework's file storage failure.
 */
public class FileStorageException extends RuntimeException {

    /**
     * The real class defines more types than these three.
     */
    public enum Type {
        IO_EXCEPTION,
        FILE_ALREADY_EXISTS,
        FILE_NOT_FOUND
    }

    protected final Type type;

    public FileStorageException(Type type, String fileName) {
        this(type, fileName, null);
    }

    public FileStorageException(Type type, String fileName, Throwable cause) {
        super(type + ": " + fileName, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
