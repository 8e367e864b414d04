/*
 * Drives the path-addressed WebDAV endpoints under /webdav/files through MockMvc: folder listing,
 * folder creation, versioned upload, conditional download, copy, move, delete, property updates
 * and locking. Each is checked by status codes, headers and XPath over the multistatus XML. Before
 * each test, alice creates a folder with a random UUID name and uploads a.txt, with the five-byte
 * body hello, into it, so the tests never see each other's files. The static helpers at the end
 * build the WebDAV requests, switch the signed-in user and look up the stored document. The other
 * controller tests import these helpers, so changing them changes those tests too.
 */
package io.jmix.webdavrest.controller;

import io.jmix.core.CoreProperties;
import io.jmix.core.FileStorage;
import io.jmix.core.FileStorageLocator;
import io.jmix.webdav.service.WebdavDocumentVersionsManagementService;
import io.jmix.webdav.service.WebdavDocumentsManagementService;
import io.jmix.webdav.tools.WebdavPreconditions;
import io.jmix.webdav.tools.WebdavTools;
import io.jmix.webdavrest.WebdavTestContexts;
import io.jmix.webdavrest.dto.ResourceUri;
import io.jmix.webdavrest.method.GetMethodDelegate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Jobs 2 to 10: browse, create a folder, upload, download, copy, move, delete, lock and update
 * properties by path.
 */
class WebdavEndPointFilesControllerTest {

    /**
     * Binds the prefix D to the DAV: namespace for every XPath check.
     */
    static final Map<String, String> DAV = Map.of("D", "DAV:");
    /**
     * One MockMvc serves all tests here and in the classes that import perform.
     */
    static final MockMvc mvc = WebdavTestContexts.webdavMvc();

    /**
     * dir.substring(13) drops the 13 characters of /webdav/files and leaves /uuid, which is the
     * form the hrefs take in this controller's replies.
     */
    final String dir = "/webdav/files/" + UUID.randomUUID();

