package com.ibm.form.nitro.service.dependency;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple registry of version/location information for various Nitro components
 */
public class ApplicationDependencyService
{
    private static final Log sLog =
        LogFactory.getLog(ApplicationDependencyService.class);

    /**
     * The base properties
     */
    private BasicDependencyService mBasicDependencyService;

    /**
     * Sets the basic dependency service (which holds the static
     * dependencies in the config file)
     * @param pBasicDependencyService the dependency service to use
     */
    public void setBasicDependencyService(BasicDependencyService pBasicDependencyService)
    {
        mBasicDependencyService = pBasicDependencyService;
    }


    /**
     * Returns the dependencies for the application
     * @return  a map of dependency name to version (never null but
     *          may be empty)
     */
    public Map<String, String> getDependencies()
    {
        // setBasicDependencyService must have been called before this method.
        Map<String, String> basicDependencies =
            mBasicDependencyService.getDependencies();
        // The copy lets callers modify the returned map without touching the basic service's
        // registry. It also means later registrations do not appear in a map returned earlier.
        Map<String, String> results =
            new HashMap<String, String>(basicDependencies);

        // The guard skips building the per-entry strings when trace logging is off.
        if ( sLog.isTraceEnabled() )
        {
            for ( Map.Entry<String, String> depEntry : results.entrySet() )
            {
                sLog.trace("Registered application dependency: " +
                    depEntry.getKey() + "=" + depEntry.getValue());
            }
        }

        return results;
    }
}
