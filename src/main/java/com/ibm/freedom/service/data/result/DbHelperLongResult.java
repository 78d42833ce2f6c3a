/*
 * Holds one immutable long value that DbHelperLongResultParser reads from the first column of a
 * query row.
 */
package com.ibm.freedom.service.data.result;

import com.ibm.freedom.service.data.IDbHelperResult;

public class DbHelperLongResult implements IDbHelperResult
{
    private final long mValue;
    

    public DbHelperLongResult(final long pValue)
    {
        mValue = pValue;
    }

    public long getValue()
    {
        return mValue;
    }
    

}