    @BeforeEach
    void signIn() throws Exception {
        signInAs("alice");
        perform(mkcol(dir)).andExpect(status().isCreated());
        perform(put(dir + "/a.txt", "hello")).andExpect(status().isCreated());
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void browse() throws Exception {
        // Depth 1 lists the folder and its one file, so there are two responses; a.txt reports
        // length 5 for hello, and the folder itself comes first as a collection.
        perform(request(HttpMethod.valueOf("PROPFIND"), dir).header("Depth", "1"))
                .andExpect(status().isMultiStatus())
                .andExpect(xpath("//D:response", DAV).nodeCount(2))
                .andExpect(xpath("//D:response[D:href='%s/a.txt']//D:getcontentlength", DAV, dir.substring(13)).string("5"))
                .andExpect(xpath("//D:response[1]//D:resourcetype/D:collection", DAV).exists());
        // Depth 0 with a prop body returns only the folder and only the one property asked for.
        perform(request(HttpMethod.valueOf("PROPFIND"), dir).header("Depth", "0")
                .contentType("application/xml")
                .content("<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/></D:prop></D:propfind>"))
                .andExpect(xpath("//D:response", DAV).nodeCount(1))
                .andExpect(xpath("//D:prop/*", DAV).nodeCount(1));
        // A listing of the root includes this folder, with its href ending in a slash.
        perform(request(HttpMethod.valueOf("PROPFIND"), "/webdav/files/").header("Depth", "1"))
                .andExpect(status().isMultiStatus())
                .andExpect(xpath("//D:href[.='%s/']", DAV, dir.substring(13)).exists());
        perform(request(HttpMethod.valueOf("PROPFIND"), dir + "/missing").header("Depth", "0"))
                .andExpect(status().isNotFound());
    }

    @Test
    void createFolder() throws Exception {
        perform(mkcol(dir + "/sub")).andExpect(status().isCreated());
        // MKCOL on an existing folder gives 405, under a missing parent 409, and with a request
        // body 415; the last uses a plain request so that mkcol does not empty its body.
        perform(mkcol(dir + "/sub")).andExpect(status().isMethodNotAllowed());
        perform(mkcol(dir + "/none/sub")).andExpect(status().isConflict());
        perform(request(HttpMethod.valueOf("MKCOL"), dir + "/body").content("<x/>"))
                .andExpect(status().isUnsupportedMediaType());
    }

    @Test
    void upload() throws Exception {
        // The temp directory is listed before and after a PUT; equal listings mean the upload left
        // no spooled file behind.
        File tempDir = new File(WebdavTestContexts.hostBean(CoreProperties.class).getTempDir());
        String[] spooled = tempDir.list();
        perform(put(dir + "/a.txt", "hello")).andExpect(status().isCreated());
        assertThat(tempDir.list()).containsExactlyInAnyOrder(spooled);
        // This second PUT of the same body hello still leaves one version, while the different
        // body below makes two.
        assertThat(document(dir + "/a.txt").getVersions()).hasSize(1);
        perform(put(dir + "/a.txt", "hello again")).andExpect(status().isCreated());
        assertThat(document(dir + "/a.txt").getVersions()).hasSize(2);
        perform(get(dir + "/a.txt")).andExpect(content().string("hello again"));

        // After one upload with versioning=false and one plain PUT, b.txt holds one version,
        // whereas a.txt, with two different bodies, holds two.
        perform(put(dir + "/b.txt?versioning=false", "one")).andExpect(status().isCreated());
        perform(put(dir + "/b.txt", "two")).andExpect(status().isCreated());
        assertThat(document(dir + "/b.txt").getVersions()).hasSize(1);

        // A PUT onto a folder gives 405, and a PUT under a missing parent gives 409.
        perform(put(dir, "folder")).andExpect(status().isMethodNotAllowed());
        perform(put(dir + "/none/c.txt", "orphan")).andExpect(status().isConflict());
    }

    @Test
    void download() throws Exception {
        // The ETag of the first GET is sent back as If-None-Match to get a 304, and HEAD must
        // report the same ETag.
        String eTag = perform(get(dir + "/a.txt"))
                .andExpect(status().isOk())
                .andExpect(content().string("hello"))
                .andExpect(header().exists("Last-Modified"))
                .andReturn().getResponse().getHeader("ETag");
        perform(get(dir + "/a.txt").header("If-None-Match", eTag)).andExpect(status().isNotModified());
        perform("HEAD", dir + "/a.txt").andExpect(status().isOk()).andExpect(header().string("ETag", eTag));
        // A GET on a folder gives 415, not a listing.
        perform(get(dir)).andExpect(status().isUnsupportedMediaType());
        perform(get(dir + "/missing.txt")).andExpect(status().isNotFound());
    }

    @Test
    void notModifiedLeavesNoStreamOpen() {
        // The default storage is wrapped in a spy that records each stream it opens; each stream
        // is itself spied so that its close can be verified.
        FileStorage storage = spy(WebdavTestContexts.hostBean(FileStorageLocator.class).getDefault());
        List<InputStream> opened = new ArrayList<>();
        doAnswer(invocation -> {
            InputStream stream = spy((InputStream) invocation.callRealMethod());
            opened.add(stream);
            return stream;
        }).when(storage).openStream(any());
        // The delegate is built by hand so that it reads through the spied storage; the other
        // beans come from the host context.
        GetMethodDelegate delegate = new GetMethodDelegate(WebdavTestContexts.hostBean(WebdavTools.class),
                WebdavTestContexts.hostBean(WebdavPreconditions.class),
                WebdavTestContexts.hostBean(WebdavDocumentsManagementService.class),
                WebdavTestContexts.hostBean(WebdavDocumentVersionsManagementService.class),
                new FileStorageLocator(List.of(storage)));
        // The resource path is given below /webdav/files, as /uuid/a.txt.
        ResourceUri resourceUri = new ResourceUri(URI.create(dir.substring(13) + "/a.txt"));
        // A null second argument makes an unconditional request that returns the ETag; the list is
        // then cleared so that only streams from the conditional call are checked.
        String eTag = delegate.processing(resourceUri, null).getHeaders().getETag();
        opened.clear();

        assertThat(delegate.processing(resourceUri, eTag).getStatusCode()).isEqualTo(HttpStatus.NOT_MODIFIED);
        // Every stream opened for the 304 must be closed; if none was opened, the check passes
        // too.
        assertThat(opened).allSatisfy(stream -> verify(stream).close());
    }

    @Test
    void copy() throws Exception {
        // The full URL on another host and port and the bare /uuid/c.txt path name the same file:
        // the first copy creates c.txt with 201, and the second finds it and overwrites it with
        // 204.
        perform(transfer("COPY", dir + "/a.txt", "https://dav.example.org:8443" + dir + "/c.txt")).andExpect(status().isCreated());
        perform(transfer("COPY", dir + "/a.txt", dir.substring(13) + "/c.txt")).andExpect(status().isNoContent());
        // Overwrite F refuses an existing target with 412.
        perform(transfer("COPY", dir + "/a.txt", dir.substring(13) + "/c.txt").header("Overwrite", "F"))
                .andExpect(status().isPreconditionFailed());
        // Copying the folder copies its files, c.txt included, and leaves the source in place.
        perform(transfer("COPY", dir, dir.substring(13) + "-copy")).andExpect(status().isCreated());
        perform(get(dir + "/c.txt")).andExpect(content().string("hello"));
        perform(get(dir + "-copy/c.txt")).andExpect(content().string("hello"));
        perform(get(dir + "/a.txt")).andExpect(status().isOk());
    }

    @Test
    void move() throws Exception {
        perform(put(dir + "/b.txt", "other")).andExpect(status().isCreated());
        // b.txt exists, so a move with Overwrite F is refused with 412 and a.txt stays where it
        // is.
        perform(transfer("MOVE", dir + "/a.txt", dir.substring(13) + "/b.txt").header("Overwrite", "F"))
                .andExpect(status().isPreconditionFailed());
        perform(transfer("MOVE", dir + "/a.txt", "http://localhost" + dir + "/renamed.txt"))
                .andExpect(status().isCreated());
        perform(get(dir + "/a.txt")).andExpect(status().isNotFound());
        perform(get(dir + "/renamed.txt")).andExpect(content().string("hello"));
        // Without an Overwrite header the move replaces b.txt, giving 204, and b.txt then holds
        // the body hello.
        perform(transfer("MOVE", dir + "/renamed.txt", dir.substring(13) + "/b.txt")).andExpect(status().isNoContent());
        perform(get(dir + "/b.txt")).andExpect(content().string("hello"));
    }

    @Test
    void delete() throws Exception {
        perform("DELETE", dir + "/a.txt").andExpect(status().isNoContent());
        perform(get(dir + "/a.txt")).andExpect(status().isNotFound());
        // Deleting the folder after its file still gives 204, and the folder is gone afterwards.
        perform("DELETE", dir).andExpect(status().isNoContent());
        perform(request(HttpMethod.valueOf("PROPFIND"), dir).header("Depth", "0")).andExpect(status().isNotFound());
    }

    @Test
    void propPatch() throws Exception {
        // The reply lists both properties in the urn:z namespace, the one set and the one removed,
        // and echoes color empty rather than as red.
        perform(request(HttpMethod.valueOf("PROPPATCH"), dir + "/a.txt")
                .contentType("application/xml")
                .content("<D:propertyupdate xmlns:D=\"DAV:\" xmlns:Z=\"urn:z\"><D:set><D:prop><Z:color>red</Z:color>"
                        + "</D:prop></D:set><D:remove><D:prop><Z:size/></D:prop></D:remove></D:propertyupdate>"))
                .andExpect(status().isMultiStatus())
                .andExpect(xpath("//D:href", DAV).string(dir.substring(13) + "/a.txt"))
                .andExpect(xpath("//D:prop/*[namespace-uri()='urn:z']", DAV).nodeCount(2))
                .andExpect(xpath("//D:prop/*[local-name()='color']", DAV).string(""));
        // A PROPPATCH without a body gives 400.
        perform("PROPPATCH", dir + "/a.txt").andExpect(status().isBadRequest());
    }

    @Test
    void lock() throws Exception {
        // alice takes an exclusive write lock; the reply carries the token in the Lock-Token
        // header and echoes the owner and the lock root.
        String lockToken = perform(request(HttpMethod.valueOf("LOCK"), dir + "/a.txt")
                .contentType("application/xml")
                .content("<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope>"
                        + "<D:locktype><D:write/></D:locktype><D:owner>Alice</D:owner></D:lockinfo>"))
                .andExpect(status().isOk())
                .andExpect(header().string("Lock-Token", startsWith("<opaquelocktoken:")))
                .andExpect(xpath("/D:prop/D:lockdiscovery/D:activelock/D:owner", DAV).string("Alice"))
                .andExpect(xpath("//D:activelock/D:lockscope/D:exclusive", DAV).exists())
                .andExpect(xpath("//D:activelock/D:lockroot/D:href", DAV).string(dir.substring(13) + "/a.txt"))
                .andReturn().getResponse().getHeader("Lock-Token");

        // While alice holds the lock, bob may not lock, unlock with her token or delete: all three
        // give 403.
        signInAs("bob");
        perform("LOCK", dir + "/a.txt").andExpect(status().isForbidden());
        perform(unlock(dir + "/a.txt", lockToken)).andExpect(status().isForbidden());
        perform("DELETE", dir + "/a.txt").andExpect(status().isForbidden());

        signInAs("alice");
        perform(unlock(dir + "/a.txt", lockToken)).andExpect(status().isNoContent());
        // A second unlock with the spent token gives 409, and an UNLOCK without a Lock-Token
        // header gives 400.
        perform(unlock(dir + "/a.txt", lockToken)).andExpect(status().isConflict());
        perform("UNLOCK", dir + "/a.txt").andExpect(status().isBadRequest());
    }

    /**
     * Replaces the authentication in the current thread's security context; the token carries no
     * credentials or roles.
     */
    static void signInAs(String username) {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(username, null));
    }

