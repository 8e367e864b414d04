/*
 * Catch-all handler for OPTIONS and PROPFIND under /webdav for paths that no more specific mapping
 * serves. OPTIONS writes only headers: WebDAV compliance classes and an Allow list joined from
 * every WebdavRequestMethod name. PROPFIND always fails with 404.
 */
package io.jmix.webdavrest.controller;

import io.jmix.webdavrest.annotation.OptionsMapping;
import io.jmix.webdavrest.annotation.PropFindMapping;
import io.jmix.webdavrest.annotation.WebdavRequestMethod;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The {@link WebdavGlobalResourceController} class handles OPTIONS and PROPFIND requests to {@code /webdav/**}.
 */
@RestController("webdav_WebdavGlobalResourceController")
@RequestMapping("/webdav/**")
public class WebdavGlobalResourceController {
    /**
     * Intercepts the OPTIONS request and advertises WebDAV support.
     */
    @OptionsMapping
    public void retrieveOptions(HttpServletResponse response) {
        // "1,2" advertises class 1 and class 2 compliance, the latter covering locking;
        // MS-Author-Via set to DAV asks clients that read it to author over WebDAV.
        response.addHeader("Dav", "1,2");
        response.addHeader("MS-Author-Via", "DAV");
        response.addHeader("Allow", StringUtils.join(WebdavRequestMethod.names(), ","));
    }

    /**
     * Intercepts the PROPFIND request.
     */
    @PropFindMapping
    public void retrieveMetadata(HttpServletResponse response) {
        // A PROPFIND that lands here matched no known resource, so it gets a 404 status instead of
        // a property listing.
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Unable to find resource");
    }
}
