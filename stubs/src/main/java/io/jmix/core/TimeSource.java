package io.jmix.core;

import java.util.Date;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host framework's clock.
 */
@Component
public class TimeSource {

    public Date currentTimestamp() {
        return new Date();
    }
}