    static ResultActions perform(String method, String uri) throws Exception {
        // HttpMethod.valueOf takes any name, so WebDAV methods such as PROPFIND or LOCK can be
        // sent this way.
        return perform(request(HttpMethod.valueOf(method), uri));
    }

    static ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request);
    }

    /**
     * A servlet container reports a request without a body as fully read; MockMvc's request says
     * so once its empty body has been read.
     */
    static MockHttpServletRequestBuilder mkcol(String uri) {
        return request(HttpMethod.valueOf("MKCOL"), uri).with(request -> {
            request.setContent(new byte[0]);
            try {
                request.getInputStream().read();
            } catch (IOException e) {
                // A request post-processor may not throw checked exceptions, so the IOException is
                // wrapped.
                throw new UncheckedIOException(e);
            }
            return request;
        });
    }

    static MockHttpServletRequestBuilder get(String uri) {
        return request(HttpMethod.GET, uri);
    }

    static MockHttpServletRequestBuilder put(String uri, String body) {
        return request(HttpMethod.PUT, uri).content(body);
    }

    static MockHttpServletRequestBuilder transfer(String method, String uri, String destination) {
        return request(HttpMethod.valueOf(method), uri).header("Destination", destination);
    }

    static MockHttpServletRequestBuilder unlock(String uri, String lockToken) {
        return request(HttpMethod.valueOf("UNLOCK"), uri).header("Lock-Token", lockToken);
    }

    /**
     * The uri must start with /webdav/files, because substring(13) cuts those 13 characters off;
     * /webdav/files/uuid/a.txt is looked up as /uuid/a.txt.
     */
    static io.jmix.webdav.entity.WebdavDocument document(String uri) {
        return WebdavTestContexts.hostBean(WebdavDocumentsManagementService.class)
                .retrieveDocumentByWebdavDocumentUri(URI.create(uri.substring(13)));
    }
}
