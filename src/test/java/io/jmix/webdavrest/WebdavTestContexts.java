/*
 * Starts one non-web Spring Boot host context on first use and reuses it for every later caller.
 * webContext builds a new servlet child of that host for each call, in a fixed order: parent,
 * servlet context and test properties are set, prebuilt delegates are registered, then the
 * configuration classes and the caller's components are registered and the context is refreshed.
 * The child's MVC takes its handler mapping from WebdavMvcConfiguration. webdavMvc adds every
 * controller and wraps the child in MockMvc without security.
 */
package io.jmix.webdavrest;

import io.jmix.core.CoreConfiguration;
import io.jmix.core.CoreProperties;
import io.jmix.core.DataManager;
import io.jmix.core.FetchPlanRepository;
import io.jmix.core.FileStorageLocator;
import io.jmix.core.Metadata;
import io.jmix.core.TimeSource;
import io.jmix.core.security.UserRepository;
import io.jmix.webdav.WebdavConfiguration;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdav.tools.WebdavResourceUriTools;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.controller.WebdavEndPointDocumentController;
import io.jmix.webdavrest.controller.WebdavEndPointDocumentVersionController;
import io.jmix.webdavrest.controller.WebdavEndPointFilesController;
import io.jmix.webdavrest.controller.WebdavEndPointLinkController;
import io.jmix.webdavrest.controller.WebdavEndPointTokenDocumentController;
import io.jmix.webdavrest.controller.WebdavGlobalResourceController;
import io.jmix.webdavrest.method.CopyMethodDelegate;
import io.jmix.webdavrest.method.DeleteMethodDelegate;
import io.jmix.webdavrest.method.GetMethodDelegate;
import io.jmix.webdavrest.method.LockMethodDelegate;
import io.jmix.webdavrest.method.MkcolMethodDelegate;
import io.jmix.webdavrest.method.MoveMethodDelegate;
import io.jmix.webdavrest.method.OptionsMethodDelegate;
import io.jmix.webdavrest.method.PropFindMethodDelegate;
import io.jmix.webdavrest.method.PropPatchMethodDelegate;
import io.jmix.webdavrest.method.PutMethodDelegate;
import io.jmix.webdavrest.method.UnlockMethodDelegate;
import io.jmix.webdavrest.method.WebdavLockSupport;
import io.jmix.webdavrest.security.CookieAuthenticationRegistry;
import io.jmix.webdavrest.security.repository.impl.InMemoryCookieAuthUrlTokenObjectRepository;
import io.jmix.webdavrest.security.repository.impl.JpaCookieAuthTokenObjectRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.MapPropertySource;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.servlet.config.annotation.DelegatingWebMvcConfiguration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The contexts the tests run in. The stand-ins run with JPA over H2 in a parent context shared by
 * all tests; the module runs in a web context on top of it. The classes that carry a validity check
 * are created by their constructors and registered as they are, so no check runs.
 */
public final class WebdavTestContexts {

    /**
     * webdavMvc puts these controllers ahead of the caller's own components.
     */
    public static final List<Class<?>> CONTROLLERS = List.of(WebdavGlobalResourceController.class,
            WebdavEndPointFilesController.class, WebdavEndPointDocumentController.class,
            WebdavEndPointDocumentVersionController.class, WebdavEndPointTokenDocumentController.class,
            WebdavEndPointLinkController.class);

    /**
     * Created by the first host() call and not closed here, so later callers keep reusing it.
     */
    private static ConfigurableApplicationContext host;

    private WebdavTestContexts() {
    }

    /**
     * The host's part: the stand-ins and two users, alice and bob, whose passwords are their names.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({CoreConfiguration.class, WebdavConfiguration.class})
    static class Host {

        @Bean
        UserRepository userRepository() {
            // The method reference turns InMemoryUserDetailsManager.loadUserByUsername into the
            // UserRepository, so UserRepository must have a single abstract method. With {noop},
            // the password is compared as plain text.
            return new InMemoryUserDetailsManager(
                    User.withUsername("alice").password("{noop}alice").roles("USER").build(),
                    User.withUsername("bob").password("{noop}bob").roles("USER").build())::loadUserByUsername;
        }
    }

    /**
     * Spring MVC as the application gets it from Spring Boot, which takes the handler mapping from
     * the WebMvcRegistrations bean.
     */
    @Configuration
    static class Mvc extends DelegatingWebMvcConfiguration {

        /**
         * Injected as a field, so the handler mapping is read only when MVC creates it.
         */
        @Autowired
        WebdavMvcConfiguration webdavMvcConfiguration;

