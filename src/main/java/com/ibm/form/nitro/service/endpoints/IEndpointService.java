package com.ibm.form.nitro.service.endpoints;

import java.net.URI;
import java.util.Map;

/**
 * Gives the URLs of the known endpoints.
 */
public interface IEndpointService
{
    /**
     * @param pBaseURI the URI the endpoint URLs are made relative to
     * @param pRelativePrefix put in front of each relative URL; may be null
     * @return the endpoint name mapped to its URL
     */
    Map<String, String> getEndpointMap(URI pBaseURI, String pRelativePrefix);
}
