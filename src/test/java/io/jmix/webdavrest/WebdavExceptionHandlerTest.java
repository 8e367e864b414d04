/*
 * Checks WebdavExceptionHandler through a mock MVC over every WebDAV controller plus one
 * controller that throws whatever exception is stored in a static field. The parameterized test
 * pairs each WebDAV exception with its expected status and reads the cause's code and description
 * from the XML error body in the DAV: namespace. A plain SecurityException must give 401 with an
 * empty body. Both tests share the MockMvc and the static field, so each test sets the failure
 * before it sends its request.
 */
package io.jmix.webdavrest;

import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavDocumentNotFoundException;
import io.jmix.webdav.exception.WebdavException;
import io.jmix.webdav.exception.WebdavIllegalRequestException;
import io.jmix.webdav.exception.WebdavIllegalResourcePathException;
import io.jmix.webdav.exception.WebdavParentDocumentCollectionNotFoundException;
import io.jmix.webdav.exception.WebdavResourceLockedException;
import io.jmix.webdav.exception.WebdavResourceNotLockedException;
import io.jmix.webdav.exception.WebdavResourceURIMappedException;
import io.jmix.webdav.exception.WebdavResourceUnLockException;
import io.jmix.webdav.exception.WebdavSecurityException;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.params.provider.Arguments.arguments;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

/**
 * Job 17: each WebDAV failure answers with the status WebdavExceptionHandler gives it and an XML
 * body with its cause's code and description.
 */
class WebdavExceptionHandlerTest {

    /**
     * Built once for the class as a child of the shared host context, with no security chain.
     */
    static final MockMvc mvc = WebdavTestContexts.webdavMvc(FailingController.class);

    @RestController
    @RequestMapping("/webdav/failing")
    static class FailingController {

        /**
         * Static so a test can set the failure without reaching the instance Spring creates. The
         * value carries over between tests, so each test sets it first.
         */
        static RuntimeException failure;

        @GetMapping
        public void fail() {
            // A null value here would throw a NullPointerException instead, which is why every
            // test assigns the field before its request.
            throw failure;
        }
    }

    /**
     * The status follows the cause, not only the exception class: the same
     * WebdavResourceURIMappedException gives 412 for DOCUMENT_ALREADY_EXISTS but 405 for
     * DOCUMENT_COLLECTION_ALREADY_EXISTS.
     */
    static Stream<Arguments> failures() {
        return Stream.of(
                arguments(new WebdavIllegalRequestException(WebdavCause.PROPPATCH_REQUEST_IS_NOT_CORRECT), 400),
                arguments(new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND), 404),
                arguments(new WebdavIllegalResourcePathException(WebdavCause.PATH_IS_NOT_PRESENTED), 404),
                arguments(new WebdavResourceLockedException(WebdavCause.RESOURCE_IS_LOCKED), 403),
                arguments(new WebdavResourceNotLockedException(WebdavCause.RESOURCE_IS_NOT_LOCKED), 409),
                arguments(new WebdavParentDocumentCollectionNotFoundException(WebdavCause.DOCUMENT_COLLECTION_DOESNT_EXIST), 409),
                arguments(new WebdavResourceURIMappedException(WebdavCause.DOCUMENT_ALREADY_EXISTS), 412),
                arguments(new WebdavResourceURIMappedException(WebdavCause.DOCUMENT_COLLECTION_ALREADY_EXISTS), 405),
                arguments(new WebdavResourceUnLockException(WebdavCause.RESOURCE_IS_LOCKED_BY_ANOTHER_USER), 403),
                arguments(new WebdavSecurityException(WebdavCause.METHOD_IS_NOT_SUPPORTED), 401));
    }

    @ParameterizedTest
    @MethodSource("failures")
    void answersWithStatusAndCause(WebdavException failure, int expectedStatus) throws Exception {
        FailingController.failure = failure;
        // Binds the prefix D to the namespace URI "DAV:", so the XPath matches DAV elements
        // whatever prefix the body itself uses.
        Map<String, String> dav = Map.of("D", "DAV:");

        // The code is compared as a string because the XPath string() check reads text content.
        mvc.perform(get("/webdav/failing"))
                .andExpect(status().is(expectedStatus))
                .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_XML))
                .andExpect(xpath("/D:error/D:code", dav).string(String.valueOf(failure.getWebdavCause().getCode())))
                .andExpect(xpath("/D:error/D:description", dav).string(failure.getWebdavCause().getDescription()));
    }

    @Test
    void plainSecurityFailureAnswersWithoutBody() throws Exception {
        // A plain SecurityException carries no WebdavCause, so there is no code or description to
        // render.
        FailingController.failure = new SecurityException("denied");

        mvc.perform(get("/webdav/failing"))
                .andExpect(status().isUnauthorized())
                .andExpect(content().string(""));
    }
}
