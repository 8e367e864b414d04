package io.jmix.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's message source: the keys of every module's
 * messages.properties under io/jmix. An unknown key is returned as it is.
 */
@Component
public class Messages {

    protected final Properties messages = new Properties();

    public Messages() throws IOException {
        for (Resource resource : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:io/jmix/**/messages.properties")) {
            try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                messages.load(reader);
            }
        }
    }

    public String getMessage(String key) {
        return messages.getProperty(key, key);
    }
}
