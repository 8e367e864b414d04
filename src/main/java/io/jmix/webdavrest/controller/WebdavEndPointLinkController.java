/*
 * Turns a stored link record, looked up by the UUID in the request path, into a redirect to the
 * URL of a document or of one document version. retrieveResource loads the record through
 * DataManager, branches on its entity type string, and asks the URL management service for the
 * matching URL. For document links, a READ_ONLY_KEY flag in the link context picks the
 * last-version URL instead of the document URL. When the configured authentication method is
 * cookie, generateRedirectUrl inserts a URL token after "/webdav". This gives the
 * /webdav/{sessionToken}/document/... shape served by the token document controller. A missing
 * record, a null URL and an unknown entity type each end in a document-not-found exception.
 */
package io.jmix.webdavrest.controller;

import io.jmix.core.DataManager;
import io.jmix.core.LoadContext;
import io.jmix.core.Messages;
import io.jmix.core.Metadata;
import io.jmix.webdav.WebdavProperties;
import io.jmix.webdav.dto.WebdavUrl;
import io.jmix.webdav.entity.WebdavLink;
import io.jmix.webdav.exception.WebdavCause;
import io.jmix.webdav.exception.WebdavDocumentNotFoundException;
import io.jmix.webdav.service.WebdavUrlManagementService;
import io.jmix.webdavrest.annotation.GetMapping;
import io.jmix.webdavrest.dto.ResourceUri;
import io.jmix.webdavrest.security.CookieAuthenticationRegistry;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The {@link WebdavEndPointLinkController} resolves a generated {@link WebdavLink} by its id
 * and redirects to the url of the linked document or document version.
 */
@Controller
@RequestMapping("/webdav/link/{resourceId}")
public class WebdavEndPointLinkController {

    private static final Logger log = LoggerFactory.getLogger(WebdavEndPointLinkController.class);

    /**
     * Set once in the constructor: urlService resolves target URLs, webdavProperties decides
     * whether cookie mode applies, and the registry supplies URL tokens.
     */
    protected DataManager dataManager;
    protected WebdavUrlManagementService urlService;
    protected Messages messages;
    protected Metadata metadata;
    protected WebdavProperties webdavProperties;
    protected CookieAuthenticationRegistry cookieAuthenticationRegistry;

    @Autowired
    public WebdavEndPointLinkController(DataManager dataManager,
                                        WebdavUrlManagementService urlService,
                                        Messages messages,
                                        Metadata metadata,
                                        WebdavProperties webdavProperties,
                                        CookieAuthenticationRegistry cookieAuthenticationRegistry) {
        this.dataManager = dataManager;
        this.urlService = urlService;
        this.messages = messages;
        this.metadata = metadata;
        this.webdavProperties = webdavProperties;
        this.cookieAuthenticationRegistry = cookieAuthenticationRegistry;
    }

    /**
     * return object with request uri
     */
    @ModelAttribute("resourceUri")
    public ResourceUri getResourceUri(HttpServletRequest request) {
        // The resource uri here is the full request URL, scheme and host included, not a path
        // relative to the endpoint.
        return new ResourceUri(URI.create(String.valueOf(request.getRequestURL())));
    }

    /**
     * Enables  retrieving a document by its url link.
     */
    @GetMapping
    public RedirectView retrieveResource(@PathVariable UUID resourceId) {
        // Loads the WebdavLink by the UUID from the path; a null result means no such record and
        // becomes a not-found error with a localized message.
        LoadContext<WebdavLink> loadContext = new LoadContext<>(metadata.getClass(WebdavLink.class));
        loadContext.setId(resourceId);
        WebdavLink link = dataManager.load(loadContext);
        if (link == null) {
            throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND_DB,
                    messages.getMessage("webdavEndPointLinkController.ex.noSuchObject"));
        }
        // The entity type string alone decides which URL lookup applies; any value other than the
        // two names below goes to the default branch and fails.
        switch (link.getEntityType()) {
            case "webdav_WebdavDocument": {
                Boolean readOnly = (Boolean) link.getContextAsMap().get("READ_ONLY_KEY");
                WebdavUrl url;
                // Only Boolean TRUE selects the last version; a missing key or null counts as
                // false here, so the plain document URL is used.
                if (BooleanUtils.isTrue(readOnly)) {
                    url = urlService.retrieveLastVersionUrlByWebdavDocumentId(link.getEntityId());
                } else {
                    url = urlService.retrieveDocumentUrlByWebdavDocumentId(link.getEntityId());
                }
                if (url == null) {
                    throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND_DB,
                            messages.getMessage("webdavEndPointLinkController.ex.nullUrl"));
                }
                // Only document links pass through generateRedirectUrl and the debug log; version
                // links below redirect to the service URL unchanged.
                String redirectUrl = generateRedirectUrl(url);
                log.debug("Redirect url from generated link to the actual resource (resourceId={}): {}", resourceId, redirectUrl);
                return new RedirectView(redirectUrl);
            }
            case "webdav_WebdavDocumentVersion": {
                WebdavUrl url = urlService.retrieveConcreteVersionUrlByWebdavDocumentVersionId(link.getEntityId());
                if (url == null) {
                    throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND_DB,
                            messages.getMessage("webdavEndPointLinkController.ex.nullUrl"));
                }
                return new RedirectView(url.getUrl());
            }

            default:
                throw new WebdavDocumentNotFoundException(WebdavCause.RESOURCE_NOT_FOUND_DB,
                        messages.getMessage("webdavEndPointLinkController.ex.notSupportedEntity"));
        }
    }

    protected String generateRedirectUrl(WebdavUrl url) {
        String redirectUrl = url.getUrl();
        // The comparison ignores case, so "Cookie" also enables token insertion; any other method
        // leaves the URL as the service returned it.
        if (webdavProperties.getAuthenticationMethod().equalsIgnoreCase("cookie")) {
            String baseUrl = url.getUrl();
            String[] split = baseUrl.split("(?<=/webdav)/(?=document/)");
            // If that position occurs zero times or more than once, the length is not 2 and the
            // URL is returned without a token.
            if (split.length == 2) {
                redirectUrl = split[0] + "/" + generateUrlToken() + "/" + split[1];
            }
        }
        return redirectUrl;
    }

    /**
     * Token creation is left to the cookie authentication registry; overriding this changes the
     * token placed in cookie-mode redirects.
     */
    protected String generateUrlToken() {
        return cookieAuthenticationRegistry.generateUrlToken();
    }
}
