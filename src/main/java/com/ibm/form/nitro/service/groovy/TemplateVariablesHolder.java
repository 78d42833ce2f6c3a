/*
 * Presents a map the caller already holds as TemplateVariables without copying it, so later
 * changes to that map are visible to the templates.
 */
package com.ibm.form.nitro.service.groovy;

import java.util.Map;

/**
 * Template variables held in a map that the caller already has.
 */
public class TemplateVariablesHolder implements TemplateVariables
{

    private final Map<String, Object> mVariables;

    /**
     * The unchecked cast only relabels the map's value type as Object. Nothing is converted or
     * checked.
     */
    @SuppressWarnings("unchecked")
    public TemplateVariablesHolder(Map<String, ?> pVariables)
    {
        mVariables = (Map<String, Object>) pVariables;
    }

    /**
     * Returns the map given to the constructor, not a copy.
     */
    @Override
    public Map<String, Object> getVariables()
    {
        return mVariables;
    }
}
