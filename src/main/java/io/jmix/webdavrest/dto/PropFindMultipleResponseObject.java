package io.jmix.webdavrest.dto;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answer to a PROPFIND request: each resource's href with its properties, in order.
 */
public class PropFindMultipleResponseObject {

    protected final Map<URI, PropFindPropertiesList> responses = new LinkedHashMap<>();

    public PropFindMultipleResponseObject addResponse(URI href, PropFindPropertiesList props) {
        responses.put(href, props);
        return this;
    }

    public Map<URI, PropFindPropertiesList> getResponses() {
        return responses;
    }
}
