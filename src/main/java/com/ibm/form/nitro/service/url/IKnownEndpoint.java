/*
 * Describes a set of static files that can be looked up by name and version; the version range and
 * priority decide which endpoint answers, and resolve returns one file as PageContent.
 */
package com.ibm.form.nitro.service.url;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * A named, versioned tree of static web files, served under open/{version}/{name}/.
 */
public interface IKnownEndpoint
{
    String getEndpointName();

    Version getEndpointVersion();

    /** The versions a request may name to reach this endpoint. */
    VersionRange getEndpointVersionRange();

    /** Among endpoints of one name and version, the lower priority is asked first. */
    int getPriority();

    /** The file at pPath, or null when the endpoint has none. */
    PageContent resolve(String pPath, boolean pDebug);
}
