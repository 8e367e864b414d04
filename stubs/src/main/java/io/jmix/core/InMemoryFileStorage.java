/*
 * Keeps each saved file's bytes in a map under a random UUID path, so files last only while the
 * application runs, unlike a storage that writes files out.
 */
package io.jmix.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's file storages: keeps the file contents in memory.
 */
@Component
public class InMemoryFileStorage implements FileStorage {

    public static final String NAME = "memory";

    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public String getStorageName() {
        return NAME;
    }

    @Override
    public FileRef saveStream(String fileName, InputStream inputStream) {
        String path = UuidProvider.createUuid().toString();
        try {
            files.put(path, inputStream.readAllBytes());
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, path, e);
        }
        return new FileRef(NAME, path, fileName);
    }

    @Override
    public InputStream openStream(FileRef reference) {
        byte[] content = files.get(reference.getPath());
        if (content == null) {
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, reference.getPath());
        }
        return new ByteArrayInputStream(content);
    }
}
