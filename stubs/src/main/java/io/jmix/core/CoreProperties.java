package io.jmix.core;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's core settings: the temp directory only.
 */
@Component
public class CoreProperties {

    protected final String tempDir;

    public CoreProperties(@Value("${jmix.core.temp-dir:${java.io.tmpdir}/webdav}") String tempDir) {
        this.tempDir = tempDir;
    }

    public String getTempDir() {
        return tempDir;
    }
}
