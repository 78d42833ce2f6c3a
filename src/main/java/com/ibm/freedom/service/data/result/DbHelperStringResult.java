/*
 * Holds one immutable String that DbHelperStringResultParser reads from a row's first column; it
 * is null when that column is SQL NULL.
 */
package com.ibm.freedom.service.data.result;

import com.ibm.freedom.service.data.IDbHelperResult;

public class DbHelperStringResult implements IDbHelperResult
{
    private final String mValue;
    

    public DbHelperStringResult(final String pValue)
    {
        mValue = pValue;
    }

    public String getValue()
    {
        return mValue;
    }

}
