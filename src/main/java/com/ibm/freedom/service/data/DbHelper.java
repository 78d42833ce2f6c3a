/*
 * Runs SQL on connections from the inherited connect(). Select queries turn each row into an
 * object through a caller-supplied parser. Batches of updates run on one statement, and single
 * inserts return the key the database generated. Each method closes its result set and statement
 * in a finally block. Any SQLException, including one raised while closing, is wrapped in a
 * ServicesPlatformException whose message key names the failed operation. The class logger is
 * supplied to the base class through the overridden getLog.
 */
package com.ibm.freedom.service.data;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class DbHelper extends BasicDbAccessor {

    public DbHelper(final IFreedomConnectionFactory pConnectionFactory) {
        super(pConnectionFactory);
    }

    public DbHelper() {
    }

    private static Log sLog = LogFactory.getLog(DbHelper.class);

    /**
     * runs a select statement in DB
     * 
     * @param pQuery SQL select String, pParser result object-factory
     * @return List of returned SQL-row-objects
     */
    public ArrayList<IDbHelperResult> runQuery(final StringBuffer pQuery, final IDbHelperResultParser pParser) {

        // -1 is the value the three-argument overload reads as "no row limit", so setMaxRows is
        // never called.
        return runQuery(pQuery, pParser, -1);
    }

    public ArrayList<IDbHelperResult> runQuery(final StringBuffer pQuery, final IDbHelperResultParser pParser, final int pRowLimit) {
        final ArrayList<IDbHelperResult> result = new ArrayList<IDbHelperResult>();

        final Connection con = connect();

        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            // run query
            stmt = con.createStatement();
            // Example: a limit of 10 makes the driver return at most 10 rows. Under JDBC, 0 also
            // means no limit, and a negative value other than -1 makes setMaxRows throw an
            // SQLException, which is then wrapped below.
            if (pRowLimit != -1) {
                stmt.setMaxRows(pRowLimit);
            }
            resultSet = stmt.executeQuery(pQuery.toString());

            int count = 0;
            while (resultSet.next()) {
                // The parser is called once per row while the cursor sits on that row; it must not
                // move the cursor, or rows are skipped.
                final IDbHelperResult rowObj = pParser.parse(resultSet);
                result.add(rowObj);
                ++count;
            }
            if (sLog.isDebugEnabled()) {
                // count always equals the number of objects in the returned list.
                sLog.debug(Messages.DbHelper_CLFNI0084I_FoundRecords, Integer.valueOf(count).toString()); //$NON-NLS-1$
            }

        } catch (SQLException sqlEx) {
            throw new ServicesPlatformException(Messages.DbHelper_CLFNI0083E_FailedToRetrieveRecords, sqlEx);
        } finally {
            // The result set is closed before the statement that produced it.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                throw new ServicesPlatformException(Messages.DbHelper_CLFNI0083E_FailedToRetrieveRecords, ex);
            }
        }
        return result;
    }

    /**
     * Execute a number of update queries.
     * 
     * @param pQueries
     */
    public void runQueries(final String[] pQueries) {

        final Connection con = connect();
        Statement stmt = null;
        try {

            stmt = con.createStatement();

            // Updates run in array order on one shared statement, and the first failure stops the
            // rest. Whether earlier updates persist depends on the connection's commit mode, which
            // this method does not set. An empty array runs nothing, but a statement is still
            // created and closed.
            for (final String q : pQueries) {

                stmt.executeUpdate(q);
            }

        } catch (SQLException sqlEx) {
            throw new ServicesPlatformException(Messages.DbHelper_CLFNI0081E_FailedToExecuteUpdate, sqlEx);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                throw new ServicesPlatformException(Messages.DbHelper_CLFNI0081E_FailedToExecuteUpdate, ex);
            }
        }

    }

    /**
     * insert File AND return ID
     * 
     * @param pQuery String SQL insert
     * @return numeric ID of new entry (if present)
     */
    public long runInsertAndReturnKey(final StringBuffer pQuery) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = connect();

            // prepare statement
            stmt = con.prepareStatement(pQuery.toString(), Statement.RETURN_GENERATED_KEYS);
            // run query
            stmt.executeUpdate();
            rs = stmt.getGeneratedKeys();
            if (rs.next()) {
                // Only the first column of the first key row is read, as a long; the finally block
                // still runs after this return.
                return rs.getLong(1);
            }

        } catch (SQLException sqlEx) {
            throw new ServicesPlatformException(Messages.DbHelper_CLFNI0082E_FailedToInsertFile, sqlEx);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                throw new ServicesPlatformException(Messages.DbHelper_CLFNI0082E_FailedToInsertFile, ex);
            }
        }
        // Reached when the insert produced no generated-key row.
        return -1;
    }

    @Override
    public Log getLog() {
        return sLog;
    }

}
