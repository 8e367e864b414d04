/*
 * Matches an HTTP request against a fixed, unmodifiable set of WebDAV method names, as a Spring
 * MVC request condition. Spring calls combine to merge type-level and method-level conditions and
 * getMatchingCondition on each request. The latter narrows the set to the single method that
 * matched, or returns null when nothing matches. When several handlers match, compareTo ranks
 * them. CORS pre-flight requests are matched on the Access-Control-Request-Method header instead
 * of the request's own method.
 */
package io.jmix.webdavrest.condition;

import io.jmix.webdavrest.annotation.WebdavRequestMethod;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.web.cors.CorsUtils;
import org.springframework.web.servlet.mvc.condition.AbstractRequestCondition;

public class WebdavMethodRequestCondition
        extends AbstractRequestCondition<WebdavMethodRequestCondition> {

    /**
     * Shared result for a HEAD request served by a condition that declares GET, so the narrowed
     * condition reads as GET.
     */
    private static final WebdavMethodRequestCondition GET_CONDITION =
            new WebdavMethodRequestCondition(WebdavRequestMethod.GET);
    /**
     * Insertion-ordered and unmodifiable; a method passed twice to the constructor is kept once.
     */
    protected final Set<WebdavRequestMethod> methods;

    public WebdavMethodRequestCondition(WebdavRequestMethod... requestMethods) {
        // A null varargs array becomes an empty set, which getMatchingCondition treats as matching
        // any method except a plain OPTIONS request.
        this(Optional.ofNullable(requestMethods)
                .map(Arrays::asList)
                .orElseGet(Collections::emptyList));
    }

    private WebdavMethodRequestCondition(Collection<WebdavRequestMethod> requestMethods) {
        methods = Collections.unmodifiableSet(new LinkedHashSet<>(requestMethods));
    }

    public Set<WebdavRequestMethod> getMethods() {
        return this.methods;
    }

    /**
     * AbstractRequestCondition builds equals, hashCode and toString from this content; with the
     * infix below, {GET, PUT} prints as GET || PUT.
     */
    protected Collection<WebdavRequestMethod> getContent() {
        return this.methods;
    }

    protected String getToStringInfix() {
        return " || ";
    }

    @Override
    public WebdavMethodRequestCondition combine(WebdavMethodRequestCondition other) {
        // Union that keeps this condition's order first; for example {GET} combined with {PUT,
        // GET} gives {GET, PUT}.
        Set<WebdavRequestMethod> set = new LinkedHashSet<>(this.methods);
        set.addAll(other.methods);
        return new WebdavMethodRequestCondition(set);
    }

    @Override
    public WebdavMethodRequestCondition getMatchingCondition(HttpServletRequest request) {
        if (CorsUtils.isPreFlightRequest(request)) {
            return matchPreFlight(request);
        }

        // An empty set matches every request except an OPTIONS request outside error dispatch, and
        // it is returned as is rather than narrowed.
        if (getMethods().isEmpty()) {
            if (WebdavRequestMethod.OPTIONS.name().equals(request.getMethod()) &&
                    !DispatcherType.ERROR.equals(request.getDispatcherType())) {
                // A condition without methods doesn't match OPTIONS requests, except on error dispatch
                return null;
            }
            return this;
        }

        return matchRequestMethod(request.getMethod());
    }

    private WebdavMethodRequestCondition matchPreFlight(HttpServletRequest request) {
        // An empty set accepts any pre-flight request, whatever method it announces.
        if (getMethods().isEmpty()) {
            return this;
        }
        String expectedMethod = request.getHeader("Access-Control-Request-Method");
        return matchRequestMethod(expectedMethod);
    }

    private WebdavMethodRequestCondition matchRequestMethod(String httpMethodValue) {
        // A method name that resolve does not recognise, or a missing pre-flight header, gives an
        // empty Optional and so a null result.
        Optional<WebdavRequestMethod> httpMethod = WebdavRequestMethod.resolve(httpMethodValue);

        Optional<WebdavMethodRequestCondition> requestCondition = httpMethod
                .filter(getMethods()::contains)
                .map(WebdavMethodRequestCondition::new);

        // HEAD falls back to GET_CONDITION only when GET is declared; an exact HEAD match found
        // above takes priority.
        Optional<WebdavMethodRequestCondition> methodHeadTrick = httpMethod
                .filter(m -> m == WebdavRequestMethod.HEAD && getMethods().contains(WebdavRequestMethod.GET))
                .map(m -> GET_CONDITION);

        return requestCondition
                .orElseGet(() -> methodHeadTrick.orElse(null));
    }

    @Override
    public int compareTo(WebdavMethodRequestCondition other, HttpServletRequest request) {
        // A negative result ranks this condition first. After matching, a condition holds one
        // method or none, so {GET} against {} gives 0 - 1 = -1 and the explicit method wins.
        if (other.methods.size() != methods.size()) {
            return other.methods.size() - methods.size();
        } else if (methods.size() == 1) {
            if (methods.contains(WebdavRequestMethod.HEAD) && other.methods.contains(WebdavRequestMethod.GET)) {
                return -1;
            } else if (methods.contains(WebdavRequestMethod.GET) && other.methods.contains(WebdavRequestMethod.HEAD)) {
                return 1;
            }
        }
        return 0;
    }
}
