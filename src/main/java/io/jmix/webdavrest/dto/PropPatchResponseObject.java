/*
 * Pairs a PROPPATCH property list with the URI of the resource it describes. Equality and hashing
 * use both fields, through the list's delegated equals and URI equality.
 */
package io.jmix.webdavrest.dto;

import java.net.URI;

/**
 * Object representation of response on PROPPATCH request containing:
 * <br>- PropPatchPropertiesList
 * <br>- URI of resource
 */
public final class PropPatchResponseObject {

    /*Document property list*/
    protected PropPatchPropertiesList props;
    /*Requested resource URI*/
    protected URI resourceUri;

    public PropPatchResponseObject(PropPatchPropertiesList props, URI resourceUri) {
        this.props = props;
        this.resourceUri = resourceUri;
    }

    /**
     * Static alias for the constructor, with the same arguments and result.
     */
    public static PropPatchResponseObject propPatchRespObject(PropPatchPropertiesList props, URI resourceUri) {
        return new PropPatchResponseObject(props, resourceUri);
    }

    public PropPatchPropertiesList getProps() {
        return props;
    }

    public URI getResourceUri() {
        return resourceUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass rather than instanceof is used, so only another PropPatchResponseObject can be
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;
        PropPatchResponseObject that = (PropPatchResponseObject) o;
        // Assumes props and resourceUri are non-null; equals and hashCode both dereference them
        // without a check.
        if (!props.equals(that.props))
            return false;
        return resourceUri.equals(that.resourceUri);
    }

    @Override
    public int hashCode() {
        int result = props.hashCode();
        // Standard 31-multiplier combination of the two field hashes, in the same field order
        // equals checks them.
        result = 31 * result + resourceUri.hashCode();
        return result;
    }
}
