package com.ibm.form.nitro.endpoints;

import com.ibm.form.nitro.service.groovy.TemplateVariables;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the same template variables as the orderedMap of variables passed to the
 * {@link AbstractTemplateEntryPoint#getActualPageContent} method,
 * with the requirement that the variable name must be prefixed with the string "template_".
 */
public class IdentifyingTemplateVariables implements TemplateVariables
{
  private Map<String, Object> mVariables = new HashMap<String, Object>();

  /**
   * Creates a template variables wrapper for the specified ordered map of variables.
   * @param pIdentifyingVariables the ordered map of identifying variables.
   */
  public IdentifyingTemplateVariables(final Map<String,?> pIdentifyingVariables)
  {
    // Only keys starting with "template_" are kept, with the prefix removed. For example,
    // "template_title" becomes "title".
    for ( Map.Entry<String, ?> pair : pIdentifyingVariables.entrySet() )
    {
      if ( pair.getKey().startsWith("template_") )
      {
        mVariables.put(pair.getKey().substring("template_".length()), pair.getValue());
      }
    }

  }

  /**
   * Returns the internal map itself, not a copy.
   */
  public Map<String, ?> getVariables()
  {
    return mVariables;
  }
}
