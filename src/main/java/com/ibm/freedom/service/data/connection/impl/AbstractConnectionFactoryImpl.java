/*
 * Labels the connected database with a type string that getDbType returns, for connection
 * factories that subclass this class. updateDbType can only succeed once getConnection works, and
 * getDbType returns null until it has run.
 */
package com.ibm.freedom.service.data.connection.impl;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base implementation of IFreedomConnectionFactory which determines the database type
 */
public abstract class AbstractConnectionFactoryImpl implements IFreedomConnectionFactory {

    protected String mDbType = null;
    
    public static final String DB2 = "DB2"; //$NON-NLS-1$
    public static final String DERBY = "Derby"; //$NON-NLS-1$
    
    protected void updateDbType() {
        
        String dbmsName;
        try {
            final Connection con = this.getConnection();
            dbmsName = con.getMetaData().getDatabaseProductName();
        } catch (SQLException ex) {
            throw new ServicesPlatformException(ex);
        }
        // A prefix test is used for DB2 and a substring test for Derby. A Derby match stores the
        // upper-case label "DERBY", and any other product name is stored unchanged.
        if (dbmsName.startsWith(DB2)) {
            mDbType = DB2;
        }
        else
        if (dbmsName.contains(DERBY)) {
        	mDbType = "DERBY"; //$NON-NLS-1$
        }
        else {
            mDbType = dbmsName;
        }


    }

    @Override
    public String getDbType() {
        return mDbType;
    }
}
