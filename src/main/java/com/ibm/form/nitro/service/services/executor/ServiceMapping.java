/*
 * Collects a call's mappings in two lists that keep insertion order;
 * FreedomServiceInvocationService reads the outbound ones to build inputs and the inbound ones to
 * place outputs.
 */
package com.ibm.form.nitro.service.services.executor;

import java.util.ArrayList;
import java.util.List;

/**
 * The mappings of one service call: outbound ones fill the service's inputs from the form,
 * inbound ones carry its outputs back.
 */
public class ServiceMapping
{

    private final List<Mapping> mOutboundMappings = new ArrayList<Mapping>();

    private final List<Mapping> mInboundMappings  = new ArrayList<Mapping>();

    public void addOutboundMapping(Mapping pMapping)
    {
        mOutboundMappings.add(pMapping);
    }

    public void addInboundMapping(Mapping pMapping)
    {
        mInboundMappings.add(pMapping);
    }

    public List<Mapping> getOutboundMappings()
    {
        // The live list, so callers can also add to it or reorder it directly.
        return mOutboundMappings;
    }

    public List<Mapping> getInboundMappings()
    {
        return mInboundMappings;
    }
}
