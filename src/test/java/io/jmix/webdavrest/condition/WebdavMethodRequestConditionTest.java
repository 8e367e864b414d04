/*
 * Calls WebdavMethodRequestCondition directly on mock requests, with no Spring context, and checks
 * what it returns.
 */
package io.jmix.webdavrest.condition;

import jakarta.servlet.DispatcherType;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static io.jmix.webdavrest.annotation.WebdavRequestMethod.GET;
import static io.jmix.webdavrest.annotation.WebdavRequestMethod.HEAD;
import static io.jmix.webdavrest.annotation.WebdavRequestMethod.LOCK;
import static io.jmix.webdavrest.annotation.WebdavRequestMethod.PROPFIND;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * The rules the WebDAV mappings rest on: method matching, HEAD through GET, preflight and ranking.
 */
class WebdavMethodRequestConditionTest {

    @Test
    void matchesTheRequestMethod() {
        WebdavMethodRequestCondition condition = new WebdavMethodRequestCondition(GET, PROPFIND);

        // A match returns a narrowed condition holding only the method that matched.
        assertThat(condition.getMatchingCondition(request("PROPFIND")).getMethods()).containsExactly(PROPFIND);
        // A HEAD request is matched by GET, and the returned condition carries GET.
        assertThat(condition.getMatchingCondition(request("HEAD")).getMethods()).containsExactly(GET);
        assertThat(condition.getMatchingCondition(request("LOCK"))).isNull();
        // An unknown method name gives null rather than an error.
        assertThat(condition.getMatchingCondition(request("BREW"))).isNull();
        // HEAD is accepted only through GET, not through any other method.
        assertThat(new WebdavMethodRequestCondition(LOCK).getMatchingCondition(request("HEAD"))).isNull();
    }

    @Test
    void emptyConditionMatchesAllButOptions() {
        WebdavMethodRequestCondition empty = new WebdavMethodRequestCondition();
        MockHttpServletRequest errorDispatch = request("OPTIONS");
        errorDispatch.setDispatcherType(DispatcherType.ERROR);

        // The empty condition returns itself for any method other than OPTIONS.
        assertThat(empty.getMatchingCondition(request("MKCOL"))).isSameAs(empty);
        assertThat(empty.getMatchingCondition(request("OPTIONS"))).isNull();
        // On an error dispatch, even OPTIONS matches the empty condition.
        assertThat(empty.getMatchingCondition(errorDispatch)).isSameAs(empty);
    }

    @Test
    void preflightMatchesTheAnnouncedMethod() {
        // A CORS preflight is an OPTIONS request carrying both Origin and
        // Access-Control-Request-Method.
        MockHttpServletRequest preflight = request("OPTIONS");
        preflight.addHeader("Origin", "http://client.example");
        preflight.addHeader("Access-Control-Request-Method", "PROPFIND");

        // For a preflight, the announced method is matched instead of OPTIONS.
        assertThat(new WebdavMethodRequestCondition(PROPFIND).getMatchingCondition(preflight).getMethods())
                .containsExactly(PROPFIND);
        assertThat(new WebdavMethodRequestCondition(LOCK).getMatchingCondition(preflight)).isNull();
        // Unlike a plain OPTIONS, a preflight matches the empty condition.
        assertThat(new WebdavMethodRequestCondition().getMatchingCondition(preflight)).isNotNull();
    }

    @Test
    void ranksHeadFirstAndEmptyLast() {
        MockHttpServletRequest request = request("HEAD");
        WebdavMethodRequestCondition head = new WebdavMethodRequestCondition(HEAD);
        WebdavMethodRequestCondition get = new WebdavMethodRequestCondition(GET);

        // A negative result ranks HEAD ahead of GET for a HEAD request.
        assertThat(head.compareTo(get, request)).isNegative();
        assertThat(get.compareTo(head, request)).isPositive();
        // Any condition that names methods ranks ahead of the empty one.
        assertThat(get.compareTo(new WebdavMethodRequestCondition(), request)).isNegative();
        // Combining keeps this condition's methods first and adds new ones after them, with the
        // repeated GET kept only once.
        assertThat(get.combine(new WebdavMethodRequestCondition(LOCK, GET)).getMethods()).containsExactly(GET, LOCK);
    }

    /**
     * Every request uses the same path, so only the method changes between cases.
     */
    private static MockHttpServletRequest request(String method) {
        return new MockHttpServletRequest(method, "/webdav/files/a.txt");
    }
}
