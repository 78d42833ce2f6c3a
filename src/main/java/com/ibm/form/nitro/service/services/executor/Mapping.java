/*
 * A value holder for one source-to-target pair. Its fields are set once, and the child list, never
 * null when built with the short constructor, drives the mapping of each list item.
 */
package com.ibm.form.nitro.service.services.executor;

import java.util.Collections;
import java.util.List;

/**
 * Joins a value of the form (the source) with an input or output of a service (the target).
 * Child mappings map the items of a list.
 */
public class Mapping
{

    private final String        mSource;

    private final String        mTarget;

    private final List<Mapping> mChildMappings;

    public Mapping(String pSource, String pTarget)
    {
        // An empty child list rather than null, so readers can test isEmpty directly.
        this(pSource, pTarget, Collections.<Mapping> emptyList());
    }

    public Mapping(String pSource, String pTarget, List<Mapping> pChildMappings)
    {
        mSource = pSource;
        mTarget = pTarget;
        // Stored as passed, so later changes to that list show through.
        mChildMappings = pChildMappings;
    }

    public String getSource()
    {
        return mSource;
    }

    public String getTarget()
    {
        return mTarget;
    }

    public List<Mapping> getChildMappings()
    {
        return mChildMappings;
    }
}
