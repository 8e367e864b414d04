/*
 * Base class of the Basic, cookie and Digest configurations. It contributes a StrictHttpFirewall
 * that lets WebDAV request methods through.
 */
package io.jmix.webdavrest;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.security.web.firewall.StrictHttpFirewall;

public class WebdavRestSecurityConfiguration {

    @Bean
    public StrictHttpFirewall httpFirewall() {
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        // StrictHttpFirewall rejects any method not in this list, so the WebDAV verbs must be
        // listed next to the standard ones.
        firewall.setAllowedHttpMethods(
                Arrays.asList("HEAD", "DELETE", "POST", "GET", "OPTIONS", "PATCH", "PUT",
                        "PROPFIND", "LOCK", "UNLOCK", "MKCOL", "COPY", "MOVE", "PROPPATCH"));
        return firewall;
    }
}
