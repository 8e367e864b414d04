package io.jmix.core;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's file storage lookup; the first storage is the default.
 */
@Component
public class FileStorageLocator {

    protected final List<FileStorage> storages;

    public FileStorageLocator(List<FileStorage> storages) {
        this.storages = storages;
    }

    public FileStorage getByName(String name) {
        return storages.stream()
                .filter(storage -> storage.getStorageName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown file storage: " + name));
    }

    public FileStorage getDefault() {
        return storages.get(0);
    }
}
