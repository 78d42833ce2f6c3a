/*
 * Lists the client environments, each with a lower-case name used in text and an int code, and
 * resolves names back to constants.
 */
package com.ibm.form.nitro.service.endpoints;

/**
 * The client environments an application is generated for. The name is also the folder of the
 * environment's files and the "env" value of URLs; the int value is stored in the content map.
 */
public enum RESTEnvironmentEnum
{
    DESKTOP("desktop", 0),
    MOBILE("mobile", 1);

    private final String mName;

    private final int mIntValue;

    private RESTEnvironmentEnum(String pName, int pIntValue)
    {
        mName = pName;
        mIntValue = pIntValue;
    }

    public String getName()
    {
        return mName;
    }

    public int getIntValue()
    {
        return mIntValue;
    }

    /**
     * @throws IllegalArgumentException when pName names no environment
     */
    public static RESTEnvironmentEnum fromString(String pName)
    {
        for (RESTEnvironmentEnum environment : values())
        {
            // Matching ignores case, so "Mobile" resolves to MOBILE; a null name matches nothing
            // and ends in the exception.
            if (environment.mName.equalsIgnoreCase(pName))
            {
                return environment;
            }
        }
        throw new IllegalArgumentException(pName);
    }

    @Override
    public String toString()
    {
        // Gives the lower-case name rather than the constant's name, e.g. desktop rather than
        // DESKTOP.
        return mName;
    }
}
