package io.jmix.core;

import java.io.InputStream;

/**
 * Stand-in for the host framework's file storage interface.
 */
public interface FileStorage {

    String getStorageName();

    FileRef saveStream(String fileName, InputStream inputStream);

    InputStream openStream(FileRef reference);
}
