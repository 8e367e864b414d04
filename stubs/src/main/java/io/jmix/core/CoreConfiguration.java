package io.jmix.core;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the host framework's core module configuration: registers the core stand-in beans.
 */
@Configuration
@ComponentScan
public class CoreConfiguration {
}
