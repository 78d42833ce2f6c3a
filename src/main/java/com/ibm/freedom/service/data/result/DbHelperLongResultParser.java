package com.ibm.freedom.service.data.result;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.IDbHelperResult;
import com.ibm.freedom.service.data.IDbHelperResultParser;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbHelperLongResultParser implements IDbHelperResultParser
{

    /**
     * Parses the output of a query to return a long, taken from the first
     * column of the given row.
     * 
     * @param pRow the row of the query result to read
     * @return a IDbHelperResult holding the value from the query result
     */
    @Override
    public IDbHelperResult parse(final ResultSet pRow)
    {
        // Helper used to easily pull the value out the ResultSet returned by
        // database
        try
        {
            // JDBC getLong returns 0 for SQL NULL, so a NULL column and a stored zero give the
            // same result. Only column 1 is read.
            return new DbHelperLongResult(pRow.getLong(1));
        }
        
        catch (SQLException se)
        {
            // The checked SQLException is wrapped in the unchecked platform exception with a
            // localized message, and the original is kept as the cause.
            throw new ServicesPlatformException(Messages.DbHelperLongResultParser_CLFNI0085E_FailedToFetchData,
                    se);
        }
    }
    
}
