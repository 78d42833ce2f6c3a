/*
 * Computes previous and next paging links for a feed from the from and to filter values of a
 * request. The constructor parses the constraints once into a start, an end and a window size (to
 * minus from). Each getter builds its link with the request URI's from and to query parameters
 * replaced, on first call only, and returns that same cached result, possibly null, on later
 * calls.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.nitro.service.data.ConstraintFilter;
import com.ibm.form.nitro.service.data.FiltersTuple;
import javax.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collection;

public class AtomLinkBuilder {
    private URI mRequestUri;
    private Collection<FiltersTuple> mConstraints;
    private boolean mHasNext;
    private URI mPrevLink;
    private boolean mDeterminedPrevLink;
    private URI mNextLink;
    private boolean mDeterminedNextLink;
    private int mFrom;
    private int mTo;
    private int mWindowSize;

    public AtomLinkBuilder(URI pRequestUri,
            Collection<FiltersTuple> pConstraints, boolean pHasNext) {
        mRequestUri = pRequestUri;
        mConstraints = pConstraints;
        mHasNext = pHasNext;
        mNextLink = null;
        mPrevLink = null;
        mDeterminedPrevLink = false;
        mDeterminedNextLink = false;
        parseConstraints();
    }

    private void parseConstraints() {
        mFrom = 0;
        // -1 marks to and the window as unset; with no usable to, neither link is produced.
        mTo = -1;
        mWindowSize = -1;
        if (mRequestUri == null || mConstraints == null) {
            return;
        }
        // Later constraints and filters override earlier ones with the same key.
        for (FiltersTuple constraint : mConstraints) {
            Collection<ConstraintFilter> filters = constraint.getFilters();
            if (null == filters) {
                continue;
            }
            for (ConstraintFilter filter : filters) {
                String key = filter.getKey();
                if (key == null) {
                    continue;
                }
                if (key.equals("to")) {
                    mTo = parseInteger(filter.getValue(), mTo);
                } else if (key.equals("from")) {
                    mFrom = parseInteger(filter.getValue(), mFrom);
                }
            }
        }
        // Example: from=20 and to=30 give a window of 10. from equal to to gives 0, which both
        // getters treat as no paging.
        if (mFrom >= 0 && mTo >= 0 && mTo >= mFrom) {
            // from and to have valid integers
            mWindowSize = mTo - mFrom;
        }
    }

    /**
     * Null or non-integer values fall back to the current default instead of throwing.
     */
    private int parseInteger(Object pObject, int pDefaultValue) {
        if (pObject == null) {
            return pDefaultValue;
        }
        try {
            return Integer.parseInt(pObject.toString());
        } catch (NumberFormatException ex) {
            return pDefaultValue;
        }
    }

    public URI getPrevLink() {
        if (mRequestUri == null) {
            return null;
        }
        // A separate flag is needed because null is a valid cached result.
        if (!mDeterminedPrevLink) {
            if (mWindowSize > 0 && mFrom > 0) {
                // Steps back by one window and clamps at 0: from=20, window 10 gives 10..20, while
                // from=5, window 10 gives 0..10.
                int newFrom = mFrom > mWindowSize ? mFrom - mWindowSize : 0;
                UriBuilder prevLinkBuilder = UriBuilder.fromUri(mRequestUri);
                prevLinkBuilder.replaceQueryParam("from", newFrom);
                prevLinkBuilder.replaceQueryParam("to", newFrom
                        + mWindowSize);
                mPrevLink = prevLinkBuilder.build();
            }
            mDeterminedPrevLink = true;
        }
        return mPrevLink;
    }

    public URI getNextLink() {
        if (mRequestUri == null) {
            return null;
        }
        if (!mDeterminedNextLink) {
            // Only offered when the select reported more results: from=20, window 10 gives 30..40.
            if (mHasNext && mWindowSize > 0 && mFrom >= 0) {
                int newFrom = mFrom + mWindowSize;
                UriBuilder nextLinkBuilder = UriBuilder.fromUri(mRequestUri);
                nextLinkBuilder.replaceQueryParam("from", newFrom);
                nextLinkBuilder.replaceQueryParam("to", newFrom
                        + mWindowSize);
                mNextLink = nextLinkBuilder.build();
            }
            mDeterminedNextLink = true;
        }
        return mNextLink;
    }
}
