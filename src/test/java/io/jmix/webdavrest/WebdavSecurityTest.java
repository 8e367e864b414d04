/*
 * Builds a separate web context for each sign-in method, made of the security configuration, one
 * chain configuration and the global resource controller, and runs it through MockMvc with Spring
 * Security applied. Basic checks the challenge, a successful sign-in, and that a signed-in
 * PROPFIND reaches MVC. Digest answers the server's challenge with a response computed from its
 * nonce. The cookie test seeds a URL token, exchanges it for a cookie, signs in with that cookie,
 * and rejects both an unknown token and a request with neither.
 */
package io.jmix.webdavrest;

import io.jmix.security.SecurityConfiguration;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdavrest.controller.WebdavGlobalResourceController;
import io.jmix.webdavrest.dto.CookieAuthUrlTokenObject;
import io.jmix.webdavrest.security.repository.CookieAuthUrlTokenObjectRepository;

import jakarta.servlet.http.Cookie;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Jobs 15 and 16: the sign-in chosen by jmix.webdav.authentication-method, and the cookie sign-in.
 */
class WebdavSecurityTest {

    /**
     * The challenge prefix is shared by the Basic and cookie tests, since an unknown cookie-chain
     * token is also answered with a Basic challenge.
     */
    static final String BASIC = "Basic realm=\"webdav\"";

    @Test
    void basic() throws Exception {
        MockMvc mvc = mvc(context(Map.of(), WebdavRestBasicAuthConfiguration.class));
        mvc.perform(options("/webdav/x"))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", startsWith(BASIC)));
        mvc.perform(options("/webdav/x").with(httpBasic("alice", "alice"))).andExpect(status().isOk());
        // A 404 rather than a 401 shows the request passed security and reached MVC, where no
        // controller serves /webdav/x.
        mvc.perform(request(HttpMethod.valueOf("PROPFIND"), "/webdav/x").with(httpBasic("alice", "alice")))
                .andExpect(status().isNotFound());
    }

    @Test
    void digest() throws Exception {
        WebApplicationContext ctx = context(Map.of("jmix.webdav.authentication-method", "digest"),
                WebdavRestDigestAuthConfiguration.class);
        // With digest selected, the Basic chain bean is not created, so the digest chain alone
        // guards /webdav.
        assertThat(ctx.containsBean("webdav_RestBasicSecurityFilterChain")).isFalse();
        MockMvc mvc = mvc(ctx);
        String challenge = mvc.perform(options("/webdav/x"))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", startsWith("Digest realm=\"webdav\"")))
                .andReturn().getResponse().getHeader("WWW-Authenticate");
        // The nonce is read from the challenge because the server issues it.
        Matcher nonce = Pattern.compile("nonce=\"([^\"]+)\"").matcher(challenge);
        assertThat(nonce.find()).isTrue();
        // Digest with qop=auth: response = MD5(HA1:nonce:nc:cnonce:qop:HA2), where HA1 =
        // MD5(user:realm:password) and HA2 = MD5(method:uri). The nc 00000001 and cnonce c1 must
        // match the header values sent below.
        String response = md5(md5("alice:webdav:alice") + ":" + nonce.group(1) + ":00000001:c1:auth:"
                + md5("OPTIONS:/webdav/x"));
        mvc.perform(options("/webdav/x").header("Authorization", "Digest username=\"alice\", realm=\"webdav\", "
                        + "nonce=\"" + nonce.group(1) + "\", uri=\"/webdav/x\", qop=auth, nc=00000001, "
                        + "cnonce=\"c1\", response=\"" + response + "\""))
                .andExpect(status().isOk());
    }

    @Test
    void cookieSignIn() throws Exception {
        WebApplicationContext ctx = context(Map.of("jmix.webdav.authentication-method", "cookie"),
                WebdavRestCookieAuthConfiguration.class);
        MockMvc mvc = mvc(ctx);
        String urlToken = UUID.randomUUID().toString();
        // The URL token is saved straight into the repository, so no signed-in user or HTTP
        // session is needed to issue it.
        ctx.getBean(CookieAuthUrlTokenObjectRepository.class)
                .saveToken(new CookieAuthUrlTokenObject(urlToken, "alice", "session-1"));
        // The name is read from the host context's WebdavProperties.
        String name = WebdavTestContexts.hostBean(WebdavProperties.class).getCookieName();
        // The path /webdav/<uuid>/document/<uuid> fits the filter's URL token pattern, so the
        // answer both signs in and sets the cookie.
        Cookie token = mvc.perform(options("/webdav/" + urlToken + "/document/" + UUID.randomUUID()))
                .andExpect(status().isOk())
                .andExpect(cookie().exists(name))
                .andReturn().getResponse().getCookie(name);
        // The cookie alone now signs in on a path that has no URL token.
        mvc.perform(options("/webdav/x").cookie(token)).andExpect(status().isOk());
        // A random UUID is unknown to the registry, so the entry point answers 401 with a Basic
        // challenge.
        mvc.perform(options("/webdav/" + UUID.randomUUID() + "/document/" + UUID.randomUUID()))
                .andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", startsWith(BASIC)));
        // With neither token nor cookie, the filter passes the request on and the rest of the
        // chain rejects it.
        mvc.perform(options("/webdav/x")).andExpect(status().isUnauthorized());
    }

    /**
     * Each call builds its own child of the shared host context.
     */
    static WebApplicationContext context(Map<String, Object> properties, Class<?> chain) {
        return WebdavTestContexts.webContext(properties, SecurityConfiguration.class, chain,
                WebdavGlobalResourceController.class);
    }

    static MockMvc mvc(WebApplicationContext ctx) {
        // springSecurity() adds the security filter chain to MockMvc; without it no sign-in would
        // run.
        return MockMvcBuilders.webAppContextSetup(ctx).apply(springSecurity()).build();
    }

    static String md5(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
