package com.ibm.form.nitro.service.dependency;

import com.ibm.form.nitro.service.generator.IGeneratedDependency;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

/**
 * Simple registry of version/location information for the various Nitro components
 */
public class BasicDependencyService
{
    /**
     * activate reads these keys from the component properties. A key missing from the properties
     * is still stored, with a null version.
     */
    private static final String[] BASIC_PROPERTIES = new String[]
    {
        "nitro.dependency.database",
        "nitro.dependency.groovy.templates"
    };

    private Map<String, String> mDependencies =
        new HashMap<String, String>();

    /**
     * Setup the basic dependency information for Nitro
     * @param pCtx      The component context
     */
    protected void activate(ComponentContext pCtx)
    {
        Dictionary props = pCtx.getProperties();
        for (int i = 0; i < BASIC_PROPERTIES.length; i++)
        {
            String propName = BASIC_PROPERTIES[i];
            mDependencies.put(propName,
                (String) props.get(propName));
        }

    }


    /**
     * Adds a generated dependency
     * @param pDep the dependency to add (never null)
     */
    public void addGeneratedDependency(IGeneratedDependency pDep)
    {
        // A later dependency with the same name overwrites the earlier version, including a basic
        // property of that name.
        mDependencies.put(pDep.getDependencyName(),
            pDep.getDependencyVersion());
    }


    /**
     * Removes a generated dependency
     * @param pDep the dependency to remove (never null)
     */
    public void removeGeneratedDependency(IGeneratedDependency pDep)
    {
        // The entry is removed only while it still holds this dependency's version. Removing an
        // older registration therefore leaves a newer one under the same name in place.
        if ( pDep.getDependencyVersion().equals(
            mDependencies.get(pDep.getDependencyName())) )
            mDependencies.remove(pDep.getDependencyName());
    }


    /**
     * Returns the basic dependencies for the environment
     * @return a map of dependency name to version (never null but may be empty)
     */
    public Map<String, String> getDependencies()
    {
        // This returns the live map, not a copy; callers that change it change the registry.
        return mDependencies;
    }
}
