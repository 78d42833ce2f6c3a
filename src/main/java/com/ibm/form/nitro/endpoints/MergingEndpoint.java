/*
 * Combines several endpoints into one. It answers a path with the first non-null content its
 * members return, trying them in the sorted set's order. Its name, version range and version are
 * those of the set's first member.
 */
package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.service.url.IKnownEndpoint;
import com.ibm.form.nitro.service.url.PageContent;

import java.util.SortedSet;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class MergingEndpoint implements IKnownEndpoint {

    private SortedSet<IKnownEndpoint> mEndpoints;

    /**
     * The set is kept as passed, without copying, and must not be empty, because first() on an
     * empty SortedSet throws NoSuchElementException.
     */
    public MergingEndpoint(SortedSet<IKnownEndpoint> pEndpoints) {
        mEndpoints = pEndpoints;
    }

    @Override
    public String getEndpointName() {
        return mEndpoints.first().getEndpointName();
    }

    @Override
    public VersionRange getEndpointVersionRange() {
        return mEndpoints.first().getEndpointVersionRange();
    }

    @Override
    public PageContent resolve(String pPath, boolean debug) {
        for (IKnownEndpoint e : mEndpoints) {
            PageContent content = e.resolve(pPath, false);
            if (content != null) {
                return content;
            }
        }
        return null;
    }

    @Override
    public Version getEndpointVersion() {
        return mEndpoints.first().getEndpointVersion();
    }

    @Override
    public int getPriority() {
        // The priority is fixed at 0 whatever the members' own priorities are.
        return 0;
    }

}
