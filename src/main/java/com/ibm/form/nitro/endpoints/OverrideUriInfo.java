/*
 * Wraps a JAX-RS UriInfo so that the request URI can be replaced while every other query is still
 * answered by the wrapped instance. Only getRequestUri consults the override, and a null override
 * falls back to the delegate. getRequestUriBuilder, getAbsolutePath, getPath and the parameter
 * maps keep reflecting the wrapped request. A caller that mixes getRequestUri with these can
 * therefore see two different URIs.
 */
package com.ibm.form.nitro.endpoints;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.List;

public class OverrideUriInfo implements UriInfo {

    private UriInfo mDelegate;
    private URI mOverrideRequestUri;

    /**
     * Neither argument is checked. A null delegate makes every forwarded call throw
     * NullPointerException, whereas a null URI is allowed and simply turns the override off.
     */
    public OverrideUriInfo(UriInfo pDelegate, URI pRequestUri) {
        mDelegate = pDelegate;
        mOverrideRequestUri = pRequestUri;
    }

    @Override
    public URI getAbsolutePath() {
        return mDelegate.getAbsolutePath();
    }

    @Override
    public UriBuilder getAbsolutePathBuilder() {
        return mDelegate.getAbsolutePathBuilder();
    }

    @Override
    public URI getBaseUri() {
        return mDelegate.getBaseUri();
    }

    @Override
    public UriBuilder getBaseUriBuilder() {
        return mDelegate.getBaseUriBuilder();
    }

    @Override
    public List<Object> getMatchedResources() {
        return mDelegate.getMatchedResources();
    }

    @Override
    public List<String> getMatchedURIs() {
        return mDelegate.getMatchedURIs();
    }

    @Override
    public List<String> getMatchedURIs(boolean pDecode) {
        return mDelegate.getMatchedURIs(pDecode);
    }

    @Override
    public String getPath() {
        return mDelegate.getPath();
    }

    @Override
    public String getPath(boolean pDecode) {
        return mDelegate.getPath(pDecode);
    }

    @Override
    public MultivaluedMap<String, String> getPathParameters() {
        return mDelegate.getPathParameters();
    }

    @Override
    public MultivaluedMap<String, String> getPathParameters(boolean pDecode) {
        return mDelegate.getPathParameters(pDecode);
    }

    @Override
    public List<PathSegment> getPathSegments() {
        return mDelegate.getPathSegments();
    }

    @Override
    public List<PathSegment> getPathSegments(boolean pDecode) {
        return mDelegate.getPathSegments(pDecode);
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters() {
        return mDelegate.getQueryParameters();
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters(boolean pDecode) {
        return mDelegate.getQueryParameters(pDecode);
    }

    @Override
    public URI getRequestUri() {
        // For example, with an override of /a/b and a delegate request URI of /x/y, this returns
        // /a/b. With a null override it returns /x/y.
        if (mOverrideRequestUri != null) {
            return mOverrideRequestUri;
        }
        return mDelegate.getRequestUri();
    }

    @Override
    public UriBuilder getRequestUriBuilder() {
        return mDelegate.getRequestUriBuilder();
    }

}
