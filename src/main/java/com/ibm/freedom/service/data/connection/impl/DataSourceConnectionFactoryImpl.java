package com.ibm.freedom.service.data.connection.impl;

import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementation of IFreedomConnectionFactory which retrieves a connection from a data store factory
 */
public class DataSourceConnectionFactoryImpl extends AbstractConnectionFactoryImpl implements IFreedomConnectionFactory {

    private IDataStoreFactory mDataStoreFactory;

    /**
     * Setting the factory opens a connection at once to detect the database type. The factory must
     * be usable when set, and getDbType is null before this call.
     */
    public void setModelFactory(final IDataStoreFactory pDataStoreFactory) {
        this.mDataStoreFactory = pDataStoreFactory;
        updateDbType();
    }

    /**
     * method for retrieving a database connection from the data store factory
     * 
     * @return the database connection
     */
    @Override
    public Connection getConnection() throws SQLException {
        // The cast throws ClassCastException if the factory returns anything other than a JDBC
        // Connection.
        return (Connection) mDataStoreFactory.getConnection();
    }

}
