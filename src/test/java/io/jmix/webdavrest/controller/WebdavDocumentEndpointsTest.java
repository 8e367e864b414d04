/*
 * Checks the WebDAV endpoints that reach one uploaded document in three ways: by its id, by the id
 * of a stored version, and by a path with an extra UUID segment before the id. Before each test,
 * alice uploads a fresh file through the path endpoint; the file has a random UUID name and the
 * body v1. The tests reuse the request helpers and the MockMvc of the files controller test. Every
 * request runs as whoever the security context holds, so the context is cleared after each test.
 */
package io.jmix.webdavrest.controller;

import io.jmix.webdav.entity.WebdavDocument;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.DAV;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.document;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.get;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.perform;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.put;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.signInAs;
import static io.jmix.webdavrest.controller.WebdavEndPointFilesControllerTest.unlock;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Jobs 11, 12 and 14: a document by id, a stored version and a token-addressed document.
 */
class WebdavDocumentEndpointsTest {

    /**
     * A random name per test instance keeps the tests apart, since they share one application and
     * its store.
     */
    final String name = UUID.randomUUID() + ".txt";
    WebdavDocument document;
    String documentUri;

    @BeforeEach
    void upload() throws Exception {
        signInAs("alice");
        perform(put("/webdav/files/" + name, "v1")).andExpect(status().isCreated());
        document = document("/webdav/files/" + name);
        // The id-addressed URI carries the file name after the id; a different name there gives
        // 404, as editDocumentById shows.
        documentUri = "/webdav/document/" + document.getId() + "/" + name;
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void editDocumentById() throws Exception {
        perform("OPTIONS", documentUri)
                .andExpect(status().isOk())
                .andExpect(header().string("Allow", "OPTIONS,GET,HEAD,PUT,PROPFIND,LOCK,UNLOCK"));
        perform("OPTIONS", "/webdav/document/" + document.getId()).andExpect(status().isOk());
        // The href comes back as an absolute URL, and the length is 2 because the body is the two
        // bytes of v1.
        perform(propFind(documentUri))
                .andExpect(status().isMultiStatus())
                .andExpect(xpath("//D:href", DAV).string("http://localhost" + documentUri))
                .andExpect(xpath("//D:getcontentlength", DAV).string("2"));
        perform(get(documentUri)).andExpect(content().string("v1"));
        perform(get("/webdav/document/" + document.getId() + "/wrong.txt")).andExpect(status().isNotFound());

        // alice holds the lock while she writes, so her PUT goes through; after the unlock the
        // body reads v2 and the document counts two versions, v1 and v2.
        String lockToken = perform("LOCK", documentUri).andExpect(status().isOk())
                .andReturn().getResponse().getHeader("Lock-Token");
        perform(put(documentUri, "v2")).andExpect(status().isCreated());
        perform(unlock(documentUri, lockToken)).andExpect(status().isNoContent());
        perform(get(documentUri)).andExpect(content().string("v2"));
        assertThat(document.getVersions()).hasSize(2);
    }

    @Test
    void readStoredVersion() throws Exception {
        // The version id is taken before the second upload, so this URI keeps pointing at v1 while
        // the file itself moves on to v2.
        String versionUri = "/webdav/version/" + document.getVersions().get(0).getId() + "/" + name;
        perform(put("/webdav/files/" + name, "v2")).andExpect(status().isCreated());

        perform("OPTIONS", versionUri).andExpect(status().isOk());
        perform(propFind(versionUri)).andExpect(status().isMultiStatus())
                .andExpect(xpath("//D:href", DAV).string("http://localhost" + versionUri));
        perform(get(versionUri)).andExpect(content().string("v1"));
        // Stored versions are read-only: LOCK, UNLOCK and PUT are all refused with 403, and UNLOCK
        // is refused even with a made-up token.
        perform("LOCK", versionUri).andExpect(status().isForbidden());
        perform(unlock(versionUri, "<opaquelocktoken:x>")).andExpect(status().isForbidden());
        perform(put(versionUri, "v3")).andExpect(status().isForbidden());
    }

    @Test
    void tokenAddressedDocument() throws Exception {
        // The random UUID sits where a URL token goes; the hrefs in the PROPFIND and LOCK replies
        // drop it and point at the plain id-addressed URI.
        String tokenUri = "/webdav/" + UUID.randomUUID() + "/document/" + document.getId() + "/" + name;

        perform("OPTIONS", tokenUri).andExpect(status().isOk());
        perform(propFind(tokenUri)).andExpect(xpath("//D:href", DAV).string("http://localhost" + documentUri));
        perform(get(tokenUri)).andExpect(content().string("v1"));
        perform("LOCK", tokenUri).andExpect(xpath("//D:lockroot/D:href", DAV).string("http://localhost" + documentUri));
    }

    /**
     * Asks for all properties; no Depth header is set.
     */
    static MockHttpServletRequestBuilder propFind(String uri) {
        return request(HttpMethod.valueOf("PROPFIND"), uri)
                .contentType("application/xml")
                .content("<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>");
    }
}
