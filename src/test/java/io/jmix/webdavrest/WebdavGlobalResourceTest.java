/*
 * Uses a mock MVC over all WebDAV controllers, without security, to check the OPTIONS answer on
 * WebDAV paths and a PROPFIND answer on an unserved path.
 */
package io.jmix.webdavrest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Job 1: OPTIONS on any /webdav path advertises WebDAV; PROPFIND on a path no controller serves
 * answers 404.
 */
class WebdavGlobalResourceTest {

    static final MockMvc mvc = WebdavTestContexts.webdavMvc();

    @Test
    void discover() throws Exception {
        mvc.perform(request(HttpMethod.OPTIONS, "/webdav/anything/at/all"))
                .andExpect(status().isOk())
                .andExpect(header().string("Dav", "1,2"))
                .andExpect(header().string("MS-Author-Via", "DAV"))
                .andExpect(header().string("Allow",
                        "HEAD,DELETE,POST,GET,OPTIONS,PATCH,PUT,PROPFIND,LOCK,UNLOCK,MKCOL,COPY,MOVE,PROPPATCH"));
        // /webdav/files/ is served by its own controller, so Allow narrows to the collection
        // methods instead of the general list.
        mvc.perform(request(HttpMethod.OPTIONS, "/webdav/files/"))
                .andExpect(header().string("Allow", "OPTIONS,PROPFIND,PROPPATCH,MKCOL,COPY,MOVE,DELETE"));
        // HttpMethod.valueOf accepts a non-standard method name such as PROPFIND.
        mvc.perform(request(HttpMethod.valueOf("PROPFIND"), "/webdav/anything"))
                .andExpect(status().isNotFound());
    }
}
