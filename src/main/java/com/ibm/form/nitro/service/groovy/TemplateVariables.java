package com.ibm.form.nitro.service.groovy;

import java.util.Map;

/**
 * Variables bound into page and application templates.
 */
public interface TemplateVariables
{
    /**
     * The variables by name. The map's value type is left open, so that each source keeps its
     * own; the templates read every value as an Object.
     */
    @SuppressWarnings("rawtypes")
    Map getVariables();
}
