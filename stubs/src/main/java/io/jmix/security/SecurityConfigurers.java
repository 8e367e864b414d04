package io.jmix.security;

import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;

/**
 * Stand-in for the host framework's hook that lets an application adjust a module's filter chain.
 */
public final class SecurityConfigurers {

    private SecurityConfigurers() {
    }

    /**
     * Applies every configurer bean of the application that carries the given qualifier.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void applySecurityConfigurersWithQualifier(HttpSecurity http, String qualifier) throws Exception {
        ApplicationContext applicationContext = http.getSharedObject(ApplicationContext.class);
        for (AbstractHttpConfigurer configurer : BeanFactoryAnnotationUtils
                .qualifiedBeansOfType(applicationContext, AbstractHttpConfigurer.class, qualifier).values()) {
            http.with(configurer, Customizer.withDefaults());
        }
    }
}