        @Override
        protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
            // MVC uses the WebDAV module's handler mapping instead of the default one, so WebDAV
            // methods are matched by its mappings.
            return webdavMvcConfiguration.getRequestMappingHandlerMapping();
        }
    }

    /**
     * Synchronized so that concurrent first calls start only one host.
     */
    public static synchronized ConfigurableApplicationContext host() {
        if (host == null) {
            // The host runs without a servlet; the web parts live only in the child contexts.
            host = new SpringApplicationBuilder(Host.class)
                    .web(WebApplicationType.NONE)
                    .bannerMode(Banner.Mode.OFF)
                    .run();
        }
        return host;
    }

    /**
     * Looks beans up in the host only, never in a child context.
     */
    public static <T> T hostBean(Class<T> beanClass) {
        return host().getBean(beanClass);
    }

    /**
     * A web context with the MVC setup, the given components, the checked delegates, lock support
     * and token repositories, and the given settings in its environment.
     */
    public static AnnotationConfigServletWebApplicationContext webContext(Map<String, Object> properties,
                                                                          Class<?>... components) {
        AnnotationConfigServletWebApplicationContext context = new AnnotationConfigServletWebApplicationContext();
        // With the host as parent, host beans can be injected into the child's components.
        context.setParent(host());
        context.setServletContext(new MockServletContext());
        // addFirst gives the test settings precedence over the other sources, for example
        // jmix.webdav.authentication-method=cookie.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        // The singletons must be in place before refresh, because the classes registered below are
        // autowired with them.
        registerCheckedBeans(context.getBeanFactory());
        context.register(Mvc.class, WebdavMvcConfiguration.class, WebdavExceptionHandler.class,
                OptionsMethodDelegate.class, PropFindMethodDelegate.class, LockMethodDelegate.class,
                MkcolMethodDelegate.class, MoveMethodDelegate.class, CookieAuthenticationRegistry.class);
        context.register(components);
        // After refresh the context is started and its beans are wired.
        context.refresh();
        return context;
    }

    /**
     * MockMvc over every WebDAV controller and the given components, without the security chain.
     */
    public static MockMvc webdavMvc(Class<?>... components) {
        List<Class<?>> all = new ArrayList<>(CONTROLLERS);
        all.addAll(List.of(components));
        // Map.of() adds no settings, so the default sign-in properties apply.
        return MockMvcBuilders.webAppContextSetup(webContext(Map.of(), all.toArray(Class<?>[]::new))).build();
    }

    /**
     * Builds the delegates by hand from host beans and registers each one as a singleton named by
     * its class name. registerSingleton adds an existing object without init callbacks or
     * post-processing, and a repeated name would throw, so each class appears once.
     */
    private static void registerCheckedBeans(ConfigurableListableBeanFactory beanFactory) {
        WebdavDocumentsManagementService documents = hostBean(WebdavDocumentsManagementService.class);
        WebdavDocumentVersionsManagementService versions = hostBean(WebdavDocumentVersionsManagementService.class);
        WebdavPreconditions wp = hostBean(WebdavPreconditions.class);
        WebdavTools wt = hostBean(WebdavTools.class);
        WebdavProperties properties = hostBean(WebdavProperties.class);
        FileStorageLocator fileStorageLocator = hostBean(FileStorageLocator.class);
        // One lock support instance is registered and also passed to both the PropPatch and the
        // Put delegate.
        WebdavLockSupport lockSupport = new WebdavLockSupport(wt);

        List.of(lockSupport,
                new PropPatchMethodDelegate(lockSupport, wp, new DefaultFormattingConversionService(), wt, versions,
                        documents, hostBean(WebdavResourceUriTools.class), hostBean(FetchPlanRepository.class)),
                new CopyMethodDelegate(documents, wp),
                new DeleteMethodDelegate(documents),
                new GetMethodDelegate(wt, wp, documents, versions, fileStorageLocator),
                new PutMethodDelegate(versions, documents, hostBean(Metadata.class), hostBean(TimeSource.class),
                        lockSupport, wt, wp, hostBean(DataManager.class), properties, hostBean(CoreProperties.class),
                        fileStorageLocator, properties),
                new UnlockMethodDelegate(documents),
                new JpaCookieAuthTokenObjectRepository(hostBean(DataManager.class), properties),
                new InMemoryCookieAuthUrlTokenObjectRepository())
                .forEach(bean -> beanFactory.registerSingleton(bean.getClass().getName(), bean));
    }
}
