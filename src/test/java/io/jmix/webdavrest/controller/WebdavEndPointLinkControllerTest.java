/*
 * Checks that a GET on /webdav/link/{id} turns a stored link record into a redirect to the
 * document or version URL that the record names. Before each test, alice uploads a fresh file
 * twice with different bodies, so its document has two versions. The link helper saves the links
 * straight through DataManager. The last test switches the shared WebDAV settings to cookie
 * authentication, where the redirect also carries a URL token stored for the signed-in user.
 */
package io.jmix.webdavrest.controller;

import io.jmix.core.DataManager;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdav.entity.WebdavDocument;
import io.jmix.webdav.entity.WebdavLink;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdavrest.WebdavTestContexts;
import io.jmix.webdavrest.security.repository.impl.InMemoryCookieAuthUrlTokenObjectRepository;

import java.net.URI;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.support.WebApplicationContextUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Job 13: a generated link redirects to the url of its document or document version.
 */
class WebdavEndPointLinkControllerTest {

    /**
     * Shared by all tests of the class; the host context keeps uploads and links between tests, so
     * the file names are random.
     */
    static final MockMvc mvc = WebdavTestContexts.webdavMvc();
    static final DataManager dataManager = WebdavTestContexts.hostBean(DataManager.class);

    final String name = UUID.randomUUID() + ".txt";
    WebdavDocument document;

    @BeforeEach
    void upload() throws Exception {
        // The two bodies differ, x and xy, so the document gets two versions.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("alice", null));
        mvc.perform(put("/webdav/files/" + name).content("x")).andExpect(status().isCreated());
        mvc.perform(put("/webdav/files/" + name).content("xy")).andExpect(status().isCreated());
        // The document is looked up by its path below /webdav/files, here /name.
        document = WebdavTestContexts.hostBean(WebdavDocumentsManagementService.class)
                .retrieveDocumentByWebdavDocumentUri(URI.create("/" + name));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void documentLink() throws Exception {
        mvc.perform(get("/webdav/link/" + link("webdav_WebdavDocument", document.getId(), null)))
                .andExpect(status().is3xxRedirection())
                .andExpect(redirectedUrl("http://localhost/webdav/document/" + document.getId() + "/" + name));
    }

    @Test
    void readOnlyDocumentLinkGoesToLastVersion() throws Exception {
        assertThat(document.getVersions()).hasSize(2);
        UUID lastVersionId = document.getVersions().get(1).getId();
        // A context of READ_ONLY_KEY true sends the link to a version rather than to the editable
        // document; with two versions, index 1 is taken as the later one.
        mvc.perform(get("/webdav/link/" + link("webdav_WebdavDocument", document.getId(), "{\"READ_ONLY_KEY\":true}")))
                .andExpect(status().is3xxRedirection())
                .andExpect(redirectedUrl("http://localhost/webdav/version/" + lastVersionId + "/" + name));
    }

    @Test
    void versionLinkGoesToItsVersion() throws Exception {
        UUID firstVersionId = document.getVersions().get(0).getId();
        mvc.perform(get("/webdav/link/" + link("webdav_WebdavDocumentVersion", firstVersionId, null)))
                .andExpect(status().is3xxRedirection())
                .andExpect(redirectedUrl("http://localhost/webdav/version/" + firstVersionId + "/" + name));
    }

    @Test
    void unknownLink() throws Exception {
        // An id with no saved link gives 404.
        mvc.perform(get("/webdav/link/" + UUID.randomUUID())).andExpect(status().isNotFound());
    }

    @Test
    void cookieModeAddsUrlToken() throws Exception {
        WebdavProperties properties = WebdavTestContexts.hostBean(WebdavProperties.class);
        // The settings bean is shared, so the finally block sets basic back even when an assertion
        // fails.
        properties.setAuthenticationMethod("cookie");
        try {
            MvcResult result = mvc.perform(get("/webdav/link/" + link("webdav_WebdavDocument", document.getId(), null)))
                    .andExpect(status().is3xxRedirection())
                    .andReturn();
            String url = result.getResponse().getRedirectedUrl();
            assertThat(url).matches("http://localhost/webdav/[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}/document/"
                    + document.getId() + "/" + Pattern.quote(name));
            // The token repository is read from the web context the request ran in, and the token
            // must belong to alice, who was signed in.
            assertThat(WebApplicationContextUtils.getRequiredWebApplicationContext(result.getRequest().getServletContext())
                    .getBean(InMemoryCookieAuthUrlTokenObjectRepository.class).getToken(url.split("/")[4]).getUsername())
                    .isEqualTo("alice");
        } finally {
            properties.setAuthenticationMethod("basic");
        }
    }

    /**
     * Saves a link for the given entity type and id, sets the context only when one is given, and
     * returns the id of the saved copy.
     */
    static UUID link(String entityType, UUID entityId, String context) {
        WebdavLink link = dataManager.create(WebdavLink.class);
        link.setEntityType(entityType);
        link.setEntityId(entityId);
        if (context != null) {
            link.setContext(context);
        }
        return dataManager.save(link).getId();
    }
}
